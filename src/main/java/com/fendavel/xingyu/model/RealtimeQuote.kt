package com.fendavel.xingyu.model

import org.json.JSONObject

/**
 * 单只股票实时行情。
 *
 * @param code         股票代码
 * @param currentPrice 最新价（元）
 * @param isTrading    当前是否为交易时段
 * @param signals      规则信号列表，每条为一个 JSONObject
 */
data class RealtimeQuote(
    val code: String,
    val currentPrice: Double,
    val isTrading: Boolean,
    val signals: List<JSONObject>
)
