/*
 * Runs SignalMonitorService under Robolectric against the backend user's watchlist and the stub
 * Market. The first test checks that a holding priced at its cost raises a T0解套 alert once per
 * day. It also checks that a code with recent signals then raises its own alert. The second test
 * pins the default zone to a weekday 09:00. It checks that the pre-market report opens as a page
 * while an activity is in front, and is posted as a notification otherwise.
 */
package com.fendavel.xingyu.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.daily.AppForeground
import com.fendavel.xingyu.daily.StarReportGenerator
import com.fendavel.xingyu.stub.Market
import com.fendavel.xingyu.stub.WatchRow
import com.fendavel.xingyu.ui.AlertFullScreenActivity
import com.fendavel.xingyu.ui.StarDailyReportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SignalMonitorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * There are 1000 candidate codes, 600000 to 600999, which are searched for ones with and
     * without recent signals.
     */
    private val codes = (600000..600999).map { it.toString() }

    /** Runs the looper until an activity of [cls] is started, and returns its intent. */
    private fun started(cls: Class<*>): Intent {
        var found: Intent? = null
        TestEnv.waitFor {
            // Each pass drains every pending start. The first one of cls is kept and the rest are
            // discarded.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }?.let { found = it }
            found != null
        }
        return found!!
    }

    @Test fun holdingBackAtCostAlertsOnceADayAndANewSignalAlerts() {
        TestEnv.login(app)
        val user = backend.user(TestEnv.PHONE)
        // t0 has no recent signals, so any alert for it must come from the holding rule. sig has
        // at least one signal.
        val t0 = codes.first { Market.recentSignals(it, 3).isEmpty() }
        val sig = codes.first { Market.recentSignals(it, 3).isNotEmpty() }
        // The cost is set to the current quote price, which puts the holding exactly at cost.
        user.watchlist.add(WatchRow(t0, "T0票", Market.quote(t0).price, 30.0, ""))

        var svc = Robolectric.buildService(SignalMonitorService::class.java).create()
        val alert = started(AlertFullScreenActivity::class.java)
        assertEquals(t0, alert.getStringExtra(AlertFullScreenActivity.EXTRA_CODE))
        assertEquals("T0解套", alert.getStringExtra(AlertFullScreenActivity.EXTRA_TYPE))
        svc.destroy()

        // a fresh service the same day: the T0 code stays quiet, the new signal code alerts
        user.watchlist.add(WatchRow(sig, "信号票", 0.0, 0.0, ""))
        // The once-a-day memory must survive destroying the service. Otherwise t0 would alert
        // first again and the code check would fail.
        svc = Robolectric.buildService(SignalMonitorService::class.java).create()
        val next = started(AlertFullScreenActivity::class.java)
        assertEquals(sig, next.getStringExtra(AlertFullScreenActivity.EXTRA_CODE))
        // The type must be one of sig's recent signal types rather than a fixed value.
        assertTrue(next.getStringExtra(AlertFullScreenActivity.EXTRA_TYPE) in Market.recentSignals(sig, 3).map { it.type })
        svc.destroy()
    }

    /** A default zone in which now is 09:00 on a weekday: the service reads the wall clock in it. */
    private fun weekdayMorningZone(): TimeZone {
        val now = System.currentTimeMillis()
        // Takes today in UTC, or the next weekday if today is Saturday or Sunday.
        val day = generateSequence(LocalDate.now(ZoneOffset.UTC)) { it.plusDays(1) }
            .first { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY }
        // The offset is the gap from now to 09:00 UTC on that day, so local wall time reads 09:00
        // now. For example, at Monday 03:00 UTC the offset is +6 h, which is 21,600,000 ms. At
        // Saturday 09:00 UTC it is +48 h, which is still well within Int.
        return SimpleTimeZone((day.atTime(9, 0).toEpochSecond(ZoneOffset.UTC) * 1000 - now).toInt(), "XY")
    }

    @Test fun morningReportOpensInFrontElsePostsItsNotification() {
        TestEnv.login(app)
        val saved = TimeZone.getDefault()
        // The zone is set before any service is created and restored in finally, so later tests
        // see the real zone.
        TimeZone.setDefault(weekdayMorningZone())
        try {
            // This resumed activity puts the app in front, so the report opens as a page.
            val front = Robolectric.buildActivity(Activity::class.java).setup()
            var svc = Robolectric.buildService(SignalMonitorService::class.java).create()
            val opened = started(StarDailyReportActivity::class.java)
            assertEquals("小星星·盘前", opened.getStringExtra(StarDailyReportActivity.EXTRA_TITLE))
            assertTrue(opened.getStringExtra(StarDailyReportActivity.EXTRA_REPORT)!!.endsWith(StarReportGenerator.DISCLAIMER))
            // NEW_TASK is required because a service, not an activity, starts the page.
            assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            val page = Robolectric.buildActivity(StarDailyReportActivity::class.java, opened).setup()
            val texts = ArrayList<String>()
            fun walk(v: View) { if (v is TextView) texts += v.text.toString(); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
            walk(page.get().window.decorView)
            // The whole report text must appear verbatim in one TextView of the page.
            assertTrue(opened.getStringExtra(StarDailyReportActivity.EXTRA_REPORT) in texts)
            svc.destroy()

            page.pause().stop(); front.pause().stop()
            // activities left resumed by earlier tests in this JVM still count: send the app to the back
            while (AppForeground.isForeground) AppForeground.onActivityPaused(page.get())
            // Clearing the generator's preferences keeps anything the first service stored from
            // stopping the second one.
            app.getSharedPreferences(StarReportGenerator.PREFS, Context.MODE_PRIVATE).edit().clear().commit()
            svc = Robolectric.buildService(SignalMonitorService::class.java).create()
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            // With the app in the background, the same report must arrive as a notification titled
            // 小星星·盘前.
            TestEnv.waitFor { nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "小星星·盘前" } }
            svc.destroy()
        } finally {
            TimeZone.setDefault(saved)
        }
    }
}
