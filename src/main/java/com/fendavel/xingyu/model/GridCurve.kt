/*
 * Holds one curve's summary figures, counts, a list of date strings and four numeric series as a
 * single read-only value.
 */
package com.fendavel.xingyu.model

/**
 * Data class equality compares every field, so two instances match only when each list matches
 * element by element.
 */
data class GridCurve(
    val code: String,
    val name: String,
    val totalReturnPct: Double,
    val benchmarkReturnPct: Double,
    val excessReturnPct: Double,
    val annualReturnPct: Double,
    val maxDrawdownPct: Double,
    val winRate: Double,
    val pairCount: Int,
    val gridProfit: Double,
    val suitabilityScore: Double,
    val gridCount: Int,
    val axisPrice: Double,
    val dates: List<String>,
    val runReturnPct: List<Double>,
    val holdReturnPct: List<Double>,
    val runEquity: List<Double>,
    val holdEquity: List<Double>,
    val disclaimer: String
)
