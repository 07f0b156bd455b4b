/*
 * Builds a daily text commentary on the user's watchlist from network data, worded as a morning or
 * evening report. build fetches the watchlist, then a realtime price and a kline series for each
 * non-blank code, and turns them into StockPoint records. A failed or missing value becomes zero
 * with hasChg false instead of aborting the report. compose then counts rising and falling stocks,
 * can average the known changes, and appends a position hint from posReference plus DISCLAIMER. No
 * state is kept between calls.
 */
package com.fendavel.xingyu.daily

import android.content.Context
import com.fendavel.xingyu.network.ApiService
import java.util.Locale

/**
 * 每日自选股点评（本地生成）。
 *
 * 约束：
 * - 只基于真实行情数据（watchlist + 实时现价 + 最近两根 K 线涨跌幅）
 * - 读不到某只接口 → 该条降级为中性一句，不整段失败
 * - 早报提示句 vs 晚报总结句（措辞区分）
 * - 必带免责声明
 * - 附「仓位参考」一句（按自选持仓占比合计，不给具体买卖点）
 */
object StarReportGenerator {
    const val PREFS = "star_daily_report"
    const val DISCLAIMER = "以上基于客观行情整理，仅供参考，不构成投资建议。股市有风险，投资需谨慎。"

    /** 返回对应模式（"morning" 为早报，其余为晚报）的完整点评文本。 */
    fun build(context: Context, mode: String): String {
        val stocks = ArrayList<StockPoint>()
        try {
            // The second value of the pair is ignored. A throw here leaves stocks empty, so
            // compose returns the no-watchlist greeting.
            val (items, _) = ApiService.fetchWatchlist(context)
            if (items.isNotEmpty()) {
                for (wi in items) {
                    if (wi.code.isBlank()) continue
                    // 实时现价
                    val price = try {
                        // A failed call or missing field gives 0.0, which the morning branch
                        // treats as no price.
                        ApiService.fetchRealtime(context, wi.code).optDouble("current_price", 0.0)
                    } catch (e: Exception) { 0.0 }
                    // 最近两根 K 线涨跌幅：取最后两根第 1 列数值对比
                    var chgPct = 0.0
                    var hasChg = false
                    try {
                        val kobj = ApiService.fetchKline(context, wi.code, 120)
                        val arr = kobj.optJSONArray("ohlc")
                        if (arr != null && arr.length() >= 2) {
                            val last = arr.getJSONArray(arr.length() - 1)
                            val prev = arr.getJSONArray(arr.length() - 2)
                            val lastClose = last.optDouble(1, 0.0)
                            val prevClose = prev.optDouble(1, 0.0)
                            // Both values must be positive, which also rules out dividing by zero.
                            // For example, 10.5 against 10.0 gives +5.0.
                            if (lastClose > 0.0 && prevClose > 0.0) {
                                chgPct = (lastClose - prevClose) / prevClose * 100.0
                                hasChg = true
                            }
                        }
                    } catch (e: Exception) { /* 降级 */ }
                    stocks.add(
                        StockPoint(
                            name = wi.name.ifBlank { wi.code },
                            price = price,
                            chgPct = chgPct,
                            hasChg = hasChg,
                            cost = wi.costPrice,
                            posPct = wi.positionPct,
                        )
                    )
                }
            }
        } catch (e: Exception) { /* 整页取不到 → stocks 空，走中性降级 */ }

        return compose(mode, stocks)
    }

    /**
     * Always shows the sign and one decimal, e.g. 2.345 becomes "+2.3%".
     */
    private fun pct(v: Double): String = String.format(Locale.CHINA, "%+.1f%%", v)

    private fun compose(mode: String, stocks: List<StockPoint>): String {
        if (stocks.isEmpty()) {
            return if (mode == "morning") {
                "早上好！今天先跟你打个招呼：开盘后市场风格常轮动，板块机会建议多看少动。" +
                    "你还没添加自选股，加上后小星星就能专盯你的票、给你逐只提个醒。${posReference(0.0, false)}。$DISCLAIMER"
            } else {
                "收盘啦！今天先简单收个尾：机会天天有，守住风险、稳住心态最重要。" +
                    "你还没添加自选股，加上后小星星就能给你做盘后小结。${posReference(0.0, false)}。$DISCLAIMER"
            }
        }
        return if (mode == "morning") {
            val parts = ArrayList<String>()
            for (p in stocks) {
                // A line with a price and a change needs both hasChg and a positive price.
                // Otherwise the stock gets the neutral reminder.
                if (p.hasChg && p.price > 0) {
                    val costHint = if (p.cost > 0 && p.price > 0) {
                        // A price equal to the cost counts as above the cost.
                        if (p.price >= p.cost) "，现价在你参考成本上方" else "，现价仍在参考成本下方"
                    } else ""
                    parts.add("${p.name}现价${String.format("%.2f", p.price)}元，较昨日${pct(p.chgPct)}$costHint")
                } else {
                    parts.add("${p.name}今日行情暂未取到，建议盘中多看一眼")
                }
            }
            val body = parts.joinToString("；")
            // Entries without change data or with exactly 0 change are in neither count, so red
            // plus green can be less than the list size.
            val redN = redCnt(stocks)
            val greenN = greenCnt(stocks)
            "早上好！今天小星星先帮你盘一下你自选的情况：$body。整体看，你自选里${redN}只飘红、${greenN}只翻绿。" +
                "${posReference(sumPos(stocks), hasPos(stocks))}。$DISCLAIMER"
        } else {
            // The evening list shows only names and changes, never prices.
            val bodies = stocks.map {
                if (it.hasChg) "${it.name}${pct(it.chgPct)}" else "${it.name}今日行情暂未取到"
            }
            val body = bodies.joinToString("、")
            val redN = redCnt(stocks)
            val greenN = greenCnt(stocks)
            val avgHint = avgChg(stocks)
            "收盘啦！今儿你自选的整体表现：$body。你自选里${redN}只飘红、${greenN}只翻绿" +
                (if (avgHint.has) "，平均约${pct(avgHint.v)}" else "") +
                "。${posReference(sumPos(stocks), hasPos(stocks))}。明天盘前我再跟你聊～（$DISCLAIMER）"
        }
    }

    /**
     * 仓位参考：按自选股持仓占比合计（限制在 0~100）映射到三档：
     *   < 30    → 「相对偏轻」档
     *   30~70   → 「中等仓位」档
     *   > 70    → 「相对偏重」档
     * 无持仓数据时给出通用提示。不触碰具体买卖点，不承诺收益。
     */
    private fun posReference(totalPos: Double, hasPos: Boolean): String {
        return if (hasPos) {
            // The sum is clamped before choosing a tier, e.g. 40+50+30=120 becomes 100 and falls
            // in the heavy tier. Exactly 30 and exactly 70 both land in the middle tier.
            val p = totalPos.coerceIn(0.0, 100.0)
            val hint = when {
                p < 30 -> "相对偏轻（约三成以下）"
                p <= 70 -> "中等仓位（约半仓附近）"
                else -> "相对偏重（约八成以上）"
            }
            "仓位参考：按你自选整体约${String.format("%.0f", p)}%计，约属「$hint」档，心里有数即可"
        } else {
            "仓位参考：建议结合自身风险承受，在低、中、高三档里自行把握，心里有数就行"
        }
    }

    private class StockPoint(val name: String, val price: Double, val chgPct: Double, val hasChg: Boolean, val cost: Double, val posPct: Double)

    private fun redCnt(pts: List<StockPoint>) = pts.count { it.hasChg && it.chgPct > 0 }
    private fun greenCnt(pts: List<StockPoint>) = pts.count { it.hasChg && it.chgPct < 0 }
    /**
     * Any single positive posPct enables the tier text, while sumPos adds every value.
     */
    private fun hasPos(pts: List<StockPoint>) = pts.any { it.posPct > 0 }
    private fun sumPos(pts: List<StockPoint>) = pts.sumOf { it.posPct }

    private data class Avg(val v: Double, val has: Boolean)
    /**
     * Averages only entries with hasChg. For example, +2.0 and -1.0 plus one unknown give
     * (2.0-1.0)/2 = +0.5.
     */
    private fun avgChg(pts: List<StockPoint>): Avg {
        val known = pts.filter { it.hasChg }
        if (known.isEmpty()) return Avg(0.0, false)
        val sum = known.sumOf { it.chgPct }
        return Avg(sum / known.size, true)
    }
}
