/*
 * Checks the main screen's bottom navigation and session handling while logged in. Each tab must
 * leave exactly one visible fragment, of its own class. Logging out from the profile page must
 * clear the token, stop SignalMonitorService and hand off to login. After recreation the fragment
 * manager must hold only the pages created before, with the selected tab and visible page
 * restored, and going back to home must not add another fragment.
 */
package com.fendavel.xingyu.ui

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.network.TokenStore
import com.fendavel.xingyu.service.SignalMonitorService
import com.fendavel.xingyu.ui.fragment.HomeFragment
import com.fendavel.xingyu.ui.fragment.ProfileFragment
import com.fendavel.xingyu.ui.fragment.ReviewFragment
import com.fendavel.xingyu.ui.fragment.SignalFragment
import com.fendavel.xingyu.ui.fragment.WatchFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun open(): MainActivity {
        TestEnv.login(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Clicks the item view inside the navigation bar, then drains the main looper so the fragment
     * transaction has run before anything is checked.
     */
    private fun tab(main: MainActivity, id: Int) =
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).findViewById<View>(id).performClick()
            .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test fun eachBottomBarItemShowsItsFragment() {
        val main = open()
        // Home comes last, so the loop also checks switching back to the page the screen starts
        // on.
        for ((id, cls) in listOf(R.id.nav_signal to SignalFragment::class, R.id.nav_watch to WatchFragment::class,
                R.id.nav_review to ReviewFragment::class, R.id.nav_profile to ProfileFragment::class,
                R.id.nav_home to HomeFragment::class)) {
            tab(main, id)
            // single fails if no fragment or more than one fragment is visible, so pages that were
            // left must stay hidden.
            assertEquals(cls, main.supportFragmentManager.fragments.single { it.isVisible }::class)
        }
    }

    @Test fun logoutEndsSessionStopsMonitorAndShowsLogin() {
        val main = open()
        tab(main, R.id.nav_profile)
        main.findViewById<View>(R.id.profile_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(TokenStore.token(app))
        assertEquals(SignalMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test fun recreationKeepsTheRestoredPagesWithoutAddingOthers() {
        TestEnv.login(app)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        tab(ctl.get(), R.id.nav_signal)
        // Recreation rebuilds the activity from saved state, so main below is the new instance
        // from the controller.
        ctl.recreate()
        val main = ctl.get()
        fun pages() = main.supportFragmentManager.fragments.map { it::class }
        // Only home, made at start, and signal, opened before, are restored, in that order, with
        // no second home added.
        assertEquals(listOf(HomeFragment::class, SignalFragment::class), pages())
        assertEquals(SignalFragment::class, main.supportFragmentManager.fragments.single { it.isVisible }::class)
        assertEquals(R.id.nav_signal, main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        tab(main, R.id.nav_home)
        // Home is reused rather than added again.
        assertEquals(listOf(HomeFragment::class, SignalFragment::class), pages())
        assertEquals(HomeFragment::class, main.supportFragmentManager.fragments.single { it.isVisible }::class)
    }
}
