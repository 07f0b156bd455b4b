/*
 * Labeled, dated point with four optional numbers, all defaulting to null.
 */
package com.fendavel.xingyu.model

data class FinPoint(val label: String = "", val date: String = "",
    val rev: Double? = null, val np: Double? = null, val gm: Double? = null, val nm: Double? = null)
