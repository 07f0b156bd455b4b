package com.fendavel.xingyu.access

/**
 * 用户权限档位，由 [AccessGate.tier] 判定。
 */
enum class Tier(val label: String, val short: String, val desc: String) {
    /** 未登录 */
    GUEST(
        "未登录",
        "未登录",
        "登录后即可使用行情/K线/自选/盯盘/复盘等免费服务",
    ),

    /** 已登录、未开通任何服务 */
    FREE(
        "免费体验",
        "免费",
        "行情 · K线 · 自选 · 盯盘 · 复盘 · AI客服 免费开放",
    ),

    /** 来电提醒会员（vipActive） */
    RING(
        "199 · 来电提醒",
        "来电",
        "免费层 + 到价/触发信号等纯客观叫醒，重要信号不漏接",
    ),

    /** 财富星签约投顾（isSigned） */
    SIGNED(
        "16.67/天 · 签约投顾",
        "签约",
        "财富星签约按天计费（约 ¥16.67/天）解锁全策略：选股 · 目标价 · 仓位（资金投入比例）· 策略买卖建议 · 持仓诊断",
    ),

    /** 曾开通（有 vipPlan 或 vipUntil）、已到期 */
    EXPIRED(
        "已过期",
        "已过期",
        "来电/签约服务已到期，续费后恢复",
    ),
}
