package com.fendavel.xingyu.model

/**
 * 持仓周期诊断的单条股票数据。
 *
 * [score]   综合健康评分
 * [grade]   评分档位
 * [label]   短标签
 * [chg5d]   近5日涨跌幅（%）
 * [chg20d]  近20日涨跌幅（%）
 * [profitPct] 持仓盈亏%，可为 null
 */
data class PortfolioDiag(
    val code      : String,
    val name      : String,
    val score     : Int,
    val grade     : String,
    val label     : String,
    val chg5d     : Double,
    val chg20d    : Double,
    val profitPct : Double?
)
