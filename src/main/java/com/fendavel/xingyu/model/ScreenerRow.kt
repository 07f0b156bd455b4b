package com.fendavel.xingyu.model

/** 选股结果行 */
data class ScreenerRow(
    val code: String,
    val name: String,
    val score: Double?,
    val price: Double,
    val changePct: Double?,
    val signalGrade: String?,
    val volumeRatio: Double,
    val priceRange: Double,
    val signalType: String,
    val latestSignal: String,
)
