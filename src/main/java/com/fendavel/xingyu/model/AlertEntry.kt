package com.fendavel.xingyu.model

// ── Alerts ──────────────────────────────

data class AlertEntry(
    val code: String,
    val name: String,
    val type: String,
    val threshold: String,
    val createdAt: String
)
