package com.fendavel.xingyu.model

/** 单股深层财务数据 */
data class FinDeep(
  val name: String = "",
  val period: String = "",
  val periodYoy: String = "",
  val items: List<FinDeepItem> = emptyList(),
  val gm: FinRatio = FinRatio(),     // 毛利率
  val nm: FinRatio = FinRatio(),     // 净利率
  val rdRatio: FinRatio = FinRatio(),// 研发/营收
  val eps: Double? = null,
  /** 近年 FinYear 轨迹 */
  val history: List<FinYear> = emptyList(),
  /** 单季度明细轨迹 */
  val quarterly: List<FinQuarter> = emptyList(),
  val src: String = ""
)
