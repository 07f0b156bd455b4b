package com.fendavel.xingyu.model

/** 统计摘要。 */
data class T0Summary(
    val start: String,
    val firstSignal: String,
    val lastSignal: String,
    val total: Int,
    val done: Int,
    val rate: Double,        // 胜率
    val cum: Double,         // 累计净收益
    val netPer: Double,      // 每笔净收益
    val grid: Double,        // 每格毛利
    val fee: Double,         // 每笔费用
    val avgSpace: Double,    // 平均空间
)
