package com.fendavel.xingyu.model

/** 持仓追踪摘要 */
data class DayTradeTracking(
  val stockCount: Int,
  /** 总体追踪摘要「本次 N 只，需追踪 X 只，已到极冰 Y 只」 */
  val trackingText: String,
  /** 全仓保守成本，缺则为 null */
  val weightedCost: Double?,
  /** 低区观察数 */
  val lowZoneCount: Int,
  /** 已接近/已到达计数 */
  val nearArrivedCount: Int,
  /** 摘要行首词 */
  val headline: String,
  /** 摘要第一行 */
  val line1: String,
  /** 摘要第二行 */
  val line2: String,
  /** 摘要 tagline */
  val tagline: String
)
