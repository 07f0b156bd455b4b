/*
 * Groups a summary text, one RvT0Metric and a list of RvT0Stock entries into one value.
 */
package com.fendavel.xingyu.model

data class RvT0Effect(val summary: String, val metric: RvT0Metric, val stocks: List<RvT0Stock>)
