package com.fendavel.xingyu.model

/** 信号看板：计划列表 + 本周命中 + 本月命中 */
data class DailyStrategy(
    val greeting: String,
    val brief: String,
    val plans: List<DsPlan>,
    val weekHit: DsHitBucket?,
    val monthHit: DsHitBucket?,
    val disclaimer: String,
)
