package com.fendavel.xingyu.model

// ── Signal Bill ────────────────────────

data class BillItem(
    val code: String,
    val name: String,
    val costPrice: Double,
    val positionPct: Double,
    val signals: List<BillSignal>
)
