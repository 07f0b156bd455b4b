package com.fendavel.xingyu.model

// ── 季度利润表 ──
data class FinQuarter(val label: String = "", val date: String = "",
    val rev: Double? = null, val np: Double? = null, val gm: Double? = null, val nm: Double? = null,
    val cost: Double? = null, val sell: Double? = null, val manage: Double? = null,
    val rd: Double? = null, val fin: Double? = null, val op: Double? = null)
