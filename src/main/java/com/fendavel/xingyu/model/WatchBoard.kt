/*
 * Immutable watch-list snapshot with up, down and flat tallies plus market and quote status.
 */
package com.fendavel.xingyu.model

/**
 * aiReady defaults to false when omitted.
 */
data class WatchBoard(
    val items: List<WatchBoardItem>,
    val count: Int,
    val up: Int,
    val down: Int,
    val flat: Int,
    val avgChangePct: Double,
    val aboveMa20: Int,
    val hasCost: Int,
    val marketTime: String,
    val isTrading: Boolean,
    val quoteMode: String,
    val aiReady: Boolean = false,
)
