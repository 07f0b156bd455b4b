// Stand-in backend: the home tab's market strategy, daily review note and chanlun chart.
package com.fendavel.xingyu.stub

import kotlin.math.roundToInt

/** Test code only: fixes the market-strategy score the stand-in answers [phone] with. */
fun StandInBackend.setStrategyScore(phone: String, score: Double) { user(phone).extra["strategy_score"] = score }

internal fun StandInBackend.homeRoutes() {
    get("/api/market_strategy") { c ->
        c.authed { u ->
            // Breadth of the user's watchlist (or the whole market): share of stocks above their MA20.
            val codes = u.watchlist.map { it.code }.ifEmpty { Market.stocks.keys.toList() }
            val above = codes.count { code ->
                val b = Market.bars(code, 20)
                b.last().close > b.sumOf { it.close } / b.size
            }
            val chg5 = codes.map { code -> Market.bars(code, 6).let { (it.last().close / it.first().close - 1) * 100 } }.average()
            val score = (u.extra["strategy_score"] as? Double) ?: r2(above * 100.0 / codes.size)
            val grade = when { score >= 70 -> "偏强"; score >= 45 -> "震荡"; else -> "偏弱" }
            val tenths = (score / 10).roundToInt().coerceIn(1, 9)
            json("success" to true, "score" to score, "grade" to grade,
                "position" to json("text" to "建议仓位 ${tenths} 成", "pct" to tenths * 10),
                "description" to "${codes.size} 只样本中 $above 只站上20日均线，近5日平均涨跌 ${"%+.2f".format(chg5)}%",
                "date" to Market.bars(codes.first(), 1).last().date,
                "disclaimer" to "仅供参考，不构成投资建议")
        }
    }
    get("/api/daily-review-note") { c ->
        c.authed { _ ->
            val quotes = Market.stocks.keys.map { Market.quote(it) }
            val up = quotes.count { it.changePct > 0 }; val down = quotes.count { it.changePct < 0 }
            val best = quotes.maxBy { it.changePct }; val worst = quotes.minBy { it.changePct }
            val date = Market.bars(best.code, 1).last().date
            json("success" to true, "has_note" to true, "date" to date, "title" to "$date 收盘点评",
                "body" to "今日样本 ${quotes.size} 只：$up 涨 $down 跌，平均涨跌 ${"%+.2f".format(quotes.map { it.changePct }.average())}%。" +
                    "领涨 ${best.name} ${"%+.2f".format(best.changePct)}%，领跌 ${worst.name} ${"%+.2f".format(worst.changePct)}%。",
                "source" to "星语复盘", "updated_at" to "$date 15:30", "disclaimer" to "仅供参考，不构成投资建议")
        }
    }
    get("/api/chanlun-chart") { c -> c.authed { _ -> chanlun(c) } }
}

private fun chanlun(c: Call): Any {
    val code = c.q("code")
    val bars = Market.bars(code, c.q("days", "120").toIntOrNull() ?: 120)
    // Fractal turning points (top/bottom), alternating and at least 4 bars apart, make the strokes (bis).
    val pts = ArrayList<Triple<Int, Double, Boolean>>()   // index, price, isTop
    for (i in 1 until bars.size - 1) {
        val top = bars[i].high > bars[i - 1].high && bars[i].high > bars[i + 1].high
        val bottom = bars[i].low < bars[i - 1].low && bars[i].low < bars[i + 1].low
        if (!top && !bottom) continue
        val p = Triple(i, if (top) bars[i].high else bars[i].low, top)
        val last = pts.lastOrNull()
        when {
            last == null -> pts.add(p)
            last.third == top -> if (if (top) p.second > last.second else p.second < last.second) pts[pts.size - 1] = p
            i - last.first >= 4 -> pts.add(p)
        }
    }
    fun d(i: Int) = bars[i].date
    val bis = pts.zipWithNext().mapIndexed { k, (a, b) ->
        json("start_date" to d(a.first), "end_date" to d(b.first), "start_price" to a.second,
            "end_price" to b.second, "is_sure" to (k < pts.size - 2))
    }
    val segs = (0 until pts.size - 3 step 3).map { k ->
        json("start_date" to d(pts[k].first), "end_date" to d(pts[k + 3].first),
            "start_price" to pts[k].second, "end_price" to pts[k + 3].second)
    }
    // A pivot zone (zs) where three strokes overlap.
    val zs = (0 until bis.size - 2 step 3).mapNotNull { k ->
        val hi = (k..k + 2).minOf { maxOf(bis[it].getDouble("start_price"), bis[it].getDouble("end_price")) }
        val lo = (k..k + 2).maxOf { minOf(bis[it].getDouble("start_price"), bis[it].getDouble("end_price")) }
        if (hi > lo) json("start_date" to bis[k].getString("start_date"), "end_date" to bis[k + 2].getString("end_date"),
            "high" to hi, "low" to lo) else null
    }
    val bs = Market.recentSignals(code, bars.size).map {
        json("date" to it.date, "price" to it.price, "is_buy" to it.isBuy, "type_cn" to it.type)
    }
    return json("code" to code, "name" to Market.name(code),
        "klines" to arr(bars.map { json("date" to it.date, "open" to it.open, "close" to it.close, "high" to it.high, "low" to it.low) }),
        "bis" to arr(bis), "segs" to arr(segs), "zs_list" to arr(zs), "bs_points" to arr(bs))
}
