/*
 * Pairs a text label with an integer count; equality compares both fields.
 */
package com.fendavel.xingyu.model

data class GainBucket(val label: String, val count: Int)
