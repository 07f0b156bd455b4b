package com.fendavel.xingyu.model

/** 复盘笔记 */
data class DailyReviewNote(
    val hasNote: Boolean,
    val date: String,
    val title: String,
    val body: String,
    val source: String,
    val updatedAt: String,
    val disclaimer: String,
)
