/*
 * Checks the two refusals of AccessGate.requireAdvisor. A logged-in free user gets a dialog titled
 * gate_sign_title. A guest gets a login prompt whose positive button starts LoginActivity. Neither
 * path calls the granted callback.
 */
package com.fendavel.xingyu.access

import android.app.Application
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.network.TokenStore
import com.fendavel.xingyu.ui.LoginActivity
import com.fendavel.xingyu.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccessGateTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** The advisor-only portfolio board, asked for as ProfileFragment asks (activity context). */
    private fun askBoard(main: MainActivity, granted: () -> Unit): AlertDialog {
        // Keeping the previous dialog lets the wait tell a new dialog from one left by an earlier
        // call. The wait drives the looper while any background work runs.
        val before = ShadowDialog.getLatestDialog()
        AccessGate.requireAdvisor(main, granted)
        TestEnv.waitFor { ShadowDialog.getLatestDialog().let { it != before && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test fun freeUserGetsSignUpgradeGuestGetsLoginPrompt() {
        AccessGate.invalidate()
        // TestEnv.login resets the backend, so this phone starts without a membership.
        TestEnv.login(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var granted = false

        val sign = askBoard(main) { granted = true }
        assertEquals(app.getString(R.string.gate_sign_title), sign.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        sign.dismiss()

        // Clearing the token makes the same activity a guest for the second request.
        TokenStore.clear(app)
        val login = askBoard(main) { granted = true }
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The wait lets the click's activity start show up before the intent is popped and
        // checked.
        TestEnv.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // granted stays false across both dialogs, which shows neither path granted access.
        assertFalse(granted)
    }
}
