package com.fendavel.xingyu.model

/** 价值账 */
data class RvValueAccount(
    val recoveredMoney: Double,       // 挽回
    val earnedMoney: Double,          // 赚钱
    val subFee: Int,                  // 付费
    val recoveredItems: List<RvRecoverItem>,
)
