/*
 * Tests the review tab of MainActivity with two watchlisted stocks. It checks the greeting, one
 * plan per stock with both hit-rate lines and the link to LedgerActivity, an error state that
 * clears on refresh, and reading the page aloud through SpeakHelper. Each test waits for the
 * greeting before it asserts anything.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.stub.REVIEW_ERROR
import com.fendavel.xingyu.stub.Background
import com.fendavel.xingyu.stub.WatchRow
import com.fendavel.xingyu.ui.LedgerActivity
import com.fendavel.xingyu.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReviewFragmentTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The greeting uses the last four digits of the test phone.
     */
    private val greeting = "你好，尾号${TestEnv.PHONE.takeLast(4)}的朋友"

    @Before fun fresh() {
        TestEnv.login(ctx)
        // Both stocks must appear by name on the page and in the spoken text.
        backend.user(TestEnv.PHONE).watchlist.addAll(listOf(
            WatchRow("600519", "贵州茅台", 1500.0, 20.0, "2026-01-05T10:00"), WatchRow("000001", "平安银行", 0.0, 0.0, "2026-01-06T10:00")))
    }

    /** MainActivity with the review tab picked in the bottom bar. */
    private fun host(): AppCompatActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        it.findViewById<BottomNavigationView>(R.id.bottom_nav).findViewById<View>(R.id.nav_review).performClick()
    }

    /**
     * A TextView, Buttons included, counts as a leaf; other views add nothing, and groups are
     * walked in child order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun view(a: AppCompatActivity, text: String): View {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Searches only under review_container and fails the test when no TextView has exactly
        // that text.
        return find(a.findViewById(R.id.review_container))!!
    }

    @Test fun rendersGreetingOnePlanPerStockBothHitRatesAndOpensLedger() {
        val a = host()
        TestEnv.waitFor { greeting in texts(a.findViewById(R.id.review_container)) }
        val t = texts(a.findViewById(R.id.review_container))
        // One 📈 涨了： heading per stock, so two.
        assertEquals(2, t.count { it == "📈 涨了：" })
        assertTrue("贵州茅台" in t && "平安银行" in t)
        // Both the five-day and the thirty-day hit-rate lines show.
        assertTrue(t.any { it.startsWith("近五天") } && t.any { it.startsWith("近三十天") })
        view(a, "看看真实账本  ›").performClick()
        assertEquals(LedgerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun errorShowsErrorStateAndRefreshRetries() {
        // REVIEW_ERROR in the user's extra map makes the review come back as an error with this
        // message.
        backend.user(TestEnv.PHONE).extra[REVIEW_ERROR] = "服务维护中"
        val a = host()
        TestEnv.waitFor { texts(a.findViewById(R.id.review_container)).any { it.startsWith("暂时没写出来：服务维护中") } }
        backend.user(TestEnv.PHONE).extra.remove(REVIEW_ERROR)
        // With the error removed, refresh must load the page again.
        a.findViewById<View>(R.id.review_refresh).performClick()
        TestEnv.waitFor { greeting in texts(a.findViewById(R.id.review_container)) }
    }

    @Test fun readAloudHandsThePageTextToSpeakHelper() {
        // SpeakHelper's server voice posts the text to /api/tts, which keeps what it was asked to speak
        val a = host()
        TestEnv.waitFor { greeting in texts(a.findViewById(R.id.review_container)) }
        // Texts spoken before the tap are skipped, so only what the button caused is checked.
        val before = Background.spoken.size
        view(a, "🔊 小星星读今天的盘给你听").performClick()
        // the home tab may speak too: one of the texts must be the review page's
        TestEnv.waitFor { Background.spoken.drop(before).any { it.startsWith(greeting) && "贵州茅台" in it && "平安银行" in it } }
    }
}
