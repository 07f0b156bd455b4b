/*
 * Checks the profile tab of MainActivity: the account and tier card for a free user, gated rows
 * that open only for a signed user, the battery row's whitelist request, and tier-card binding
 * from a context that is not an Activity. It also checks that a membership answer arriving after
 * the host is destroyed does not crash. The companion's helpers open the tab, drain the
 * started-activity record and read view text, and XyBindActivityTest uses them as well.
 */
package com.fendavel.xingyu.ui.fragment

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doOnTextChanged
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.access.AccessGate
import com.fendavel.xingyu.access.Tier
import com.fendavel.xingyu.ui.MainActivity
import com.fendavel.xingyu.ui.PortfolioBoardActivity
import com.fendavel.xingyu.ui.TierViews
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {

    @Before fun fresh() {
        TestEnv.login(RuntimeEnvironment.getApplication())
        // AccessGate keeps its answer between calls, so each test starts it afresh; the same call
        // follows setSigned below.
        AccessGate.invalidate()
    }

    @Test fun showsAccountTierAndLockedWealthRow() {
        val v = profile().second
        assertEquals("账号 ${TestEnv.PHONE}", v.text(R.id.profile_phone))
        assertEquals("v1.0", v.text(R.id.profile_version_short))
        // The tier card's views hang as a TierViews.Holder tag on the container's second child.
        val tier = v.findViewById<LinearLayout>(R.id.profile_container).getChildAt(1).tag as TierViews.Holder
        TestEnv.waitFor { tier.badge.text == "免费" }
        assertEquals(View.VISIBLE, tier.cta.visibility)
        val row = v.findViewById<View>(R.id.profile_wealth_row)
        // Waits for the wealth row to dim to alpha 0.92, after which its state text must be the
        // locked string.
        TestEnv.waitFor { row.alpha == 0.92f }
        assertEquals(v.context.getString(R.string.gate_wealth_locked), v.text(R.id.profile_wealth_state))
    }

    @Test fun membershipAnswerAfterLeavingDoesNotCrash() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup()
        host.get().findViewById<BottomNavigationView>(R.id.bottom_nav).findViewById<View>(R.id.nav_profile).performClick()
        // the answer is posted to the main thread, which runs it only after the user has left the app
        val end = System.currentTimeMillis() + 8000
        // A real-time wait, up to 8 s, for the membership request to reach the backend log.
        while (backend.log.none { it == "GET /api/membership/info" } && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(300)
        // Destroys the host while the answer may still be queued; the test passes if idling the
        // main looper afterwards throws nothing.
        host.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun portfolioBoardOpensOnlyForASignedUser() {
        val (main, v) = profile()
        val signTitle = main.getString(R.string.gate_sign_title)
        fun signShown() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == signTitle
        v.findViewById<View>(R.id.profile_portfolio).performClick()
        TestEnv.waitFor { signShown() }
        // The sign dialog shows instead, and no portfolio board starts.
        assertFalse(started(main).any { it.component?.className == PortfolioBoardActivity::class.java.name })

        ShadowDialog.getLatestDialog().dismiss()
        backend.setSigned(TestEnv.PHONE, true)
        AccessGate.invalidate()
        v.findViewById<View>(R.id.profile_portfolio).performClick()
        val opened = ArrayList<Intent>()
        // started() empties the record on each call, so intents are gathered across the whole
        // wait.
        TestEnv.waitFor { opened.addAll(started(main)); opened.any { it.component?.className == PortfolioBoardActivity::class.java.name } }
        // A signed user gets no sign dialog.
        assertFalse(signShown())
    }

    @Test fun batteryRowAsksForTheWhitelistOnlyWhenNotExempt() {
        val (main, v) = profile()
        fun asked() = started(main).any {
            it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS && it.dataString == "package:${main.packageName}"
        }
        v.findViewById<View>(R.id.profile_battery).performClick()
        // Not exempt yet, so the row asks for ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS for this
        // package.
        assertTrue(asked())

        shadowOf(main.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(main.packageName, true)
        v.findViewById<View>(R.id.profile_battery).performClick()
        // The earlier intent was drained by asked(), so this sees only the second click, which
        // must ask for nothing.
        assertFalse(asked())
    }

    @Test fun tierCardOnANonActivityContextIsReboundOnTheMainThread() {
        backend.setSigned(TestEnv.PHONE, true)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A ContextWrapper, so the card is bound from a context that is not an Activity.
        val card = TierViews.makeAndBind(ContextWrapper(host))
        // A thread-safe list, since the badge listener could fire on any thread.
        val threads = java.util.concurrent.CopyOnWriteArrayList<Thread>()
        card.badge.doOnTextChanged { _, _, _, _ -> threads.add(Thread.currentThread()) }
        host.setContentView(card.root)
        TestEnv.waitFor { card.badge.text.toString() == Tier.SIGNED.short }
        // Every badge change ran on the main thread.
        assertEquals(listOf(Looper.getMainLooper().thread), threads)
    }

    companion object {
        /** MainActivity on its profile tab, and the tab's view. */
        fun profile(): Pair<MainActivity, View> {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.findViewById<BottomNavigationView>(R.id.bottom_nav).findViewById<View>(R.id.nav_profile).performClick()
            // Runs the tab switch's queued work so the fragment's view exists.
            shadowOf(Looper.getMainLooper()).idle()
            // single fails unless exactly one ProfileFragment is attached.
            return main to main.supportFragmentManager.fragments.single { it is ProfileFragment }.requireView()
        }

        /** Every activity started so far (taken off the record). */
        fun started(main: MainActivity) = generateSequence { shadowOf(main).nextStartedActivity }.toList()

        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    }
}
