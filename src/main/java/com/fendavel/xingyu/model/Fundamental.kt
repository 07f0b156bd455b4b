/*
 * Bundles one security's quote, report periods, valuation percentile, ETF flag and note.
 */
package com.fendavel.xingyu.model

/**
 * 单票完整基本面结果。periods 的第一项视为最新报告期。
 */
data class Fundamental(
    val code: String,
    val name: String,
    val quote: FundQuote?,
    val periods: List<FinPeriod>,
    val percentile: FundPercentile?,
    val isEtf: Boolean,
    val note: String,
) {
    /**
     * Gives null when periods is empty; nothing sorts the list, so its order decides.
     */
    val latest: FinPeriod? get() = periods.firstOrNull()
}
