// Stand-in backend: the review tab and the record pages (daily strategy, review v2, value bill, review stats,
// T0 record, day-trade windows), all computed from the user's watchlist and Market's bars and signals.
package com.fendavel.xingyu.stub

import org.json.JSONObject
import java.time.LocalDateTime
import kotlin.math.max
import kotlin.math.min

/** Test switch: a user whose extra holds this key gets its text as the error of the review routes. */
const val REVIEW_ERROR = "review_error"

private const val GRID = 0.5      // 当天摸到 0.5% 差价算做成
private const val FEE = 0.010     // 万分之一，买卖各一次
private const val NET_PER = GRID - 2 * FEE
private const val CAPITAL = 100_000.0
private const val DISCLAIMER = "历史信号复盘，仅供参考，不构成投资建议，不荐股。"

/** A signal of a watched stock with what came of it [after] bars later (gain null while too recent). */
private class Outcome(val code: String, val name: String, val s: Sig, val gain: Double?, val close: Double?,
                      val maxGain: Double?, val maxLoss: Double?)

private fun outcomes(u: User, days: Int, after: Int = 5): List<Outcome> = u.watchlist.flatMap { w ->
    val b = Market.bars(w.code)
    Market.recentSignals(w.code, days).map { s ->
        val win = b.subList(s.index + 1, min(b.size, s.index + 1 + after))
        fun dir(p: Double) = r2(if (s.isBuy) (p / s.price - 1) * 100 else (1 - p / s.price) * 100)
        val done = s.index + after < b.size
        Outcome(w.code, w.name, s, Market.gainAfter(w.code, s, after), if (done) b[s.index + after].close else null,
            if (done) win.maxOf { dir(if (s.isBuy) it.high else it.low) } else null,
            if (done) win.minOf { dir(if (s.isBuy) it.low else it.high) } else null)
    }
}.sortedByDescending { it.s.date }

private fun pct(n: Int, of: Int) = if (of == 0) "—" else "%.1f%%".format(n * 100.0 / of)
private fun avgPct(v: List<Double>) = if (v.isEmpty()) "—" else "%+.2f%%".format(v.average())
private fun now() = LocalDateTime.now().toString().take(16).replace('T', ' ')
private fun reviewError(c: Call): String? = c.user?.extra?.get(REVIEW_ERROR) as? String

/** One intraday spread: the signal day's open as the start, [GRID]% in the signal's direction as the target. */
private class Spread(val w: WatchRow, val s: Sig, val bar: Bar) {
    val p0 = bar.open
    val tgt = r2(if (s.isBuy) p0 * (1 + GRID / 100) else p0 * (1 - GRID / 100))
    val space = r2((bar.high - bar.low) / p0 * 100)
    val done = if (s.isBuy) bar.high >= tgt else bar.low <= tgt
    val ret = if (done) NET_PER else 0.0
}

private fun spreads(u: User, days: Int = 60): List<Spread> = u.watchlist.flatMap { w ->
    val b = Market.bars(w.code)
    Market.recentSignals(w.code, days).map { Spread(w, it, b[it.index]) }
}.sortedBy { it.s.date }

private fun bucket(name: String, l: List<Spread>) = json("name" to name, "n" to l.size, "done" to l.count { it.done },
    "rate" to r2(l.count { it.done } * 100.0 / l.size), "cum" to r2(l.sumOf { it.ret }), "sp" to r2(l.map { it.space }.average()))

internal fun StandInBackend.reviewRoutes() {
    get("/api/daily-strategy") { c ->
        c.authed { u ->
            reviewError(c)?.let { return@authed json("error" to it) }
            val quotes = u.watchlist.map { Market.quote(it.code) }
            val plans = u.watchlist.map { w ->
                val b = Market.bars(w.code, 60)
                val q = Market.quote(w.code)
                val ma20 = Market.ma(b, 20).last()!!
                val hi20 = b.takeLast(20).maxOf { it.high }; val lo20 = b.takeLast(20).minOf { it.low }
                val up = q.price > ma20
                json("name" to w.name, "code" to w.code, "stage" to if (up) "上行" else "整理",
                    "stage_label" to if (up) "站上20日线" else "20日线下方",
                    "vol_text" to "量比 %.2f".format(b.last().volume / b.takeLast(6).dropLast(1).map { it.volume }.average()),
                    "current" to "%.2f".format(q.price), "ref_line" to "20日线 %.2f".format(ma20),
                    "up_plan" to "冲到 %.2f 附近可以先减一点".format(hi20),
                    "down_plan" to "回踩 %.2f 不破再看，跌破先别加仓".format(max(lo20, ma20 * 0.95)))
            }
            fun hit(days: Int, label: String): JSONObject {
                val t = outcomes(u, days, 1).filter { it.gain != null }
                val hit = t.count { it.gain!! > 0 }
                return json("available" to t.isNotEmpty(), "label" to label, "total_cnt" to t.size, "hit" to hit,
                    "text" to if (t.isEmpty()) "" else "${t.size} 次提示，次日说中 $hit 次")
            }
            json("greeting" to "你好，尾号${u.phone.takeLast(4)}的朋友",
                "brief" to if (quotes.isEmpty()) "" else "**今天你的 ${quotes.size} 只票**：${quotes.count { it.changePct > 0 }} 只收涨，" +
                    "${quotes.count { it.changePct < 0 }} 只收跌。\n平均涨跌 **%+.2f%%**。".format(quotes.map { it.changePct }.average()),
                "two_way_plans" to arr(plans),
                "hit_rate" to json("week" to hit(5, "近五天"), "month" to hit(30, "近三十天")),
                "disclaimer" to "仅供参考，不构成投资建议，不荐股。")
        }
    }
    get("/api/review/v2") { c ->
        c.authed { u ->
            reviewError(c)?.let { return@authed fail(it) }
            val held = u.watchlist.filter { it.costPrice > 0 }
            val floating = held.sumOf { (Market.quote(it.code).price / it.costPrice - 1) * it.positionPct * 1000 }
            json("success" to true,
                "overview" to json("stock_count" to u.watchlist.size, "holding_count" to held.size,
                    "floating_total" to r2(floating), "loss_money" to r2(min(0.0, floating))),
                "guides" to arr(u.watchlist.map { w ->
                    val q = Market.quote(w.code)
                    json("name" to w.name, "code" to w.code, "current" to q.price, "pct" to q.changePct, "pos_pct" to w.positionPct)
                }),
                "base_note" to "按你自选股的收盘数据复盘", "disclaimer" to DISCLAIMER)
        }
    }
    get("/api/value-bill") { c ->
        c.authed { u ->
            reviewError(c)?.let { return@authed fail(it) }
            val all = outcomes(u, 30)
            val wins = all.count { (it.gain ?: 0.0) > 0 }
            val sold = all.filter { !it.s.isBuy && it.gain != null }
            val dodged = sold.filter { it.gain!! > 0 }
            val big = dodged.filter { it.gain!! >= 10 }
            json("success" to true, "generated_at" to now(), "disclaimer" to DISCLAIMER,
                "summary" to json("stock_count" to u.watchlist.size, "signal_count" to all.size,
                    "direction_wins" to wins, "direction_win_rate" to pct(wins, all.size)),
                "items" to arr(u.watchlist.map { w ->
                    json("code" to w.code, "name" to w.name, "cost_price" to w.costPrice, "position_pct" to w.positionPct,
                        "signals" to arr(all.filter { it.code == w.code }.map { o ->
                            json("signal_type" to o.s.type, "date" to o.s.date, "signal_price" to o.s.price,
                                "direction_win" to ((o.gain ?: 0.0) > 0),
                                "status" to if (o.gain == null) "tracking" else "completed").apply {
                                if (o.gain != null) { put("close", o.close); put("gain_pct", o.gain); put("outcome", if (o.gain > 0) "说中" else "没说中") }
                            }
                        }))
                }),
                "avoidance" to json("sold_count" to sold.size, "dodge_count" to dodged.size,
                    "avg_dodge_pct" to if (dodged.isEmpty()) null else r2(dodged.map { it.gain!! }.average()),
                    "big_dodge_count" to big.size, "big_dodge_pct" to if (big.isEmpty()) null else r2(big.map { it.gain!! }.average()),
                    "note" to "卖出提醒后 5 个交易日的收盘价比提醒价低，记为躲开一次"))
        }
    }
    get("/api/review/stats") { c ->
        c.authed { u ->
            reviewError(c)?.let { return@authed fail(it) }
            val all = outcomes(u, 60)
            val t = all.filter { it.gain != null }
            fun group(name: String, l: List<Outcome>) = json("name" to name, "count" to l.size,
                "win_rate" to pct(l.count { it.gain!! > 0 }, l.size), "avg_gain" to avgPct(l.map { it.gain!! }))
            val grades = t.groupBy { o ->
                val b = Market.bars(o.code); score(b, Market.ma(b, 20), o.s.index)?.let(::grade) ?: "D"
            }
            json("success" to true, "generated_at" to now(),
                "overall" to json("total" to all.size, "tracked_with_close" to t.size,
                    "direction_wins" to t.count { it.gain!! > 0 }, "direction_win_rate" to pct(t.count { it.gain!! > 0 }, t.size),
                    "profit_rate" to pct(t.count { it.gain!! > 1 }, t.size),
                    "avg_max_gain" to avgPct(t.map { it.maxGain!! }), "avg_max_loss" to avgPct(t.map { it.maxLoss!! }),
                    "hit_target" to t.count { it.maxGain!! >= 5 }, "hit_stop" to t.count { it.maxLoss!! <= -3 },
                    "note" to "信号后 5 个交易日收盘计：顺着信号方向走算说中，超过 1% 算盈利；5% 为目标，-3% 为止损"),
                "by_quality" to arr(grades.keys.sorted().map { group("评级 $it", grades.getValue(it)) }),
                "by_strategy" to arr(t.groupBy { it.s.type }.map { (k, l) -> group(k, l) }),
                "gain_dist" to arr(listOf("跌超5%" to (-1e9..-5.0), "跌0~5%" to (-5.0..0.0), "涨0~5%" to (0.0..5.0), "涨超5%" to (5.0..1e9))
                    .map { (label, r) -> json("label" to label, "count" to t.count { it.gain!! > r.start && it.gain <= r.endInclusive }) }),
                "recent" to arr(all.map { o ->
                    json("code" to o.code, "name" to o.name, "signal_type" to o.s.type, "date" to o.s.date, "signal_price" to o.s.price,
                        "close" to o.close, "gain_pct" to o.gain, "outcome" to o.gain?.let { if (it > 0) "说中" else "没说中" })
                }))
        }
    }
    get("/api/t0-record") { c ->
        c.authed { u ->
            reviewError(c)?.let { return@authed fail(it) }
            val sp = spreads(u)
            if (sp.isEmpty()) return@authed fail("这段时间还没攒到提示")
            val done = sp.count { it.done }
            json("ok" to true, "watch_since" to u.watchlist.minOf { it.addedAt }.take(10),
                "watch_stocks" to arr(u.watchlist.map { json("code" to it.code, "name" to it.name, "added" to it.addedAt.take(10)) }),
                "summary" to json("start" to sp.first().s.date, "first_signal" to sp.first().s.date, "last_signal" to sp.last().s.date,
                    "total" to sp.size, "done" to done, "rate" to r2(done * 100.0 / sp.size), "cum" to r2(sp.sumOf { it.ret }),
                    "net_per" to NET_PER, "grid" to GRID, "fee" to FEE, "avg_space" to r2(sp.map { it.space }.average())),
                "by_side" to arr(sp.groupBy { if (it.s.isBuy) "BUY" else "SELL" }.map { (k, l) -> bucket(k, l) }),
                "by_stock" to arr(sp.groupBy { it.w.name }.map { (k, l) -> bucket(k, l) }),
                "by_month" to arr(sp.groupBy { it.s.date.take(7) }.map { (k, l) -> bucket(k, l) }),
                "detail" to arr(sp.map {
                    json("date" to it.s.date, "time" to "10:00", "code" to it.w.code, "name" to it.w.name,
                        "side" to if (it.s.isBuy) "BUY" else "SELL", "p0" to it.p0, "tgt" to it.tgt, "hi" to it.bar.high,
                        "lw" to it.bar.low, "space" to it.space, "ret" to it.ret, "done" to it.done)
                }),
                "disclaimer" to DISCLAIMER)
        }
    }
    // 做T出手窗：each watched stock held flat (pv) against the same stock with its done spreads booked (wz).
    get("/api/day_trade_opportunity") { c ->
        c.authed { u ->
            reviewError(c)?.let { return@authed fail(it) }
            val days = 60
            val sp = spreads(u, days)
            val items = u.watchlist.map { w ->
                val b = Market.bars(w.code, days); val q = Market.quote(w.code)
                val lo = b.minOf { it.low }; val pos = (q.price - lo) / (b.maxOf { it.high } - lo)
                val zone = when { pos < 0.33 -> "low"; pos > 0.67 -> "high"; else -> "mid" }
                val reduce = r2(sp.filter { it.w.code == w.code }.sumOf { it.ret })
                json("code" to w.code, "code6" to w.code, "name" to w.name, "current_price" to q.price, "zone" to zone,
                    "zone_label" to mapOf("low" to "低区", "mid" to "中区", "high" to "高区").getValue(zone),
                    "status" to "watching", "near" to false, "hint" to "60日区间 ${(pos * 100).toInt()}% 位置",
                    "t0_reduce_pct" to reduce).apply {
                    if (w.costPrice > 0) { put("orig_cost", w.costPrice); put("reduced_cost", r2(w.costPrice * (1 - reduce / 100))) }
                }
            }
            val out = json("ok" to true, "items" to arr(items), "disclaimer" to DISCLAIMER, "market_time" to now(), "is_trading" to false)
            if (u.watchlist.isEmpty()) return@authed out
            val dates = Market.bars(u.watchlist.first().code, days).map { it.date }
            val per = u.watchlist.map { w ->
                val b = Market.bars(w.code, days)
                val pv = b.map { CAPITAL * it.close / b.first().close }
                val wz = b.mapIndexed { i, bar -> pv[i] + CAPITAL / 100 * sp.filter { it.w.code == w.code && it.s.date <= bar.date }.sumOf { it.ret } }
                Triple(w, wz, pv)
            }
            val wz = dates.indices.map { i -> r2(per.sumOf { it.second[i] }) }
            val pv = dates.indices.map { i -> r2(per.sumOf { it.third[i] }) }
            val base = CAPITAL * per.size
            out.put("history_curve", json("period" to "${dates.first()} ~ ${dates.last()}", "days" to days,
                "capital_note" to "按每只 10 万元本金测算", "dates" to arr(dates), "wz" to arr(wz), "pv" to arr(pv),
                "wz_final" to wz.last(), "pv_final" to pv.last(),
                "wz_pnl" to r2((wz.last() / base - 1) * 100), "pv_pnl" to r2((pv.last() / base - 1) * 100),
                "stocks" to arr(per.map { (w, z, v) ->
                    json("name" to w.name, "code" to w.code, "wz" to r2(z.last()), "pv" to r2(v.last()),
                        "wp" to r2((z.last() / CAPITAL - 1) * 100), "pp" to r2((v.last() / CAPITAL - 1) * 100))
                })))
        }
    }
}
