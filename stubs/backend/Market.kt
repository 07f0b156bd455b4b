// Stand-in market data for the stand-in backend: daily bars computed from the stock code, so every
// answer (quotes, K-lines, signals) follows from the same rows.
package com.fendavel.xingyu.stub

import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Random
import kotlin.math.abs
import kotlin.math.round

/** One daily bar; [row] is the order the API sends: [open, close, high, low]. */
class Bar(val date: String, val open: Double, val close: Double, val high: Double, val low: Double, val volume: Long) {
    val row get() = listOf(open, close, high, low)
}

class Sig(val index: Int, val date: String, val type: String, val price: Double, val isBuy: Boolean)

class Quote(val code: String, val name: String, val price: Double, val preClose: Double) {
    val changeAmt get() = r2(price - preClose)
    val changePct get() = r2((price - preClose) / preClose * 100)
}

fun r2(v: Double) = round(v * 100) / 100

object Market {
    val stocks = linkedMapOf(
        "600519" to "贵州茅台", "000858" to "五粮液", "601318" to "中国平安", "000001" to "平安银行",
        "300750" to "宁德时代", "600036" to "招商银行", "002594" to "比亚迪", "601012" to "隆基绿能",
        "600000" to "浦发银行", "000333" to "美的集团"
    )
    private const val HISTORY = 320
    private val cache = HashMap<String, List<Bar>>()

    fun known(code: String) = stocks.containsKey(code)
    fun name(code: String) = stocks[code] ?: code

    /** Codes or names containing [q]. */
    fun search(q: String): List<Pair<String, String>> =
        if (q.isBlank()) emptyList() else stocks.entries.filter { it.key.contains(q) || it.value.contains(q) }.map { it.key to it.value }

    /** The last [days] trading days, oldest first. */
    fun bars(code: String, days: Int = HISTORY): List<Bar> = history(code).takeLast(days.coerceIn(1, HISTORY))

    @Synchronized
    private fun history(code: String): List<Bar> = cache.getOrPut(code) {
        val rnd = Random(code.hashCode().toLong() * 31 + 7)
        var close = 5.0 + (abs(code.hashCode()) % 2000) / 10.0
        val dates = tradingDays(HISTORY)
        dates.map { d ->
            val open = close * (1 + rnd.nextGaussian() * 0.006)
            close *= 1 + rnd.nextGaussian() * 0.018
            val high = maxOf(open, close) * (1 + abs(rnd.nextGaussian()) * 0.008)
            val low = minOf(open, close) * (1 - abs(rnd.nextGaussian()) * 0.008)
            Bar(d, r2(open), r2(close), r2(high), r2(low), 50_000L + rnd.nextInt(150_000))
        }
    }

    private fun tradingDays(n: Int): List<String> {
        var d = LocalDate.now()
        val out = ArrayList<String>()
        while (out.size < n) {
            if (d.dayOfWeek != DayOfWeek.SATURDAY && d.dayOfWeek != DayOfWeek.SUNDAY) out.add(d.toString())
            d = d.minusDays(1)
        }
        return out.reversed()
    }

    fun quote(code: String): Quote {
        val b = history(code)
        return Quote(code, name(code), b.last().close, b[b.size - 2].close)
    }

    /** Simple moving average of the closes; null until [n] bars exist. */
    fun ma(bars: List<Bar>, n: Int): List<Double?> = bars.indices.map { i ->
        if (i + 1 < n) null else r2(bars.subList(i + 1 - n, i + 1).sumOf { it.close } / n)
    }

    /** MA5 crossing MA20: upward a buy (启动买点), downward a sell (高抛卖点), over the whole history. */
    fun signals(code: String): List<Sig> {
        val b = history(code)
        val m5 = ma(b, 5); val m20 = ma(b, 20)
        val out = ArrayList<Sig>()
        for (i in 1 until b.size) {
            val p5 = m5[i - 1] ?: continue; val p20 = m20[i - 1] ?: continue
            val c5 = m5[i]!!; val c20 = m20[i]!!
            if (p5 <= p20 && c5 > c20) out.add(Sig(i, b[i].date, "启动买点", b[i].close, true))
            if (p5 >= p20 && c5 < c20) out.add(Sig(i, b[i].date, "高抛卖点", b[i].close, false))
        }
        return out
    }

    /** Signals of the last [days] trading days, with their index into [bars] (code, days). */
    fun recentSignals(code: String, days: Int): List<Sig> {
        val from = HISTORY - days.coerceIn(1, HISTORY)
        return signals(code).filter { it.index >= from }
    }

    /** Gain in % from a signal to the close [after] bars later, in the signal's direction; null if too recent. */
    fun gainAfter(code: String, s: Sig, after: Int = 5): Double? {
        val b = history(code)
        val j = s.index + after
        if (j >= b.size) return null
        val g = (b[j].close / s.price - 1) * 100
        return r2(if (s.isBuy) g else -g)
    }
}
