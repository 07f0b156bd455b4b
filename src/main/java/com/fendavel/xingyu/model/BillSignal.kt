/*
 * One dated signal record; close, gain and outcome may be null.
 */
package com.fendavel.xingyu.model

data class BillSignal(
    val type: String,
    val date: String,
    val signalPrice: Double,
    val close: Double?,
    val gain: Double?,
    val outcome: String?,
    val directionWin: Boolean,
    val status: String
)
