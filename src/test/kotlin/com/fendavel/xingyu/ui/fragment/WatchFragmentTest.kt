/*
 * Robolectric tests of the watch tab in MainActivity. Each test logs in through TestEnv, puts rows
 * on the backend watchlist for PHONE, builds MainActivity and switches the bottom bar to the watch
 * tab. It then works the screen through clicks, long-press popup menus, dialogs and
 * SearchActivity, and checks both what the views show and what the backend recorded. Views are
 * found by walking the whole view tree, and asynchronous answers are awaited with TestEnv.waitFor.
 * Expected numbers are worked out from Market, so they match whatever data the backend serves.
 * open() or openAlertPage() must run first, because every helper reads host.
 */
package com.fendavel.xingyu.ui.fragment

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fendavel.xingyu.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import androidx.recyclerview.widget.RecyclerView
import com.android.internal.view.menu.MenuBuilder
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.PHONE
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.TestEnv.waitFor
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.stub.Background
import com.fendavel.xingyu.stub.Market
import com.fendavel.xingyu.stub.WatchRow
import com.fendavel.xingyu.stub.finQuarters
import com.fendavel.xingyu.ui.SearchActivity
import com.fendavel.xingyu.ui.charts.FinTrendView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WatchFragmentTest {
    /**
     * The application context, used to log in and for direct ApiService calls that add alerts or
     * fetch expected data outside the UI.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Set only by open(). Reading it earlier throws UninitializedPropertyAccessException, so every
     * helper below needs open() to have run.
     */
    private lateinit var host: ActivityController<MainActivity>
    private lateinit var page: View

    /** Logs in with [codes] on the watchlist and opens the watch page. */
    private fun open(vararg codes: String) {
        // Login happens before the activity is built, so MainActivity starts with a session
        // already in place.
        TestEnv.login(ctx)
        // Rows are written straight into the backend store with 0.0 for the two numeric fields and
        // an empty string for the last one. Market.name gives the code itself back for a code it
        // doesn't know.
        codes.forEach { backend.user(PHONE).watchlist.add(WatchRow(it, Market.name(it), 0.0, 0.0, "")) }
        // setup() drives the activity through create, start and resume.
        host = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Setting selectedItemId goes through the navigation listener, as a tap would, and that is
        // what brings up the watch page.
        host.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_watch
        page = host.get().findViewById(R.id.watch_board_head)
        // "--" is what a price cell shows before its quote arrives. With no codes, isEmpty()
        // short-circuits before codes[0], so only a row count of 0 is awaited.
        waitFor { rows().size == codes.size && (codes.isEmpty() || price(codes[0]) != "--") }
    }

    /**
     * Walks the tree depth-first, parent before children; a plain View gives only itself. For
     * example, a group holding two TextViews gives [group, text1, text2].
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    /**
     * measure(0, 0) passes UNSPECIFIED specs, and layout gives a 1080×6000 area so there is room
     * for every row to be bound as a child. Both run on each call, so data that arrived since the
     * last call shows up.
     */
    private fun rv() = host.get().findViewById<RecyclerView>(R.id.watch_list).apply { measure(0, 0); layout(0, 0, 1080, 6000) }
    private fun rows() = all(rv()).filter { it.id == R.id.quote_row }
    /**
     * Throws NoSuchElementException if no row with that code exists yet.
     */
    private fun row(code: String) = rows().first { it.findViewById<TextView>(R.id.quote_code).text == code }
    private fun price(code: String) = row(code).findViewById<TextView>(R.id.quote_price).text.toString()
    private fun text(id: Int) = host.get().findViewById<TextView>(id).text.toString()
    /**
     * Throws if there is no dialog or the latest one is not an androidx AlertDialog. dialogViews()
     * casts safely instead, giving an empty list, so it can be polled inside waitFor.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogViews() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.window?.decorView?.let(::all) ?: emptyList()
    /** Types [q] into the search page and waits out its 300 ms debounce and the answer. */
    private fun search(s: Activity, q: String, action: String) {
        // The first EditText on the search page is taken to be the query box.
        all(s.window.decorView).filterIsInstance<EditText>().first().setText(q)
        // Moves the main looper's clock forward 300 ms so the debounced search fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Waits for a TextView labelled with the action, then clicks that label's parent view
        // rather than the label.
        waitFor { all(s.window.decorView).any { (it as? TextView)?.text == action } }
        (all(s.window.decorView).first { (it as? TextView)?.text == action }.parent as View).performClick()
    }
    /**
     * A long press opens the row's popup menu. The item is found by title and run as if tapped;
     * first() throws if no title matches.
     */
    private fun menu(code: String, item: String) {
        row(code).performLongClick()
        // The cast to MenuBuilder gives access to performItemAction.
        val m = ShadowPopupMenu.getLatestPopupMenu().menu as MenuBuilder
        m.performItemAction((0 until m.size()).map { m.getItem(it) }.first { it.title == item }, 0)
    }

    /** Opens the alert page (提醒中心 → 按股票管理) with one alert set on 600519. */
    private fun openAlertPage() {
        // A watch row is needed for the page to load. The alert is made on 600519, which is not on
        // the watchlist, with the "below" direction and a target of 1400.
        open("000001")
        ApiService.createPriceAlert(ctx, "600519", "贵州茅台", 1400.0, "below", "")
        // The bell button opens the alert centre dialog. Once its entry rows exist, the neutral
        // button leads on to the per-stock alert page.
        host.get().findViewById<View>(R.id.watch_alert_btn).performClick()
        waitFor { dialogViews().any { it.id == R.id.entry_remove } }
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
    }

    @Test fun boardListsWatchlistWithPriceChangeAndHeader() {
        open("600519", "000001")
        val q = Market.quote("600519")
        // The expected text comes from the same quote the backend serves, formatted to two
        // decimals.
        assertEquals("%.2f".format(q.price), price("600519"))
        // Signed with two decimals, for example 1.5 gives "+1.50%".
        assertEquals("%+.2f%%".format(q.changePct), row("600519").findViewById<TextView>(R.id.quote_chg).text.toString())
        assertEquals("2 只", text(R.id.watch_head_num))
        val ch = listOf("600519", "000001").map { Market.quote(it).changePct }
        // A change of exactly 0 counts as neither up nor down, matching ch.count with > 0 and < 0.
        assertTrue(text(R.id.watch_head_sub).startsWith("上涨 ${ch.count { it > 0 }} · 下跌 ${ch.count { it < 0 }}"))
        assertEquals(View.GONE, host.get().findViewById<View>(R.id.watch_empty).visibility)
        row("000001").performClick()
        // The row click only records a started activity under Robolectric; the test reads its
        // "code" extra.
        assertEquals("000001", shadowOf(host.get()).nextStartedActivity.getStringExtra("code"))
    }

    @Test fun emptyWatchlistShowsEmptyText() {
        open()
        // open() with no codes waits only for zero rows, so the empty text is awaited separately.
        waitFor { host.get().findViewById<View>(R.id.watch_empty).visibility == View.VISIBLE }
    }

    @Test fun searchAddsAStockThatThenAppears() {
        open("000001")
        host.get().findViewById<View>(R.id.watch_add_btn).performClick()
        // The add button only records the SearchActivity intent, so the test builds that activity
        // itself from the recorded intent.
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(host.get()).nextStartedActivity).setup().get()
        // "茅台" matches 600519 by name through Market.search.
        search(search, "茅台", "＋ 自选")
        waitFor { ShadowToast.getTextOfLatestToast() == "已加入自选：贵州茅台" }
        // Pausing and resuming the host is what makes the watch page load again, so the new stock
        // shows.
        host.pause().resume()
        waitFor { rows().size == 2 && price("600519") != "--" }
    }

    @Test fun deleteRemovesTheStock() {
        open("600519", "000001")
        menu("600519", "删除自选")
        waitFor { rows().size == 1 }
        // The backend now holds only 000001, proving the delete reached the server and not just
        // the list.
        assertEquals(listOf("000001"), backend.user(PHONE).watchlist.map { it.code })
    }

    @Test fun editCostSendsCostAndPositionAndReloads() {
        open("000001")
        // Board fetches are counted beforehand, so a higher count later proves a reload happened
        // after the save.
        val boards = backend.log.count { it == "GET /api/watchlist/board" }
        menu("000001", "改成本/仓位")
        // The destructuring takes the first EditText as cost and the second as position %, and
        // throws if the dialog has fewer than two.
        val (cost, pct) = dialogViews().filterIsInstance<EditText>()
        cost.setText("12.5"); pct.setText("30")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { backend.log.count { it == "GET /api/watchlist/board" } > boards }
        val w = backend.user(PHONE).watchlist.single()
        // A delta of 0.0 demands the exact values typed, 12.5 and 30.
        assertEquals(12.5, w.costPrice, 0.0)
        assertEquals(30.0, w.positionPct, 0.0)
        assertEquals("已更新", ShadowToast.getTextOfLatestToast())
    }

    @Test fun bellCreatesAnAlertAndTheRowShowsItsMark() {
        open("600519")
        // Alpha 0.26 marks a bell with no alert on that stock; the test waits below for 1f once
        // one exists.
        assertEquals(0.26f, row("600519").findViewById<View>(R.id.quote_bell).alpha)
        row("600519").findViewById<View>(R.id.quote_bell).performClick()
        waitFor { dialogViews().any { (it as? TextView)?.text == "＋ 新增到价提醒" } }
        dialogViews().first { (it as? TextView)?.text == "＋ 新增到价提醒" }.performClick()
        // single() requires the new-alert form to have exactly one EditText, the target price.
        dialogViews().filterIsInstance<EditText>().single().setText("1400")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { row("600519").findViewById<View>(R.id.quote_bell).alpha == 1f }
        val a = backend.user(PHONE).alerts.single()
        assertEquals("600519" to 1400.0, a.getString("stock_code") to a.getDouble("target_price"))
    }

    @Test fun alertCentreCancelsTwoAlertsAtOnce() {
        open("600519")
        // Three "above" alerts are made directly through ApiService, not through the dialog.
        listOf(1400.0, 1500.0, 1600.0).forEach { ApiService.createPriceAlert(ctx, "600519", "贵州茅台", it, "above", "") }
        host.get().findViewById<View>(R.id.watch_alert_btn).performClick()
        waitFor { dialogViews().count { it.id == R.id.entry_remove } == 3 }
        // Clicking the first two remove buttons only marks them. The positive button then cancels
        // both in one step.
        dialogViews().filter { it.id == R.id.entry_remove }.take(2).forEach { it.performClick() }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "已取消 2 条提醒" }
        // Only 1600 remains, so the first two rows listed had to be the 1400 and 1500 alerts.
        assertEquals(listOf(1600.0), backend.user(PHONE).alerts.map { it.getDouble("target_price") })
    }

    @Test fun alertPagePicksAStockThroughSearchAndShowsItsAlerts() {
        openAlertPage()
        waitFor { host.get().findViewById<View>(R.id.alert_add_stock) != null }
        host.get().findViewById<View>(R.id.alert_add_stock).performClick()
        // The pick is started for a result, and select_mode tells SearchActivity to return a
        // choice instead of adding a stock.
        val pick = shadowOf(host.get()).nextStartedActivityForResult.intent
        assertTrue(pick.getBooleanExtra("select_mode", false))
        val search = Robolectric.buildActivity(SearchActivity::class.java, pick).setup().get()
        search(search, "600519", "选择")
        // 2001 is the result code the host's handler is expected to accept.
        assertEquals(2001, shadowOf(search).resultCode)
        // Robolectric does not deliver results by itself, so the test hands SearchActivity's
        // result back to the host.
        shadowOf(host.get()).receiveResult(pick, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        // "跌破" is how the page labels the alert made with "below" in openAlertPage, shown with its
        // 1400 target.
        waitFor { dialogViews().any { (it as? TextView)?.text.toString().startsWith("跌破  ·  目标价 1400") } }
    }

    @Test fun leavingTheAlertPageWhileItsDialogReloadsDoesNotCrash() {
        openAlertPage()
        // Waits until the stock list holds exactly one child, the 600519 stock carrying the alert.
        waitFor { host.get().findViewById<RecyclerView>(R.id.alert_stock_list)?.apply { measure(0, 0); layout(0, 0, 1080, 2000) }?.childCount == 1 }
        host.get().findViewById<RecyclerView>(R.id.alert_stock_list).getChildAt(0).performClick()
        waitFor { dialogViews().any { (it as? TextView)?.text == "＋ 新增到价提醒" } }
        // closing the dialog reloads its rows; back leaves the page before that answer arrives
        val fetches = backend.log.count { it == "GET /api/price-alerts" }
        // Crash reports are counted before leaving, so any crash from the late answer would raise
        // the count.
        val crashes = Background.crashReports.size
        dialog().dismiss()
        host.get().onBackPressedDispatcher.onBackPressed()
        // The back press removes AlertFragment at once, before the reload answer comes back.
        assertTrue(host.get().supportFragmentManager.fragments.none { it is AlertFragment })
        // Waits until the reload has reached the backend, so its answer is on the way to a
        // fragment that is gone.
        waitFor { backend.log.count { it == "GET /api/price-alerts" } > fetches }
        // About 500 ms of idling in 20 ms steps gives the late answer time to reach the main
        // thread and run its callback.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(crashes, Background.crashReports.size)
    }

    @Test fun techDialogShowsChartsAiBlocksAndAnnouncements() {
        open("600519")
        menu("600519", "看技术位置")
        val d = dialog().window!!.decorView
        waitFor { d.findViewById<View>(R.id.d_chart_box).visibility == View.VISIBLE &&
            d.findViewById<LinearLayout>(R.id.d_ai_block_list).childCount > 0 && d.findViewById<LinearLayout>(R.id.d_ann_list).childCount > 0 }
        assertEquals("%.2f".format(Market.quote("600519").price), d.findViewById<TextView>(R.id.d_price).text.toString())
        // Reads a private field of FinTrendView by reflection, to compare the chart's data with
        // finQuarters.
        fun data(id: Int, field: String) = FinTrendView::class.java.getDeclaredField(field).apply { isAccessible = true }.get(d.findViewById(id))
        val qs = finQuarters("600519")
        // d_chart1 and d_chart2 show the quarters' rev and np values as bars, and d_chart3 shows
        // nm as its line.
        assertEquals(qs.map { it.rev }, data(R.id.d_chart1, "bars"))
        assertEquals(qs.map { it.np }, data(R.id.d_chart2, "bars"))
        assertEquals(qs.map { it.nm }, data(R.id.d_chart3, "line"))
        val blocks = ApiService.fetchFinAi(ctx, "600519").first
        // Each AI block adds two children to the list, for example 3 blocks give 6 children.
        assertEquals(blocks.size * 2, d.findViewById<LinearLayout>(R.id.d_ai_block_list).childCount)
        val anns = ApiService.fetchAnns(ctx, "600519").first
        assertTrue(d.findViewById<TextView>(R.id.d_ann_count).text.startsWith("共 ${anns.size} 条"))
        // The first announcement's title must appear somewhere in the dialog's view tree.
        assertTrue(all(d).any { (it as? TextView)?.text == anns[0].title })
    }
}
