/*
 * Groups the watch list and its start, one T0Summary, the bySide, byStock and byMonth bucket
 * lists, the T0Detail rows and a disclaimer into one value.
 */
package com.fendavel.xingyu.model

data class T0Record(
    val watchSince: String,
    val watchStocks: List<T0WatchStock>,
    val summary: T0Summary,
    val bySide: List<T0Bucket>,
    val byStock: List<T0Bucket>,
    val byMonth: List<T0Bucket>,
    val detail: List<T0Detail>,
    val disclaimer: String,
)
