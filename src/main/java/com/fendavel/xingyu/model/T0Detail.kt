/*
 * Value row for one signal: date, time, stock code and name, side, signal and target prices, high
 * and low, space, ret and a done flag.
 */
package com.fendavel.xingyu.model

data class T0Detail(
    val date: String,
    val time: String,
    val code: String,
    val name: String,
    val side: String,
    val p0: Double,       // 信号价
    val tgt: Double,      // 目标价
    val hi: Double,       // 最高
    val lw: Double,       // 最低
    val space: Double,
    val ret: Double,
    val done: Boolean,
)
