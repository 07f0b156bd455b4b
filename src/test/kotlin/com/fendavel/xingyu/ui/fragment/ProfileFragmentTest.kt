package com.fendavel.xingyu.ui.fragment

import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.access.AccessGate
import com.fendavel.xingyu.ui.PortfolioBoardActivity
import com.fendavel.xingyu.ui.TierViews
import org.junit.Assert.assertEquals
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
        AccessGate.invalidate()
    }

    @Test fun showsAccountTierAndLockedWealthRow() {
        val v = profile().second
        assertEquals("账号 ${TestEnv.PHONE}", v.text(R.id.profile_phone))
        assertEquals("v1.0", v.text(R.id.profile_version_short))
        val tier = v.findViewById<LinearLayout>(R.id.profile_container).getChildAt(1).tag as TierViews.Holder
        TestEnv.waitFor { tier.badge.text == "免费" }
        assertEquals(View.VISIBLE, tier.cta.visibility)
        val row = v.findViewById<View>(R.id.profile_wealth_row)
        TestEnv.waitFor { row.alpha == 0.92f }
        assertEquals(v.context.getString(R.string.gate_wealth_locked), v.text(R.id.profile_wealth_state))
    }

    @Test fun portfolioBoardOpensOnlyForASignedUser() {
        val (act, v) = profile()
        v.findViewById<View>(R.id.profile_portfolio).performClick()
        TestEnv.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(null, shadowOf(act).nextStartedActivity)

        backend.setSigned(TestEnv.PHONE, true)
        AccessGate.invalidate()
        ShadowDialog.reset()
        v.findViewById<View>(R.id.profile_portfolio).performClick()
        TestEnv.waitFor { shadowOf(act).peekNextStartedActivity() != null }
        assertEquals(PortfolioBoardActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test fun batteryRowAsksForTheWhitelistOnlyWhenNotExempt() {
        val (act, v) = profile()
        v.findViewById<View>(R.id.profile_battery).performClick()
        val ask = shadowOf(act).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.action)
        assertEquals("package:${act.packageName}", ask.dataString)

        shadowOf(act.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(act.packageName, true)
        v.findViewById<View>(R.id.profile_battery).performClick()
        assertEquals(null, shadowOf(act).nextStartedActivity)
    }

    companion object {
        /** A ProfileFragment in a plain activity (the fragment's own fallbacks when MainActivity is not the host). */
        fun profile(): Pair<AppCompatActivity, View> {
            val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            val f = ProfileFragment()
            act.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
            return act to f.requireView()
        }

        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    }
}
