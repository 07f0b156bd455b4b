/*
 * Bundles one snapshot: overall summary, per-quality and per-strategy groups, gain buckets and
 * recent signals.
 */
package com.fendavel.xingyu.model

data class ReviewStats(
    val generatedAt: String,
    val overall: ReviewOverall,
    val byQuality: List<GroupStat>,
    val byStrategy: List<GroupStat>,
    val gainDist: List<GainBucket>,
    val recent: List<RecentSignal>
)
