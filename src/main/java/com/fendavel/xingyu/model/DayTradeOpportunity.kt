package com.fendavel.xingyu.model

/** 一只做T标的当日机会 */
data class DayTradeOpportunity(
    val code: String,
    val code6: String,
    val name: String,
    val currentPrice: Double,
    val zone: String,
    val zoneLabel: String,
    val status: String,
    val near: Boolean,
    val hint: String,
    val arrivedPrice: Double?,
    val origCost: Double?,
    val t0ReducePct: Double,
    val reducedCost: Double?,
)
