/*
 * Each test seeds two watchlist rows, fetches the expected figures straight from ApiService, opens
 * one record page and compares the text it shows. It then calls TestEnv.login again, after which
 * the page must show its empty message. texts flattens every TextView under a view into a list in
 * tree order, and open waits until a predicate holds on that list. The T0 record test instead
 * binds the list adapter's rows by hand. It checks the summary header, that rows come newest
 * first, and that a header bound into the holder the empty state used loses its top padding.
 */
package com.fendavel.xingyu.ui

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.stub.WatchRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The record pages against the stand-in: its rows and totals on screen, and the empty state with no watchlist. */
@RunWith(RobolectricTestRunner::class)
class RecordPagesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Each test starts from a fresh login; the later login calls inside the tests are what the
     * empty-state checks rely on.
     */
    @Before fun fresh() { TestEnv.login(ctx) }

    /**
     * One row with a cost and position and one without, so the pages see both a held stock and an
     * unheld one.
     */
    private fun watch() = backend.user(TestEnv.PHONE).watchlist.addAll(listOf(
        WatchRow("600519", "贵州茅台", 1500.0, 20.0, "2026-01-05T10:00"), WatchRow("300750", "宁德时代", 0.0, 0.0, "2026-01-06T10:00")))

    /**
     * Walks the tree depth-first with children in order; views that are neither text nor groups
     * add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reads the texts again after the wait, so the caller gets the state in which until held.
     */
    private fun <T : Activity> open(c: Class<T>, until: (List<String>) -> Boolean): List<String> {
        val a = Robolectric.buildActivity(c).setup().get()
        val root = a.findViewById<View>(android.R.id.content)
        TestEnv.waitFor { until(texts(root)) }
        return texts(root)
    }

    @Test fun ledgerListsEverySignalWithItsOutcome() {
        watch()
        val st = ApiService.fetchReviewStats(ctx).first
        assertTrue(st.recent.any { it.gain != null && it.gain!! <= 0 })   // the misses are in the answer
        val t = open(LedgerActivity::class.java) { it.any { s -> s.startsWith("系统一共发了") } }
        assertTrue("系统一共发了 ${st.overall.total} 条信号" in t)
        // Row titles are picked out by their first 12 characters, a yyyy-MM-dd date plus two
        // spaces, and must match the recent signals in order.
        assertEquals(st.recent.map { "${it.date}  ${it.name}" }, t.filter { Regex("\\d{4}-\\d\\d-\\d\\d  ").matches(it.take(12)) })
        assertEquals(st.recent.count { it.outcome == "没说中" }, t.count { it.startsWith("没说中 ") })
        // After this login the ledger must show its empty message.
        TestEnv.login(ctx)
        open(LedgerActivity::class.java) { "账本上还没有记录" in it }
    }

    @Test fun reviewStatsShowsTotalsAndGroups() {
        watch()
        val o = ApiService.fetchReviewStats(ctx).first
        val t = open(ReviewStatsActivity::class.java) { it.any { s -> s.startsWith("说中率 ") } }
        assertTrue("共 ${o.overall.total} 条信号 · 已出结果 ${o.overall.tracked} 条" in t && "说中率 ${o.overall.directionWinRate}" in t)
        (o.byStrategy + o.byQuality).forEach { g -> assertTrue(g.name in t && "${g.count} 条 · 说中 ${g.winRate}" in t) }
        o.gainDist.forEach { g -> assertTrue(g.label in t) }
        TestEnv.login(ctx)
        open(ReviewStatsActivity::class.java) { "还没有可统计的信号" in it }
    }

    @Test fun valueBillShowsEachStocksSignalsAndTotals() {
        watch()
        val vb = ApiService.fetchValueBill(ctx).first
        val t = open(ValueBillActivity::class.java) { it.any { s -> s.startsWith("方向说中") } }
        assertTrue("${vb.stockCount} 只票 · ${vb.signalCount} 次提醒" in t && "方向说中 ${vb.directionWins} 次 · ${vb.directionWinRate}" in t)
        vb.items.forEach { i ->
            assertTrue("${i.name}  ${i.code}" in t)
            i.signals.forEach { s -> assertTrue("${s.date} ${s.type} ${"%.2f".format(s.signalPrice)}" in t) }
        }
        TestEnv.login(ctx)
        open(ValueBillActivity::class.java) { "账单还是空的" in it }
    }

    @Test fun missedCostShowsTotalAndOneRowPerStock() {
        watch()
        val h = ApiService.fetchDayTradeOpportunity(ctx).first!!.historyCurve!!
        val t = open(MyMissedCostActivity::class.java) { it.any { s -> s.startsWith("错过 ") } }
        // The total is the difference of the two curve results, signed and in percent: 12.5 and
        // 10.0 give +2.50%.
        assertTrue("%+.2f%%".format(h.wzPnl - h.pvPnl) in t)
        // One row per stock in the same order, each showing the signed gap between wp and pp.
        assertEquals(h.stocks.map { "错过 ${"%+.2f".format(it.wp - it.pp)}%" }, t.filter { it.startsWith("错过 ") })
        TestEnv.login(ctx)
        open(MyMissedCostActivity::class.java) { it.any { s -> s.startsWith("自选里还没有票") } }
    }

    @Test fun t0RecordShowsSummaryAndRowsNewestFirst() {
        watch()
        val rec = ApiService.fetchT0Record(ctx).first!!
        val a = Robolectric.buildActivity(T0RecordActivity::class.java).setup().get()
        // Finds the first RecyclerView depth-first under the window.
        fun rv(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { rv(g.getChildAt(it)) } }
        val list = rv(a.window.decorView)!!
        val ad = list.adapter as T0RecordActivity.RecordAdapter
        // One header row plus one row per detail entry.
        TestEnv.waitFor { ad.itemCount == rec.detail.size + 1 }
        // Creates a holder of the position's view type unless one is passed, binds it and returns
        // its view, so rows can be checked without laying out the list.
        fun bound(pos: Int, h: RecyclerView.ViewHolder = ad.createViewHolder(list, ad.getItemViewType(pos))) = h.also { ad.bindViewHolder(it, pos) }.itemView
        val ht = texts(bound(0))
        assertTrue("${rec.summary.total} 次提示 · 做成 ${rec.summary.done} 次" in ht && "%+.2f%%".format(rec.summary.cum) in ht)
        // Dates show the month without its leading zero, a dash, then the day: 2026-01-06 at 10:00
        // becomes 1-06 10:00. The rows must come in reverse detail order.
        val newest = rec.detail.reversed().map { d -> "${d.date.split("-")[1].toInt()}-${d.date.split("-")[2]} ${d.time}" }
        assertEquals(newest, (1 until ad.itemCount).map { texts(bound(it)).first() })
        // one view type for the empty state and the header: the header must not keep the empty state's 90dp gap
        val h = ad.createViewHolder(list, 0)
        // Binding the empty state first puts its gap on the holder that is then reused for the
        // header.
        ad.submit(null, null); bound(0, h)
        ad.submit(rec, null)
        // The header bound into that holder must bring the top padding back to 0.
        assertEquals(0, bound(0, h).paddingTop)
    }
}
