/*
 * Groups review sections and notes; benchmark and t0Effect are nullable, so either may be absent.
 */
package com.fendavel.xingyu.model

data class ReviewV2(
    val baseNote: String,
    val disclaimer: String,
    val overview: RvOverview,
    val benchmark: RvBenchmark?,
    val valueAccount: RvValueAccount,
    val guides: List<RvGuide>,
    val t0Effect: RvT0Effect?
)
