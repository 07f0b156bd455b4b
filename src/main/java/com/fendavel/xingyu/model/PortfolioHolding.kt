package com.fendavel.xingyu.model

/**
 * 持仓股票行情数据（含成本价+持仓比例）。
 *
 * [costPrice]   成本价
 * [positionPct] 仓位百分比
 * [pnlPct]      盈亏百分比，可为 null
 * [pnlAmt]      盈亏金额，可为 null
 */
data class PortfolioHolding(
    val code        : String,
    val name        : String,
    val price       : Double,
    val changePct   : Double,
    val changeAmt   : Double,
    val preClose    : Double,
    val costPrice   : Double,
    val positionPct : Double,
    val pnlPct      : Double?,
    val pnlAmt      : Double?,
    val updateTime  : String
)
