/*
 * Holds three optional Double figures, cur, yoy and chg, each defaulting to null.
 */
package com.fendavel.xingyu.model

data class FinRatio(
    val cur: Double? = null,
    val yoy: Double? = null,
    val chg: Double? = null,
)
