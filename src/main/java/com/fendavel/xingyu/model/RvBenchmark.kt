/*
 * Names a benchmark for one labelled period; its changePct is nullable and may be missing.
 */
package com.fendavel.xingyu.model

data class RvBenchmark(
    val name: String,
    val periodLabel: String,
    val changePct: Double?,
    val source: String
)
