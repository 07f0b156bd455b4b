/*
 * Carries one guide entry for a stock as an immutable value, with equality, hashing and copy
 * generated from all fields.
 */
package com.fendavel.xingyu.model

/**
 * Only current, chartStart and chartCur may be null; every other field, including sugLo and sugHi,
 * must be supplied.
 */
data class RvGuide(val name: String, val code: String, val current: Double?, val pct: Double,
                   val stage: String, val trend: String, val level: String, val levelCls: String,
                   val score: Int, val posPct: Double, val intervalPct: Double,
                   val chartStart: Double?, val chartCur: Double?, val sugLo: Double, val sugHi: Double,
                   val watchpoints: List<RvWatchPoint>)
