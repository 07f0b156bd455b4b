/*
 * Holds stock and alert counts with totalCostReducePct; the constructor applies no range checks.
 */
package com.fendavel.xingyu.model

data class RvT0Metric(val stocks: Int, val alerts: Int, val totalCostReducePct: Double)
