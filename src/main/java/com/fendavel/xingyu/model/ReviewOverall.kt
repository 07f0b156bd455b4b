/*
 * Holds summary review totals: counts stay integers, while rates and averages arrive as
 * ready-formatted strings.
 */
package com.fendavel.xingyu.model

data class ReviewOverall(
    val total: Int,
    val tracked: Int,
    val directionWins: Int,
    val directionWinRate: String,
    val profitRate: String,
    val avgMaxGain: String,
    val avgMaxLoss: String,
    val hitTarget: Int,
    val hitStop: Int,
    val note: String
)
