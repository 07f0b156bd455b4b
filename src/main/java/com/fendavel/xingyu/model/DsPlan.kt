package com.fendavel.xingyu.model

/** 防守位计划。 */
data class DsPlan(
  val name: String,
  val code: String,
  val stage: String,
  /** 阶段的展示词串，缺省为空。 */
  val stageLabel: String = "",
  /** 成交量情况一行，缺省为空。 */
  val volText: String = "",
  val current: String,    // 当前位
  val refLine: String,    // 参考行
  val upPlan: String,     // 上行条件计划
  val downPlan: String    // 下行条件计划
)
