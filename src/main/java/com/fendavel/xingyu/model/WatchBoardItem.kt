/*
 * Immutable snapshot of one watched stock for a board view, holding its quote, multi-period
 * changes, 60-day range, moving averages, cost and P&L, optional valuation ratios, and optional AI
 * commentary, with only the MA20 distance computed on read.
 */
package com.fendavel.xingyu.model

/**
 * volumeRatio through pnlPct have no defaults, so callers must pass null explicitly; distMa20 is
 * recomputed on each access, e.g. price 11 with ma20 10 gives 10.0.
 */
data class WatchBoardItem(
    val code: String,
    val name: String,
    val price: Double,
    val changePct: Double,
    val changeAmt: Double,
    val volumeRatio: Double?,
    val chg5d: Double?,
    val chg20d: Double?,
    val high60: Double?,
    val low60: Double?,
    val distHigh: Double?,
    val distLow: Double?,
    val ma20: Double?,
    val ma60: Double?,
    val aboveMa20: Boolean?,
    val costPrice: Double,
    val pnlPct: Double?,
    val lastTradeDate: String,
    val peTtm: Double? = null,
    val pb: Double? = null,
    val roe: Double? = null,
    val chgYtd: Double? = null,
    // AI 点评，无数据时为空
    val aiLabel: String = "",
    val aiText: String = "",
    val aiBull: List<String> = emptyList(),
    val aiBear: List<String> = emptyList(),
    val aiRisk: String = ""
) {
    /** 距20日均线 = (现价/ma20-1)*100，正值=在均线上方；ma20 或现价不大于0时为 null */
    val distMa20: Double?
        get() = if (ma20 != null && ma20 > 0 && price > 0)
            (price / ma20 - 1) * 100 else null
}
