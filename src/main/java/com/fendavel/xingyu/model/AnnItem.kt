package com.fendavel.xingyu.model

// ── Announcement ────────────────────────

data class AnnItem(
    val date: String = "",
    val title: String = "",
    val cat: String = "",
    val level: Int = 1
)
