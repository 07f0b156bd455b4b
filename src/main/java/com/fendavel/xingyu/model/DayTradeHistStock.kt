package com.fendavel.xingyu.model

/** 历史曲线中某股详情（DayTradeHistoryCurve 的 stocks[]） */
data class DayTradeHistStock(
    val name: String,
    val code: String,
    val wz: Double,
    val pv: Double,
    val wp: Double,
    val pp: Double,
)
