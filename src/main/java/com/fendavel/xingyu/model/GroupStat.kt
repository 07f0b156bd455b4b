/*
 * Carries one named group's count, with win rate and average gain kept as strings rather than
 * numbers.
 */
package com.fendavel.xingyu.model

data class GroupStat(
    val name: String,
    val count: Int,
    val winRate: String,
    val avgGain: String
)
