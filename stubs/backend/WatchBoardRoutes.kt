// Stand-in backend: the watch page's tech-position answers (quarterly financials, AI blocks,
// announcements), all computed from Market's bars of the code.
package com.fendavel.xingyu.stub

import java.time.LocalDate
import kotlin.math.abs

/** One calendar quarter of the bar history: label "2025Q3", turnover as revenue, the quarter's move as margin. */
class FinQ(val label: String, val date: String, val rev: Double, val np: Double, val nm: Double)

/** The complete quarters in the code's bar history, oldest first. */
fun finQuarters(code: String): List<FinQ> {
    val bars = Market.bars(code)
    val groups = bars.groupBy { LocalDate.parse(it.date).let { d -> "${d.year}Q${(d.monthValue - 1) / 3 + 1}" } }
    // The first and the running quarter are partial; only whole ones are reported.
    return groups.entries.toList().drop(1).dropLast(1).map { (label, q) ->
        val rev = r2(q.sumOf { it.close * it.volume } / 1e7)
        val nm = r2((q.last().close / q.first().open - 1) * 100)
        FinQ(label, q.last().date, rev, r2(rev * nm / 100), nm)
    }
}

internal fun StandInBackend.watchBoardRoutes() {
    get("/api/watchlist/fin_deep") { c ->
        c.authed { _ ->
            val code = c.q("code")
            val qs = finQuarters(code)
            val last = qs.lastOrNull()
            json("ok" to true, "data" to json(
                "name" to Market.name(code), "period" to (last?.label ?: ""), "period_yoy" to "",
                "items" to arr(if (last == null) emptyList() else listOf(
                    json("key" to "rev", "name" to "营业收入", "cur" to last.rev),
                    json("key" to "np", "name" to "净利润", "cur" to last.np))),
                "nm" to json("cur" to last?.nm),
                "quarterly" to arr(qs.map { json("label" to it.label, "date" to it.date, "rev" to it.rev, "np" to it.np, "nm" to it.nm) }),
                "src" to "stand-in"))
        }
    }
    get("/api/watchlist/fin_ai") { c ->
        c.authed { _ ->
            val code = c.q("code")
            val bars = Market.bars(code, 60)
            val price = bars.last().close
            val ma20 = Market.ma(bars, 20).last()!!
            val hi = bars.maxOf { it.high }; val lo = bars.minOf { it.low }
            val pos = r2((price - lo) / (hi - lo) * 100)
            val sig = Market.signals(code).lastOrNull()
            json("blocks" to arr(listOfNotNull(
                json("tag" to "趋势", "tone" to if (price >= ma20) "good" else "risk",
                    "body" to "现价 **$price** 在20日线 $ma20 ${if (price >= ma20) "上方" else "下方"}"),
                json("tag" to "位置", "tone" to if (pos > 80) "warn" else "info",
                    "body" to "处在60日区间 $lo - $hi 的 **$pos%** 位置"),
                sig?.let { json("tag" to "信号", "tone" to if (it.isBuy) "good" else "risk", "body" to "${it.date} 出现 **${it.type}**，价格 ${it.price}") },
            )))
        }
    }
    get("/api/watchlist/anns") { c ->
        c.authed { _ ->
            val code = c.q("code")
            val since = LocalDate.now().minusDays(c.q("days", "120").toLongOrNull() ?: 120).toString()
            val bars = Market.bars(code)
            // Big daily moves get an unusual-move notice; each finished quarter a periodic report.
            val moves = bars.zipWithNext().filter { (a, b) -> abs(b.close / a.close - 1) >= 0.04 }.map { (_, b) ->
                json("date" to b.date, "title" to "${Market.name(code)}股票交易异常波动公告", "cat" to "交易提示", "level" to 3)
            }
            val reports = finQuarters(code).map {
                json("date" to it.date, "title" to "${Market.name(code)}${it.label}季度报告", "cat" to "定期报告", "level" to 2)
            }
            json("anns" to arr((moves + reports).filter { it.getString("date") >= since }.sortedByDescending { it.getString("date") }))
        }
    }
}
