/*
 * One report's date and type with per-share, income, growth, margin and ratio figures, each
 * nullable.
 */
package com.fendavel.xingyu.model

data class FinPeriod(
    val reportDate: String,
    val reportType: String,
    val eps: Double?,
    val bps: Double?,
    val revenue: Double?,
    val netProfit: Double?,
    val revenueYoy: Double?,
    val netProfitYoy: Double?,
    val grossMargin: Double?,
    val netMargin: Double?,
    val roe: Double?,
    val debtRatio: Double?,
)
