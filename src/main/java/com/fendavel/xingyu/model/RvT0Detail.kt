/*
 * Records one dated T0 entry: trigger price, signal type, return percentage and trade count.
 */
package com.fendavel.xingyu.model

data class RvT0Detail(val date: String, val triggerPrice: Double, val signalType: String,
                      val t0RetPct: Double, val trades: Int)
