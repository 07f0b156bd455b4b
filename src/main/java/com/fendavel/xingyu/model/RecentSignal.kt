package com.fendavel.xingyu.model

/**
 * 近期信号记录。
 *
 * [type]        信号类型
 * [close]       最新收盘价（元）
 * [gain]        涨幅（%）
 * [outcome]     当前状态
 */
data class RecentSignal(
    val code       : String,
    val name       : String,
    val type       : String,
    val date       : String,
    val signalPrice: Double,    // 触发时的价格
    val close      : Double?,   // 最新收盘价
    val gain       : Double?,   // 涨幅%
    val outcome    : String?
)
