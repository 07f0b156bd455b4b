package com.fendavel.xingyu.model

/** 历史资金曲线 */
data class DayTradeHistoryCurve(
    val period: String,
    val days: Int,
    val capitalNote: String,
    val dates: List<String>,
    val wz: List<Double>,
    val pv: List<Double>,
    val wzFinal: Double,
    val pvFinal: Double,
    val wzPnl: Double,
    val pvPnl: Double,
    val stocks: List<DayTradeHistStock>,
)
