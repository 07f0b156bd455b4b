/*
 * Covers the signal tab and the stock detail page against the stub market. SignalFragment loads
 * signals for watchlisted stocks, folds a stock's back-to-back buys into one, lists them newest
 * first and counts them as bull, bear and total; a row click opens StockDetailActivity. The detail
 * page is checked for its quote, its newest-first signal list and its K-line captions. It also
 * checks that its watch button writes through to the backend and that its health-check button
 * opens HealthCheckActivity.
 */
package com.fendavel.xingyu.ui

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.network.WatchlistRepo
import com.fendavel.xingyu.stub.Market
import com.fendavel.xingyu.stub.WatchRow
import com.fendavel.xingyu.ui.fragment.SignalFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignalPagesTest {

    @Test fun signalTabListsFoldsCountsAndOpensDetail() {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        TestEnv.login(act)
        // 601552 has two buys in a row in the window (they fold into the earlier one); 600036 alternates
        val a = Market.recentSignals("601552", 30); val b = Market.recentSignals("600036", 30)
        assertEquals(listOf("启动买点", "启动买点", "高抛卖点"), a.map { it.type })
        // Rows go straight into the backend's watchlist for the logged-in phone before the
        // fragment loads.
        for (c in listOf("601552", "600036")) backend.user(TestEnv.PHONE).watchlist.add(WatchRow(c, Market.name(c), 0.0, 0.0, ""))

        val frag = SignalFragment()
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, frag).commitNow()
        val v = frag.requireView()
        fun stat(id: Int) = v.findViewById<TextView>(id).text.toString()
        // The total leaves "0" only once the load has finished.
        TestEnv.waitFor { stat(R.id.sig_stat_total) != "0" }

        val rv = v.findViewById<RecyclerView>(R.id.signal_list)
        val ad = rv.adapter as SignalAdapter
        // Binds one fresh holder per adapter position instead of reading laid-out children, so
        // every row is checked whatever the RecyclerView has measured.
        val rows = (0 until ad.itemCount).map { i -> ad.createViewHolder(rv, 0).also { ad.bindViewHolder(it, i) } }
        // After folding, 601552 keeps a[0] and a[2] and 600036 keeps both of its signals; all four
        // are sorted by date, newest first.
        val expected = (listOf(a[0], a[2]).map { "601552" to it.date } + b.map { "600036" to it.date }).sortedByDescending { it.second }
        assertEquals(expected, rows.map { it.code.text.toString() to it.date.text.toString() })
        // Folded 601552 gives one buy and one sell, and 600036's two alternate, so there are 2
        // bull, 2 bear and 4 in all.
        assertEquals(listOf("2", "2", "4"), listOf(stat(R.id.sig_stat_bull), stat(R.id.sig_stat_bear), stat(R.id.sig_stat_total)))
        assertTrue(SignalAdapter.isBull("启动买点", "趋势"))
        assertFalse(SignalAdapter.isBull("高抛卖点", "趋势"))
        // An empty type with 止损离场 as the second argument is not bull either.
        assertFalse(SignalAdapter.isBull("", "止损离场"))

        rows[0].itemView.performClick()
        // Pops the first intent the shadow recorded, the one from the top row's click.
        val started = shadowOf(act).nextStartedActivity
        assertEquals(StockDetailActivity::class.java.name, started.component?.className)
        assertEquals("601552", started.getStringExtra("code"))
    }

    @Test fun signalTabFoldsAStocksRepeatsAcrossAnotherStocksSignal() {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        TestEnv.login(act)
        // 600142's one signal falls between 601552's two buys in a row, which still fold into one
        val a = Market.recentSignals("601552", 30); val b = Market.recentSignals("600142", 30).single()
        assertTrue(b.date > a[0].date && b.date < a[1].date)
        for (c in listOf("601552", "600142")) backend.user(TestEnv.PHONE).watchlist.add(WatchRow(c, Market.name(c), 0.0, 0.0, ""))

        val frag = SignalFragment()
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, frag).commitNow()
        val total = frag.requireView().findViewById<TextView>(R.id.sig_stat_total)
        TestEnv.waitFor { total.text != "0" }
        // Three, not four: folding is per stock, so 601552's pair still folds with 600142's signal
        // dated between them, plus that one signal.
        assertEquals("3", total.text.toString())
    }

    @Test fun signalTabLoadsAgainWhenItsViewIsRecreated() {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        TestEnv.login(act)
        backend.user(TestEnv.PHONE).watchlist.add(WatchRow("600036", Market.name("600036"), 0.0, 0.0, ""))
        val frag = SignalFragment()
        val fm = act.supportFragmentManager
        fm.beginTransaction().add(android.R.id.content, frag).commitNow()
        fun total() = frag.requireView().findViewById<TextView>(R.id.sig_stat_total).text.toString()
        TestEnv.waitFor { total() == "2" }
        // Detach then attach destroys the fragment's view and builds a new one; total() looks the
        // view up on each call, so the second wait reads the new view, which has to load again.
        fm.beginTransaction().detach(frag).commitNow()
        fm.beginTransaction().attach(frag).commitNow()
        TestEnv.waitFor { total() == "2" }
    }

    @Test fun detailShowsQuoteKlineSignalsAddsWatchAndOpensHealthCheck() {
        val app = RuntimeEnvironment.getApplication()
        TestEnv.login(app)
        val code = "600036"
        val intent = Intent(app, StockDetailActivity::class.java).putExtra("code", code).putExtra("name", "招商银行")
        val act = Robolectric.buildActivity(StockDetailActivity::class.java, intent).setup().get()
        val sigBox = act.findViewById<LinearLayout>(R.id.sd_signals)
        // Waits for the loading view to be gone and for at least one signal row to be added.
        TestEnv.waitFor { act.findViewById<View>(R.id.sd_loading).visibility == View.GONE && sigBox.childCount > 0 }

        assertTrue(act.findViewById<TextView>(R.id.sd_quote).text.contains("%.2f".format(Market.quote(code).price)))
        // The first ten characters of each row, its date.
        val sigDates = (0 until sigBox.childCount).map { (sigBox.getChildAt(it) as TextView).text.take(10) }
        // The page lists signals newest first, the reverse of recentSignals' order.
        assertEquals(Market.recentSignals(code, 30).reversed().map { it.date }, sigDates)

        // what the K-line draws: the stand-in's 120 rows, and the last row's close (column 1) as 最新
        val drawn = mutableListOf<String>()
        // A bare Canvas whose drawText only records the string, so every caption the view draws
        // can be checked.
        act.findViewById<KLineView>(R.id.sd_kline).draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += text }
        })
        val bars = Market.bars(code, 120)
        // substring(5) drops the first five characters of each date; the failure message lists
        // everything drawn.
        assertTrue(drawn.toString(), drawn.contains("${bars.first().date.substring(5)} ~ ${bars.last().date.substring(5)}  ·  双指缩放/拖动"))
        assertTrue(drawn.toString(), drawn.contains("最新 ${"%.2f".format(bars.last().close)}"))

        act.findViewById<View>(R.id.sd_watch_btn).performClick()
        // Waits on the repository cache, then checks that the backend holds this code and no
        // other.
        TestEnv.waitFor { WatchlistRepo.cached().any { it.code == code } }
        assertEquals(listOf(code), backend.user(TestEnv.PHONE).watchlist.map { it.code })

        act.findViewById<View>(R.id.sd_health_btn).performClick()
        val started = shadowOf(act).nextStartedActivity
        assertEquals(HealthCheckActivity::class.java.name, started.component?.className)
        assertEquals(code, started.getStringExtra("code"))
    }
}
