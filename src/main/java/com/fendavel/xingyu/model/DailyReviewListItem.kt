package com.fendavel.xingyu.model

/** 历史复盘列表 item */
data class DailyReviewListItem(
    val date: String,
    val title: String,
    val body: String,
    val source: String,
    val time: String,
    val timeBasis: String,
)
