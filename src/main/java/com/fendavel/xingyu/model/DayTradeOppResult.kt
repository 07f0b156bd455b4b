/*
 * Holds one day-trade result: opportunity list, optional tracking and history curve, and market
 * state.
 */
package com.fendavel.xingyu.model

/**
 * tracking and historyCurve are nullable, so either may be missing from a result.
 */
data class DayTradeOppResult(
    val items: List<DayTradeOpportunity>,
    val tracking: DayTradeTracking?,
    val historyCurve: DayTradeHistoryCurve?,
    val disclaimer: String,
    val marketTime: String,
    val isTrading: Boolean,
)
