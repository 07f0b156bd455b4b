// Stand-in backend: the tool pages (health check, grid, pivot condition order, time-share, screener).
package com.fendavel.xingyu.stub

import java.time.LocalDate
import java.util.Random
import kotlin.math.sqrt

/** Free (not signed, no active ring plan) users get this many health checks a day, then trial_expired. */
const val FREE_CHECKS_PER_DAY = 3

private fun member(u: User) = u.signed || (u.vipUntil.isNotBlank() && LocalDate.parse(u.vipUntil).isAfter(LocalDate.now()))

/** A code, or a stock's exact name, to its code; null when the market doesn't know it. */
private fun resolve(q: String): String? = q.trim().let { s -> if (Market.known(s)) s else Market.stocks.entries.firstOrNull { it.value == s }?.key }

/** Classic floor pivots from the last finished bar: S3..R3. */
fun pivots(code: String): LinkedHashMap<String, Double> {
    val b = Market.bars(code, 2).first()
    val p = (b.high + b.low + b.close) / 3
    return linkedMapOf("S3" to b.low - 2 * (b.high - p), "S2" to p - (b.high - b.low), "S1" to 2 * p - b.high, "P" to p,
        "R1" to 2 * p - b.low, "R2" to p + (b.high - b.low), "R3" to b.high + 2 * (p - b.low)).mapValuesTo(LinkedHashMap()) { r2(it.value) }
}

/** Grid levels around the 20-day mean, one step = the mean daily range of the last 60 days. */
fun gridLevels(code: String): Triple<Double, Double, List<Double>> {
    val b = Market.bars(code, 60)
    val axis = r2(b.takeLast(20).sumOf { it.close } / 20)
    val step = r2(maxOf(1.0, b.sumOf { (it.high - it.low) / it.close } / b.size * 100))
    return Triple(axis, step, (-3..3).map { r2(axis * (1 + it * step / 100)) })
}

private fun closes(code: String, n: Int) = Market.bars(code, n).map { it.close }

/** The screener's conditions, each a rule on the stock's bars. */
val SCREEN_RULES: Map<String, (String) -> Boolean> = mapOf(
    "ma_bull" to { c -> val m = closes(c, 60); m.takeLast(5).average() > m.takeLast(20).average() && m.takeLast(20).average() > m.average() },
    "above_ma20" to { c -> val m = closes(c, 20); m.last() > m.average() },
    "vol_up" to { c -> val b = Market.bars(c, 6); b.last().volume > b.dropLast(1).map { it.volume }.average() },
    "buy_signal" to { c -> Market.recentSignals(c, 20).lastOrNull()?.isBuy == true },
    "up_today" to { c -> Market.quote(c).changePct > 0 },
)

private fun inMarket(code: String, market: String) = when (market) {
    "sh" -> code.startsWith("6")
    "sz" -> code.startsWith("000") || code.startsWith("002")
    "cyb" -> code.startsWith("300")
    else -> true
}

/** Codes that pass every condition in [market] (what /api/screener answers). */
fun screen(conds: List<String>, market: String): List<String> =
    Market.stocks.keys.filter { c -> inMarket(c, market) && conds.all { SCREEN_RULES[it]?.invoke(c) ?: false } }

internal fun StandInBackend.toolRoutes() {
    // 体检: free users have a daily quota (trial_expired after it); signed or ring members have none.
    get("/api/check") { c ->
        c.authed { u ->
            val code = resolve(c.q("code")) ?: return@authed fail("未找到该股票：${c.q("code")}")
            if (!member(u)) {
                val key = "check:${LocalDate.now()}"
                val used = (u.extra[key] as? Int) ?: 0
                if (used >= FREE_CHECKS_PER_DAY) return@authed json("ok" to false, "trial_expired" to true, "error" to "今日免费体检次数已用完")
                u.extra[key] = used + 1
            }
            val b = Market.bars(code, 60); val q = Market.quote(code)
            val m20 = b.takeLast(20).sumOf { it.close } / 20; val m60 = b.sumOf { it.close } / 60
            val rets = b.zipWithNext { a, n -> n.close / a.close - 1 }
            val vol = r2(sqrt(rets.sumOf { it * it } / rets.size) * 100)
            val hi = b.maxOf { it.high }; val dd = r2((q.price / hi - 1) * 100)
            val chg20 = r2((q.price / b[b.size - 21].close - 1) * 100)
            val sig = Market.recentSignals(code, 20).lastOrNull()
            val items = listOf(
                json("name" to "趋势", "value" to if (q.price > m20 && m20 > m60) "多头" else if (q.price < m20 && m20 < m60) "空头" else "震荡",
                    "level" to if (q.price > m20 && m20 > m60) "good" else if (q.price < m20 && m20 < m60) "bad" else "warn",
                    "note" to "现价 ${q.price}，20日均 ${r2(m20)}，60日均 ${r2(m60)}"),
                json("name" to "20日涨跌", "value" to "$chg20%", "level" to if (chg20 >= 0) "good" else if (chg20 > -10) "warn" else "bad", "note" to "近一个月的涨跌幅"),
                json("name" to "波动", "value" to "$vol%", "level" to if (vol < 1.5) "good" else if (vol < 2.5) "warn" else "bad", "note" to "日收益标准差"),
                json("name" to "回撤", "value" to "$dd%", "level" to if (dd > -5) "good" else if (dd > -15) "warn" else "bad", "note" to "距60日最高价 ${r2(hi)}"),
                json("name" to "信号", "value" to (sig?.type ?: "无"), "level" to if (sig == null) "warn" else if (sig.isBuy) "good" else "bad",
                    "note" to (sig?.let { "${it.date} @ ${it.price}" } ?: "近20日无信号")),
            )
            val score = 100 - items.sumOf { when (it.getString("level")) { "bad" -> 18; "warn" -> 8; else -> 0 } }
            json("ok" to true, "code" to code, "name" to q.name, "price" to q.price, "change_pct" to q.changePct,
                "score" to score, "grade" to when { score >= 85 -> "健康"; score >= 65 -> "亚健康"; else -> "需警惕" },
                "items" to arr(items), "disclaimer" to "体检结果为客观指标换算，不构成投资建议。")
        }
    }
    // 网格参数 are strategy price codes: a signed advisor client only (the back-test curve stays free).
    post("/api/grid-param") { c ->
        c.authed { u ->
            val code = resolve(c.body.optString("code")) ?: return@authed fail("未找到该股票：${c.body.optString("code")}")
            if (!u.signed) return@authed json("ok" to false, "need_signed" to true, "error" to "网格参数为签约投顾专享")
            val (axis, step, levels) = gridLevels(code)
            json("ok" to true, "code" to code, "name" to Market.name(code), "current" to Market.quote(code).price, "axis" to axis,
                "step_pct" to step, "grid_count" to levels.size, "grid_prices" to arr(levels), "lower" to levels.first(), "upper" to levels.last(),
                "disclaimer" to "网格参数为客观换算参考，不构成投资建议。")
        }
    }
    // 网格回测: start half in stock at the axis; each level crossed down buys one unit, up sells one.
    get("/api/grid_curve") { c ->
        c.authed { _ ->
            val code = resolve(c.q("code")) ?: return@authed fail("暂无该股票网格回测数据")
            val bars = Market.bars(code, 120)
            val axis = bars.first().close; val step = gridLevels(code).second / 100
            val unit = 10_000.0 / axis / 10
            var cash = 5_000.0; var shares = 5_000.0 / axis; var lvl = 0
            val buys = ArrayList<Double>(); var pairs = 0; var wins = 0; var profit = 0.0
            val run = ArrayList<Double>(); val hold = ArrayList<Double>()
            for (b in bars) {
                val k = Math.floor(Math.log(b.close / axis) / Math.log(1 + step)).toInt()
                while (lvl > k && cash >= unit * b.close) { cash -= unit * b.close; shares += unit; buys.add(b.close); lvl-- }
                while (lvl < k && shares >= unit) {
                    cash += unit * b.close; shares -= unit; lvl++
                    buys.removeLastOrNull()?.let { pairs++; val g = (b.close - it) * unit; profit += g; if (g > 0) wins++ }
                }
                run.add(r2(cash + shares * b.close)); hold.add(r2(10_000.0 / axis * b.close))
            }
            var peak = 0.0; var mdd = 0.0
            run.forEach { peak = maxOf(peak, it); mdd = minOf(mdd, it / peak - 1) }
            val tot = r2((run.last() / 10_000 - 1) * 100); val bench = r2((hold.last() / 10_000 - 1) * 100)
            json("ok" to true, "code" to code, "name" to Market.name(code), "total_return_pct" to tot, "benchmark_return_pct" to bench,
                "excess_return_pct" to r2(tot - bench), "annual_return_pct" to r2(tot * 250 / bars.size), "max_drawdown_pct" to r2(mdd * 100),
                "win_rate" to if (pairs == 0) 0.0 else r2(wins * 100.0 / pairs), "pair_count" to pairs, "grid_profit" to r2(profit),
                "suitability_score" to r2((60 + (tot - bench) * 2).coerceIn(0.0, 100.0)), "grid_count" to 7, "axis_price" to axis,
                "dates" to arr(bars.map { it.date }), "run_return_pct" to arr(run.map { r2((it / 10_000 - 1) * 100) }),
                "hold_return_pct" to arr(hold.map { r2((it / 10_000 - 1) * 100) }), "run_equity" to arr(run), "hold_equity" to arr(hold),
                "disclaimer" to "历史回测模拟口径，非承诺收益。")
        }
    }
    // 枢轴条件单 prices are advisor content: need_signed unless the user is a signed advisor client.
    post("/api/pivot-condition-param") { c ->
        c.authed { u ->
            val code = resolve(c.body.optString("code")) ?: return@authed fail("未找到该股票：${c.body.optString("code")}")
            if (!u.signed) return@authed json("ok" to false, "need_signed" to true, "error" to "枢轴策略参数为签约投顾专享")
            val lv = pivots(code); val cur = Market.quote(code).price
            val buy = lv.getValue("S1"); val sell = lv.getValue("R1")
            val state = if (cur < buy) "偏弱运行" else if (cur > sell) "偏强运行" else "区间震荡"
            fun leg(t: Double, o: Double) = json("trigger_price" to t, "order_price" to r2(o))
            json("ok" to true, "code" to code, "name" to Market.name(code), "state" to state, "qty" to c.body.optInt("qty", 100),
                "buy" to json("trigger_price" to buy, "direction" to "向下触发"), "sell" to json("trigger_price" to sell, "direction" to "向上触发"),
                "galaxy_map" to json("type" to "价格条件单", "order_mode" to "限价委托", "validity" to "1个月",
                    "buy" to leg(buy, buy + 0.01), "sell" to leg(sell, sell - 0.01), "note" to "委托价较触发价让一分，便于成交"),
                "levels" to arr(lv.map { (k, v) -> json("level" to k, "price" to v) }),
                "bias" to "现价 $cur，中枢 ${lv["P"]}", "disclaimer" to "")
        }
    }
    // 当日分时: minute prices from the last bar's open to its close, inside its high/low; S1/R1 as support/pressure.
    get("/api/pivot-timeshare") { c ->
        c.authed { _ ->
            val code = resolve(c.q("code")) ?: return@authed fail("未找到该股票")
            val (pre, bar) = Market.bars(code, 2).let { it[0] to it[1] }
            val rnd = Random(code.hashCode().toLong())
            val times = (0..120).map { "%02d:%02d".format(9 + (30 + it) / 60, (30 + it) % 60) } +
                (1..120).map { "%02d:%02d".format(13 + it / 60, it % 60) }
            var walk = 0.0
            val noise = times.indices.map { walk += rnd.nextGaussian(); walk }
            val n = times.size - 1
            val prices = times.indices.map { i ->
                val bridge = noise[i] - noise[n] * i / n
                r2((bar.open + (bar.close - bar.open) * i / n + bridge * bar.close * 0.001).coerceIn(bar.low, bar.high))
            }
            var sum = 0.0
            val lv = pivots(code)
            json("ok" to true, "code" to code, "name" to Market.name(code), "pre_close" to pre.close, "times" to arr(times),
                "prices" to arr(prices), "avg" to arr(prices.mapIndexed { i, p -> sum += p; r2(sum / (i + 1)) }),
                "support" to lv["S1"], "pressure" to lv["R1"])
        }
    }
    post("/api/screener") { c ->
        c.authed { _ ->
            val conds = c.body.optJSONArray("conditions")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
            json("ok" to true, "results" to arr(screen(conds, c.body.optString("market", "all")).map { code ->
                val q = Market.quote(code); val b = Market.bars(code, 60); val sig = Market.signals(code).lastOrNull()
                val score = r2(50 + q.changePct * 5 + (q.price / b.first().close - 1) * 100).coerceIn(0.0, 100.0)
                json("code" to code, "name" to q.name, "score" to score, "price" to q.price, "change_pct" to q.changePct,
                    "signal_grade" to when { score >= 80 -> "A"; score >= 60 -> "B"; else -> "C" },
                    "volume_ratio" to r2(b.last().volume / b.takeLast(6).dropLast(1).map { it.volume }.average()),
                    "price_range" to r2((q.price - b.minOf { it.low }) / (b.maxOf { it.high } - b.minOf { it.low }) * 100),
                    "signal_type" to (sig?.type ?: ""), "latest_signal" to (sig?.date ?: ""))
            }))
        }
    }
}
