package com.fendavel.xingyu.model

/** 估值分位。 */
data class FundPercentile(
    val calcDate: String,
    val pePercentile: Double?,
    val peCurrent: Double?,
    val lookbackDays: Int,
    val sampleCount: Int,
)
