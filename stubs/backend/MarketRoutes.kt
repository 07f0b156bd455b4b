// Stand-in backend: quotes, K-lines, signals and search, all computed from Market's bars.
package com.fendavel.xingyu.stub

import java.time.LocalDateTime
import kotlin.math.abs

/** A 0-100 trend score of bar [i]: how far the close stands from its MA20. */
internal fun score(closes: List<Bar>, ma20: List<Double?>, i: Int): Double? =
    ma20[i]?.let { r2((50 + (closes[i].close / it - 1) * 500).coerceIn(0.0, 100.0)) }

internal fun grade(score: Double) = when { score >= 75 -> "A"; score >= 55 -> "B"; score >= 35 -> "C"; else -> "D" }

private fun now() = LocalDateTime.now().toString().take(16).replace('T', ' ')

internal fun StandInBackend.marketRoutes() {
    get("/api/search") { c ->
        json("results" to arr(Market.search(c.q("q").trim()).map { (code, name) -> json("code" to code, "name" to name) }))
    }
    get("/api/kline") { c ->
        val code = c.q("code")
        val days = c.q("days", "120").toIntOrNull() ?: 120
        val all = Market.bars(code)
        val m5 = Market.ma(all, 5); val m20 = Market.ma(all, 20); val m60 = Market.ma(all, 60)
        val from = all.size - minOf(days, all.size)
        val rows = all.subList(from, all.size)
        val sigs = Market.signals(code).filter { it.index >= from }
        val scores = (from until all.size).map { score(all, m20, it) }
        json("code" to code, "name" to Market.name(code),
            "dates" to arr(rows.map { it.date }), "ohlc" to arr(rows.map { arr(it.row) }),
            "volumes" to arr(rows.map { it.volume }),
            "ma5" to arr(m5.drop(from)), "ma20" to arr(m20.drop(from)), "ma60" to arr(m60.drop(from)),
            "buySignals" to arr(sigs.filter { it.isBuy }.map { arr(listOf(it.index - from, it.price, "趋势")) }),
            "sellSignals" to arr(sigs.filter { !it.isBuy }.map { arr(listOf(it.index - from, it.price, "趋势")) }),
            "scores" to arr(scores), "scoreGrades" to arr(scores.map { s -> s?.let(::grade) }))
    }
    // The signals of the last three trading days count as "realtime".
    get("/api/realtime-signals") { c ->
        val code = c.q("code")
        val q = Market.quote(code)
        json("code" to code, "name" to q.name, "current_price" to q.price, "change_pct" to q.changePct,
            "signals" to arr(Market.recentSignals(code, 3).map {
                json("signal_type" to it.type, "type" to it.type, "signal_date" to it.date, "date" to it.date,
                    "signal_price" to it.price, "reason" to (if (it.isBuy) "MA5 上穿 MA20" else "MA5 下穿 MA20"), "grade" to "B")
            }))
    }
    get("/api/signals/list") { c ->
        c.authed { _ ->
            val code = c.q("code")
            val days = c.q("days", "30").toIntOrNull() ?: 30
            val size = c.q("page_size", "30").toIntOrNull() ?: 30
            json("signals" to arr(Market.recentSignals(code, days).reversed().take(size).map { s ->
                val gain = Market.gainAfter(code, s)
                json("code" to code, "name" to Market.name(code), "signal_type" to s.type, "signal_date" to s.date,
                    "signal_price" to s.price, "strategy" to "趋势", "quality_grade" to "B").apply {
                    if (gain != null) { put("gain", gain); put("days", 5); put("outcome", if (gain > 0) "成功" else "失败") }
                }
            }))
        }
    }
    get("/api/monitor/quotes") { c ->
        c.authed { u ->
            val items = u.watchlist.map { w ->
                val q = Market.quote(w.code)
                json("code" to w.code, "name" to w.name, "price" to q.price, "change_pct" to q.changePct,
                    "change_amt" to q.changeAmt, "pre_close" to q.preClose, "cost_price" to w.costPrice,
                    "position_pct" to w.positionPct, "date" to Market.bars(w.code, 1)[0].date, "time" to "15:00:00").apply {
                    if (w.costPrice > 0) {
                        put("pnl_pct", r2((q.price / w.costPrice - 1) * 100)); put("pnl_amt", r2(q.price - w.costPrice))
                    }
                }
            }
            val held = items.filter { it.has("pnl_pct") }
            val weight = held.sumOf { it.getDouble("position_pct") }
            json("items" to arr(items), "count" to items.size, "has_holding" to held.isNotEmpty(),
                "total_pnl_pct" to if (weight > 0) r2(held.sumOf { it.getDouble("pnl_pct") * it.getDouble("position_pct") } / weight) else 0.0,
                "market_time" to now(), "is_trading" to false)
        }
    }
    get("/api/watchlist/board") { c ->
        c.authed { u ->
            val items = u.watchlist.map { w -> boardItem(w) }
            val chg = items.map { it.getDouble("change_pct") }
            json("items" to arr(items), "count" to items.size,
                "summary" to json("up" to chg.count { it > 0 }, "down" to chg.count { it < 0 }, "flat" to chg.count { it == 0.0 },
                    "avg_change_pct" to if (chg.isEmpty()) 0.0 else r2(chg.average()),
                    "above_ma20" to items.count { it.getBoolean("above_ma20") }, "has_cost" to u.watchlist.count { it.costPrice > 0 }),
                "market_time" to now(), "is_trading" to false, "quote_mode" to "close", "ai_ready" to true)
        }
    }
}

private fun boardItem(w: WatchRow): org.json.JSONObject {
    val bars = Market.bars(w.code, 60)
    val q = Market.quote(w.code)
    val ma20 = Market.ma(bars, 20).last()!!; val ma60 = Market.ma(bars, 60).last()!!
    val hi = bars.maxOf { it.high }; val lo = bars.minOf { it.low }
    val h = abs(w.code.hashCode())
    val above = q.price > ma20
    fun chg(n: Int) = r2((q.price / bars[bars.size - 1 - n].close - 1) * 100)
    return json("code" to w.code, "name" to w.name, "price" to q.price, "change_pct" to q.changePct,
        "change_amt" to q.changeAmt, "volume_ratio" to r2(bars.last().volume / bars.takeLast(6).dropLast(1).map { it.volume }.average()),
        "chg5d" to chg(5), "chg20d" to chg(20), "high60" to hi, "low60" to lo,
        "dist_high" to r2((q.price / hi - 1) * 100), "dist_low" to r2((q.price / lo - 1) * 100),
        "ma20" to ma20, "ma60" to ma60, "above_ma20" to above, "cost_price" to w.costPrice,
        "last_trade_date" to bars.last().date, "pe_ttm" to 5.0 + h % 40, "pb" to r2(0.6 + (h % 50) / 10.0),
        "roe" to r2(4.0 + h % 20), "chg_ytd" to chg(59),
        "ai_label" to if (above) "偏强" else "偏弱",
        "ai_text" to if (above) "站上20日线，短线趋势向上" else "位于20日线下方，短线仍需观察",
        "ai_bull" to arr(if (above) listOf("价格站上MA20") else emptyList()),
        "ai_bear" to arr(if (above) emptyList() else listOf("价格低于MA20")),
        "ai_risk" to "距60日高点 ${r2((q.price / hi - 1) * 100)}%").apply {
        if (w.costPrice > 0) put("pnl_pct", r2((q.price / w.costPrice - 1) * 100))
    }
}
