package com.fendavel.xingyu.model

/** bySide/byStock/byMonth 都是这个形状。 */
data class T0Bucket(
    val name: String,
    val n: Int,
    val done: Int,
    val rate: Double,    // 胜率
    val cum: Double,     // 累计净收益
    val sp: Double,      // 平均空间
)
