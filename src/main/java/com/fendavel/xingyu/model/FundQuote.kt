package com.fendavel.xingyu.model

/**
 * 最新行情 + 估值快照(单票一条)。
 * 市值单位为亿元,换手率为 %。
 */
data class FundQuote(
    val price: Double,
    val chgPct: Double,            // 涨跌幅 %
    val peTtm: Double?,            // PE-TTM
    val pb: Double?,               // 市净率
    val totalMvYi: Double?,        // 总市值(亿元)
    val circMvYi: Double?,         // 流通市值(亿元)
    val turnover: Double?,         // 换手率 %
    val volumeRatio: Double?,      // 量比
    val quoteTime: String,         // 行情时间
)
