package com.fendavel.xingyu.model

// ── AI block ────────────────────────────

data class AiBlock(val tag: String = "", val tone: String = "info", val body: String = "")
