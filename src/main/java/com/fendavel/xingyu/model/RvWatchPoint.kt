package com.fendavel.xingyu.model

/** 看点 */
data class RvWatchPoint(
    val cls: String,
    val cond: String,
    val state: String, // 状态
)
