package com.fendavel.xingyu.model

/**
 * 持仓行情完整响应体（含汇总字段）。
 *
 * [totalPnlPct] 组合总盈亏%
 * [hasHolding]  是否有已录入成本价的持仓
 */
data class PortfolioQuotes(
    val items      : List<PortfolioHolding>,
    val count      : Int,
    val totalPnlPct: Double,
    val hasHolding : Boolean,
    val marketTime : String,
    val isTrading  : Boolean
)
