/*
 * Covers getting into the app. With no session, the launcher hands off to login and finishes. A
 * correct SMS code stores the token and phone, records acceptance of the agreement, starts
 * SignalMonitorService and opens the main screen. A wrong code shows the server's message and
 * leaves no token, and registering sends the trimmed invite code. Each test first resets the
 * backend and clears TokenStore; submit fills the form in order and waits for the backend to issue
 * a code before typing it.
 */
package com.fendavel.xingyu.ui

import android.app.Application
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.network.TokenStore
import com.fendavel.xingyu.service.SignalMonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val phone = "13900000011"

    @Before fun fresh() { backend.reset(); TokenStore.clear(app) }

    /** Phone → send code → the code typed → submit; returns the screen. */
    private fun submit(code: (String) -> String, invite: String? = null): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.phoneInput.setText(phone)
        a.sendBtn.performClick()
        // The code exists only once the backend has handled the send request, so typing waits for
        // it.
        TestEnv.waitFor { backend.smsCodes[phone] != null }
        // The mode switch turns the form to registration, where the invite field is used.
        if (invite != null) { a.modeSwitch.performClick(); a.inviteInput.setText(invite) }
        // code maps the issued code to what gets typed, so a test can pass it through as is or
        // replace it.
        a.codeInput.setText(code(backend.smsCodes.getValue(phone)))
        a.agreeBox.isChecked = true
        a.submitBtn.performClick()
        return a
    }

    @Test fun launcherWithoutSessionShowsLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test fun smsCodeLoginReachesMainWithSessionKept() {
        val a = submit({ it })
        TestEnv.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        // The stored token must be one that the backend issued for this phone.
        assertEquals(phone, backend.tokens[TokenStore.token(app)])
        assertEquals(phone, TokenStore.phone(app))
        assertTrue(TokenStore.agreedAt(app) != null && "POST /api/agreement/accept" in backend.log)
        assertEquals(SignalMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun wrongCodeShowsServerErrorAndStays() {
        val a = submit({ "000000" })
        TestEnv.waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误或已过期" }
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(a.isFinishing)
        assertNull(TokenStore.token(app))
    }

    @Test fun registerSendsInviteCode() {
        // Spaces around the invite are stripped before sending: " INV88 " arrives as INV88.
        val a = submit({ it }, invite = " INV88 ")
        TestEnv.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("INV88", backend.users.getValue(phone).referralCode)
        assertTrue("POST /api/register" in backend.log)
    }
}
