package com.fendavel.xingyu.model

// ── API Error ───────────────────────────

data class ApiError(
    val message: String,
    val needAuth: Boolean = false,
    val trialExpired: Boolean = false
)
