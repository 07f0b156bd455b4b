/*
 * Keyed, named entry carrying three optional numeric values, all defaulting to null.
 */
package com.fendavel.xingyu.model

data class FinDeepItem(
    val key: String = "",
    val name: String = "",
    val cur: Double? = null,
    val yoy: Double? = null,
    val chg: Double? = null,
)
