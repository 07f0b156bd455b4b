/*
 * Tests the portfolio board with two watchlist rows, one with a cost of 1500 and a 30% position
 * and one with neither. open waits until both holding cards are built. An unpaid user sees the
 * placeholder diagnosis. Once the user is signed, the board shows the count and hides the loader.
 * The first card then shows the name, the profit and loss worked out from the stub quote, the
 * position and a graded diagnosis, while the row with no cost shows dashes. Tapping a card opens
 * that stock's detail screen.
 */
package com.fendavel.xingyu.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.stub.Market
import com.fendavel.xingyu.stub.WatchRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PortfolioBoardActivityTest {

    private fun open() = Robolectric.buildActivity(PortfolioBoardActivity::class.java).setup().get()
        .also { a -> TestEnv.waitFor { a.findViewById<LinearLayout>(R.id.holding_container).childCount == 2 } }

    @Test fun showsEveryHoldingWithPnlAndDiagnosisToASignedUserAndOpensItsDetail() {
        TestEnv.login(RuntimeEnvironment.getApplication())
        val cost = 1500.0
        backend.user(TestEnv.PHONE).watchlist.apply {
            add(WatchRow("600519", "贵州茅台", cost, 30.0, "2026-01-05"))
            add(WatchRow("000001", "平安银行", 0.0, 0.0, "2026-01-05"))
        }
        // an unpaid user sees the holdings but not the advisor-only diagnosis
        val unpaid = open().findViewById<LinearLayout>(R.id.holding_container)
        assertEquals("健康诊断：暂无评分数据", unpaid.getChildAt(0).text(R.id.hc_diag))

        backend.setSigned(TestEnv.PHONE, true)
        val act = open()
        val box = act.findViewById<LinearLayout>(R.id.holding_container)
        assertEquals("2", act.text(R.id.ov_stat1))
        assertEquals(View.GONE, act.findViewById<View>(R.id.pf_loading).visibility)

        val p = Market.quote("600519").price
        // Both figures are rounded to two places: at a price of 1530, amt is 30.0, and pct is
        // (1530/1500 − 1) × 100 = 2.0.
        val amt = Math.round((p - cost) * 100) / 100.0
        val pct = Math.round((p / cost - 1) * 10000) / 100.0
        // Non-negative values get an explicit plus sign: 30.0 becomes +30.00, while −5.0 stays
        // -5.00.
        fun s(v: Double) = String.format(if (v >= 0) "+%.2f" else "%.2f", v)
        val held = box.getChildAt(0)
        assertEquals("贵州茅台", held.text(R.id.hc_name))
        assertEquals("浮动盈亏 ${s(amt)}　(${s(pct)}%)", held.text(R.id.hc_pnl))
        assertEquals("30%", held.text(R.id.hc_pos_pct))
        // The diagnosis shows a score, a grade from A to D, then signed 5-day and 20-day returns
        // separated by a full-width space.
        assertTrue(held.text(R.id.hc_diag), Regex("健康诊断 \\d+分\\([ABCD]级\\).*5日[+-][\\d.]+%　20日[+-][\\d.]+%").matches(held.text(R.id.hc_diag)))
        assertTrue(held.text(R.id.hc_grade_chip) in listOf("A", "B", "C", "D"))
        // The row with zero cost has no profit figure and shows dashes in both places.
        assertEquals("浮动盈亏 --　(--)", box.getChildAt(1).text(R.id.hc_pnl))

        held.performClick()
        val next = shadowOf(act).nextStartedActivity
        assertEquals(StockDetailActivity::class.java.name, next.component?.className)
        // The detail screen gets the stock code under the extra key code.
        assertEquals("600519", next.getStringExtra("code"))
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
