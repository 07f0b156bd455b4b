/*
 * Exercises the home tab of MainActivity against the stub backend: the market strategy card and
 * its score bands, the daily note and watchlist numbers before and after a pull to refresh, the
 * greeting bubble's place, the newcomer guide, and each entry card's launch. Each test opens a
 * fresh MainActivity through open(). setUp logs in, mutes speech and marks the guide done, so only
 * the guide tests that clear the "home_pair" preferences see the guide.
 */
package com.fendavel.xingyu.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.stub.Market
import com.fendavel.xingyu.stub.WatchRow
import com.fendavel.xingyu.stub.setStrategyScore
import com.fendavel.xingyu.ui.GridCondActivity
import com.fendavel.xingyu.ui.HealthCheckActivity
import com.fendavel.xingyu.ui.MainActivity
import com.fendavel.xingyu.ui.MarketStrategyActivity
import com.fendavel.xingyu.ui.PivotCondActivity
import com.fendavel.xingyu.ui.PortfolioBoardActivity
import com.fendavel.xingyu.ui.ScreenerActivity
import com.fendavel.xingyu.ui.SearchActivity
import com.fendavel.xingyu.ui.T0RecordActivity
import com.fendavel.xingyu.ui.WebReportActivity
import com.fendavel.xingyu.ui.XyBindActivity
import com.fendavel.xingyu.ui.charts.ChanlunView
import com.fendavel.xingyu.ui.pair.HomeNewcomerGuide
import com.fendavel.xingyu.ui.pair.HomePair
import com.fendavel.xingyu.util.SpeakHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        TestEnv.login(app)
        // SpeakHelper.muted is global, so tearDown sets it back for later tests.
        SpeakHelper.muted = true
        // Keeps the guide overlay away in tests that do not clear its preferences.
        HomePair.markGuideDone(app)
    }

    @After fun tearDown() { SpeakHelper.muted = false }

    private fun open(): Pair<AppCompatActivity, View> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The home view is the view of the first HomeFragment that the activity's fragment manager
        // holds.
        return a to a.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()
    }

    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private fun View.find(pred: (TextView) -> Boolean): TextView? = tree().filterIsInstance<TextView>().firstOrNull(pred)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun strategyCardShowsPositionGradeDescriptionColouredByScore() {
        // Each score with the colour its position text should take: 80 up, 50 gold, 20 down.
        for ((score, color) in listOf(80.0 to R.color.color_up, 50.0 to R.color.dc_gold, 20.0 to R.color.color_down)) {
            TestEnv.backend.setStrategyScore(TestEnv.PHONE, score)
            val (a, v) = open()
            val card = v.findViewById<ViewGroup>(R.id.home_dynamic_slot).getChildAt(0)
            TestEnv.waitFor { card.find { it.text.startsWith("建议仓位") } != null }
            val pos = card.find { it.text.startsWith("建议仓位") }!!
            // Position in tenths of the score: 80 gives 8 成, 50 gives 5 and 20 gives 2.
            assertEquals("建议仓位 ${(score / 10).toInt()} 成", pos.text.toString())
            assertEquals(a.getColor(color), pos.currentTextColor)
            // Grade bands: 70 and over is 偏强, 45 up to 70 is 震荡, below 45 is 偏弱, so 80, 50 and 20
            // give one of each.
            assertNotNull(card.find { it.text.toString() == "${if (score >= 70) "偏强" else if (score >= 45) "震荡" else "偏弱"} · 综合 ${score.toInt()} 分" })
            assertTrue(card.find { it.text.contains("站上20日均线") }!!.visibility == View.VISIBLE)
            // Only the 80 run goes on to check the card's links.
            if (score < 70) continue
            card.performClick()
            val ms = shadowOf(a).nextStartedActivity
            assertEquals(MarketStrategyActivity::class.java.name, ms.component?.className)
            val page = Robolectric.buildActivity(MarketStrategyActivity::class.java, ms).setup().get()
            // The strategy page opened from the card shows the same 8 成 for a score of 80.
            TestEnv.waitFor { page.window.decorView.find { it.text == "建议仓位 8 成" } != null }
            card.find { it.text.startsWith("每日参考报告") }!!.performClick()
            val web = shadowOf(a).nextStartedActivity
            val report = Robolectric.buildActivity(WebReportActivity::class.java, web).setup().get()
            val wv = (report.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as WebView
            // The WebView is the content view's first child, and its last loaded URL is checked.
            assertEquals("https://report-host.example/report/daily_reference.html", shadowOf(wv).lastLoadedUrl)
        }
    }

    @Test fun dailyNoteOverviewMomentumAndRescueGapShowStandInValues() {
        val (_, v) = open()
        // The expected note date is the last bar's date for 600519.
        val date = Market.bars("600519", 1).last().date
        // With an empty watchlist the health line reads 暂无自选股.
        TestEnv.waitFor { v.text(R.id.daily_note_date) == date && v.text(R.id.home_health) == "暂无自选股" }
        assertEquals("$date 收盘点评", v.text(R.id.daily_note_title))
        assertTrue(v.text(R.id.daily_note_excerpt).startsWith("今日样本 10 只"))
        assertEquals("自选 0 只", v.text(R.id.home_watch_count))

        // Rows are added in the backend only, so the page shows them only after a refresh.
        TestEnv.backend.user(TestEnv.PHONE).watchlist.apply {
            add(WatchRow("600519", "贵州茅台", Market.quote("600519").price * 1.25, 30.0, ""))
            add(WatchRow("000001", "平安银行", 0.0, 20.0, ""))
        }
        // pull to refresh
        val swipe = v.findViewById<SwipeRefreshLayout>(R.id.home_swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The health line switches to a signal count once the refreshed watchlist is read.
        TestEnv.waitFor { v.text(R.id.home_health).startsWith("信号") }
        assertEquals("自选 2 只", v.text(R.id.home_watch_count))
        // The expected 50% matches the two rows' fourth values, 30.0 and 20.0, added up.
        assertEquals("仓位 50%", v.text(R.id.home_pos_pct))
        val sigs = listOf("600519", "000001").sumOf { Market.recentSignals(it, 30).size }
        // The count is the sum of both stocks' recent signals.
        assertEquals("信号 $sigs 条", v.text(R.id.home_health))
        // Waits for the rescue card to show and for its fact_num view to be in the tree.
        TestEnv.waitFor { v.findViewById<View>(R.id.home_rescue_card).visibility == View.VISIBLE && v.findViewById<View>(R.id.fact_num) != null }
        // The first row's third value is 1.25 times the current quote, which gives the 25.00% gap.
        assertEquals("25.00%", v.text(R.id.gap_num))
        val avg = listOf("600519", "000001").map { Market.quote(it).changePct }.average()
        // The average change of the two quotes, with sign and two decimals; for example 1.234
        // gives +1.23%.
        assertEquals("%+.2f%%".format(avg), v.text(R.id.fact_num))
    }

    @Test fun failedSpeechPutsGreetingBubbleAtIndex1() {
        val (_, v) = open()
        val container = v.findViewById<LinearLayout>(R.id.home_container)
        // Waits until a view tagged home_sales_bubble is in the container.
        TestEnv.waitFor { container.findViewWithTag<View>("home_sales_bubble") != null }
        // With speech muted in setUp, the bubble must be the container's second child.
        assertEquals("home_sales_bubble", container.getChildAt(1).tag)
    }

    @Test fun newcomerGuideShowsOnceUntilDone() {
        // Clearing "home_pair" undoes setUp's markGuideDone, so the guide shows.
        app.getSharedPreferences("home_pair", 0).edit().clear().commit()
        val (_, v) = open()
        val skip = v.find { it.text == "跳过" }
        assertNotNull(skip)
        skip!!.performClick()
        assertTrue(HomePair.isGuideDone(app))
        // A second MainActivity finds the guide done and shows no 跳过.
        assertNull(open().second.find { it.text == "跳过" })
    }

    @Test fun eachEntryCardStartsItsScreen() {
        val (a, v) = open()
        val sa = shadowOf(a)
        mapOf(
            R.id.home_health_check_card to HealthCheckActivity::class.java, R.id.home_screener_card to ScreenerActivity::class.java,
            R.id.home_portfolio_card to PortfolioBoardActivity::class.java, R.id.home_grid_card to GridCondActivity::class.java,
            R.id.home_t0_record_card to T0RecordActivity::class.java, R.id.home_search_card to SearchActivity::class.java,
            R.id.home_xingyao_entry to XyBindActivity::class.java, R.id.home_market_entry to MarketStrategyActivity::class.java,
        ).forEach { (id, cls) ->
            v.findViewById<View>(id).performClick()
            // nextStartedActivity pops the record, so each click is checked against its own
            // intent.
            assertEquals(cls.name, sa.nextStartedActivity.component?.className)
        }
        // screens that need a stock pick one in SearchActivity first
        fun pick(card: Int) {
            v.findViewById<View>(card).performClick()
            // Cards that need a stock start SearchActivity for a result, in select mode.
            val req = sa.nextStartedActivityForResult.intent
            assertEquals(SearchActivity::class.java.name, req.component?.className)
            assertTrue(req.getBooleanExtra("select_mode", false))
            // Feeds back the pick, 600519 贵州茅台, as the answer to that request.
            sa.receiveResult(req, 2001, Intent().putExtra("result_code", "600519").putExtra("result_name", "贵州茅台"))
        }
        pick(R.id.home_t0_card)
        val t0 = sa.nextStartedActivity
        assertEquals(PivotCondActivity::class.java.name, t0.component?.className)
        assertEquals("600519", t0.getStringExtra("code"))
        pick(R.id.home_chanlun_card)
        val dialog = ShadowDialog.getLatestDialog()
        // The chanlun card opens a dialog whose view tree holds a ChanlunView, then asks the
        // backend for the chart.
        assertTrue(dialog.isShowing && dialog.window!!.decorView.let { d -> d.tree().any { it is ChanlunView } })
        TestEnv.waitFor { TestEnv.backend.log.contains("GET /api/chanlun-chart") }

        v.findViewById<View>(R.id.home_review_banner).performClick()
        // The review banner switches the bottom bar to the review tab.
        assertEquals(R.id.nav_review, a.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
    }

    @Test fun guideScrollsTheNextTargetIntoViewFromAScrolledPage() {
        app.getSharedPreferences("home_pair", 0).edit().clear().commit()
        val (_, v) = open()
        // The home page's first ScrollView, whose scroll position the guide has to move.
        val sv = v.tree().first { it is ScrollView }
        fun settle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); sv.computeScroll() }   // the frame that runs the smooth scroll
        settle()
        v.find { it.text == "下一步 →" }!!.performClick()
        settle()
        // Window y of the next target and of the scroll viewport; the target's top must land
        // inside the viewport's height.
        val at = IntArray(2).also { v.findViewById<View>(R.id.home_health_check_card).getLocationInWindow(it) }[1]
        val top = IntArray(2).also { sv.getLocationInWindow(it) }[1]
        assertTrue("target at $at, viewport $top..${top + sv.height}", at in top until top + sv.height)
    }

    @Test fun guideOnAHostWithoutScrollViewPutsTheBubbleUnderEachTarget() {
        // A plain Activity with no ScrollView, holding two bare views that carry the ids the guide
        // targets.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = FrameLayout(a)
        val first = View(a).apply { id = R.id.home_portfolio_card }; val second = View(a).apply { id = R.id.home_health_check_card }
        // Both are 40 px tall at top margins 20 and 90, so their bottoms are at 60 and 130.
        host.addView(first, FrameLayout.LayoutParams(200, 40).apply { topMargin = 20 })
        host.addView(second, FrameLayout.LayoutParams(200, 40).apply { topMargin = 90 })
        a.setContentView(host)
        // Runs layout first, so the targets have positions when the guide attaches.
        shadowOf(Looper.getMainLooper()).idle()
        HomeNewcomerGuide(a).attach(host) { }
        // The guide's overlay is the host's third child, after the two targets; its second child
        // is the bubble.
        val bubble = (host.getChildAt(2) as ViewGroup).getChildAt(1)
        // 14 dp in px, rounded half up; at density 1.0 that is 14, which puts the bubble at y 74
        // and then at 144.
        val gap = (14 * a.resources.displayMetrics.density + 0.5f).toInt()
        for (target in listOf(first, second)) {
            // The guide starts on the portfolio card, and 下一步 → moves it to the health-check card.
            if (target == second) host.find { it.text == "下一步 →" }!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // centred across the host, 14 dp under the target
            assertEquals((host.width - bubble.width) / 2 to target.bottom + gap, bubble.x.toInt() to bubble.y.toInt())
        }
    }
}
