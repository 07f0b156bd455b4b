/*
 * Immutable bill summary carrying counts, a preformatted win-rate string and BillItem rows.
 */
package com.fendavel.xingyu.model

/**
 * Sold and dodge statistics default to zero or empty when omitted.
 */
data class ValueBill(
    val generatedAt: String,
    val disclaimer: String,
    val stockCount: Int,
    val signalCount: Int,
    val directionWins: Int,
    val directionWinRate: String,
    val items: List<BillItem>,
    val soldCount: Int = 0,
    val dodgeCount: Int = 0,
    val avgDodgePct: Double = 0.0,
    val bigDodgeCount: Int = 0,
    val bigDodgePct: Double = 0.0,
    val avoidanceNote: String = "",
)
