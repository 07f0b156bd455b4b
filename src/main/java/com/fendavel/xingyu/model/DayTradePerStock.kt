package com.fendavel.xingyu.model

/** 单只标的历史回测结果 */
data class DayTradePerStock(
    val code: String,
    val code6: String,
    val name: String,
    val period: String,
    val days: Int,
    val dates: List<String>,
    val wz: List<Double>,
    val pv: List<Double>,
    val wzFinal: Double,
    val pvFinal: Double,
    val wzPnl: Double,
    val pvPnl: Double,
    val wzTrades: Int,
    val pvTrades: Int,
    val disclaimer: String,
    val isDemo: Boolean,
)
