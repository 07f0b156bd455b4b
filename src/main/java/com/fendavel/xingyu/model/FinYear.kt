package com.fendavel.xingyu.model

/** 单个年度的核心数据。 */
data class FinYear(
    val year: String = "",
    val rev: Double? = null,         // 营业收入
    val np: Double? = null,          // 归母净利润
)
