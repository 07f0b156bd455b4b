/*
 * Plain value record for one watch-list entry, holding code, name, cost, position share and add
 * time.
 */
package com.fendavel.xingyu.model

data class WatchItem(
    val code: String,
    val name: String,
    val costPrice: Double,
    val positionPct: Double,
    val addedAt: String
)
