package com.fendavel.xingyu.model

/** 信号 */
data class Signal(
    val code: String,
    val name: String,
    val signalType: String,
    val signalDate: String,
    val signalPrice: Double,
    val outcome: String?,
    val gain: Double? = null,
    val days: Int? = null,
    val strategy: String? = null,
    val qualityGrade: String? = null,
)
