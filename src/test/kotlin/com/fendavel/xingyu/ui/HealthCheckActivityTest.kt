/*
 * Tests the stock health-check screen while logged in. It covers suggestions from a partial name
 * after the input debounce, and picking one to load its report. It covers the error card for an
 * unknown code, with a retry that sends the check again. It covers the trial-over card once a free
 * user has used FREE_CHECKS_PER_DAY checks. checks counts GET /api/check entries in the backend
 * log to prove that a retry really reached the server.
 */
package com.fendavel.xingyu.ui

import android.os.Looper
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.stub.FREE_CHECKS_PER_DAY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HealthCheckActivityTest {
    @Before fun login() { TestEnv.login(RuntimeEnvironment.getApplication()) }

    private fun open() = Robolectric.buildActivity(HealthCheckActivity::class.java).setup().get()
    private fun checks() = backend.log.count { it == "GET /api/check" }

    @Test fun typingPartOfANameSuggestsAndPickingShowsTheReport() {
        val a = open()
        a.codeInput.setText("茅台")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))   // the 300 ms debounce
        TestEnv.waitFor { a.textView("贵州茅台  600519") != null }
        // Picking the suggestion fills the code input and runs the check.
        a.textView("贵州茅台  600519")!!.performClick()
        TestEnv.waitFor { a.texts().any { it.startsWith("体检分 · ") } }
        assertEquals("600519", a.codeInput.text.toString())
        assertTrue(a.texts().containsAll(listOf("贵州茅台（600519）", "趋势", "回撤", "信号")))
    }

    @Test fun unknownCodeShowsTheErrorCardAndRetryReloads() {
        val a = open()
        a.codeInput.setText("999999"); a.doCheck()
        TestEnv.waitFor { a.textView("未找到该股票：999999") != null }
        val before = checks()
        a.textView("重新加载")!!.performClick()
        // Retry must add exactly one check request and bring the same error card back.
        TestEnv.waitFor { checks() == before + 1 && a.textView("未找到该股票：999999") != null }
    }

    @Test fun aFreeUserPastTheDailyQuotaGetsTheTrialOverCard() {
        val a = open()
        a.codeInput.setText("600519")
        repeat(FREE_CHECKS_PER_DAY) {
            a.doCheck(); TestEnv.waitFor { a.texts().any { t -> t.startsWith("体检分 · ") } }
        }
        // Each free check above had to show a score before the next began; this one, past the
        // quota, gets the card.
        a.doCheck()
        TestEnv.waitFor { a.textView("本功能免费额度暂时用完啦，稍后再试一次") != null }
    }
}
