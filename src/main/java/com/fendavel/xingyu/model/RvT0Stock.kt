package com.fendavel.xingyu.model

/** 某只标的的降成本历程 */
data class RvT0Stock(
    val name: String,
    val code: String,
    val alerts: Int,
    val totalCostReducePct: Double,   // 累计降成本 %
    val avgPerAlertPct: Double,       // 单次降成本 %
    val detail: List<RvT0Detail>,
)
