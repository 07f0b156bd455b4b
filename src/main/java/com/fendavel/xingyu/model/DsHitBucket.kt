package com.fendavel.xingyu.model

/**
 * 防守计划验证：一个「价位/区间类别」的命中统计。
 * text 为后端给出的展示句，客户端原样渲染。
 */
data class DsHitBucket(
  val available: Boolean,
  val label: String,       // 类别名称
  val total: Int,          // 本 bucket 总次数
  val hit: Int,            // 命中次数
  val text: String         // 计划验证展示句
)
