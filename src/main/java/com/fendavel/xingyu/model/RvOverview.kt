/*
 * Immutable portfolio summary; only benchmarkPct and alphaPct may be null, so readers must handle
 * their absence.
 */
package com.fendavel.xingyu.model

data class RvOverview(val stockCount: Int, val holdingCount: Int, val portfolioIntervalPct: Double,
                      val benchmarkPct: Double?, val alphaPct: Double?, val floatingTotal: Double,
                      val lossMoney: Double)
