/*
 * Drives both push channels: JPush through a broadcast and HMS through HmsPushService built with
 * Robolectric. The tests check three things. Message payloads open AlertFullScreenActivity
 * carrying the stock code. Push tokens reach the backend only while a session exists. A refused
 * activity start falls back to a notification that opens MainActivity.
 */
package com.fendavel.xingyu.service

import android.app.Notification
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.network.TokenStore
import com.fendavel.xingyu.ui.AlertFullScreenActivity
import com.fendavel.xingyu.ui.MainActivity
import com.huawei.hms.push.HmsMessageService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The intent is limited to this package, so only the app's own receiver gets it.
     */
    private fun jpush() = Intent(JPushMessageReceiver.ACTION).addCategory(app.packageName).setPackage(app.packageName)
    /**
     * Creates the service and delivers the intent once through startCommand with flags 0 and start
     * id 1.
     */
    private fun hms(intent: Intent) =
        Robolectric.buildService(HmsPushService::class.java, intent.setAction(HmsMessageService.ACTION)).create().startCommand(0, 1)

    private fun alertCode(): String? {
        var code: String? = null
        TestEnv.waitFor {
            // nextStartedActivity pops each start it returns. A start that isn't
            // AlertFullScreenActivity is dropped, and the wait goes on.
            code = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == AlertFullScreenActivity::class.java.name }
                ?.getStringExtra(AlertFullScreenActivity.EXTRA_CODE)
            code != null
        }
        return code
    }

    @Test fun jpushMessageAndHmsDataMessageEachOpenTheAlert() {
        TestEnv.login(app)
        app.sendBroadcast(jpush().putExtra(JPushMessageReceiver.EXTRA_MESSAGE,
            CustomMessage().apply { extra = """{"code":"600519","name":"贵州茅台","type":"启动买点","price":"1500.5"}""" }))
        assertEquals("600519", alertCode())

        // The HMS payload names the stock under "symbol" rather than "code", yet the alert still
        // receives it as EXTRA_CODE.
        hms(Intent().putExtra(HmsMessageService.EXTRA_DATA, Bundle().apply { putString("symbol", "000858"); putString("price", "150") }))
        assertEquals("000858", alertCode())
    }

    @Test fun pushTokensAreReportedOnlyWhileLoggedIn() {
        val session = TestEnv.login(app)
        // The session string is kept so the same login can be restored later in this test.
        TokenStore.clear(app)
        app.sendBroadcast(jpush().putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, "jp-out"))
        hms(Intent().putExtra(HmsMessageService.EXTRA_TOKEN, "hms-out"))
        // waitFor { true } drains the main looper once. The sleep then gives background reporting
        // time to happen, so the absence check isn't made too early.
        TestEnv.waitFor { true }
        Thread.sleep(500)
        // backend.log holds requests as "METHOD path". None may reach the push-token endpoint
        // while logged out.
        assertTrue(backend.log.none { it == "POST /api/push-token" })

        TokenStore.save(app, session, TestEnv.PHONE)
        app.sendBroadcast(jpush().putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, "jp-in"))
        hms(Intent().putExtra(HmsMessageService.EXTRA_TOKEN, "hms-in"))
        val extra = backend.user(TestEnv.PHONE).extra
        // Each vendor's token must arrive under its own key in the user's extra map.
        TestEnv.waitFor { extra["push_token_jiguang"] == "jp-in" && extra["push_token_huawei"] == "hms-in" }
    }

    @Test fun aPushWhoseAlertPageCannotStartRingsANoticeThatOpensTheApp() {
        TestEnv.login(app)
        // where the system refuses to start the alert page (e.g. from the background), the receiver falls back
        val refusing = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun startActivity(intent: Intent?) = throw ActivityNotFoundException("不能拉起")
        }
        JpushReceiver().onReceive(refusing, jpush().putExtra(JPushMessageReceiver.EXTRA_MESSAGE,
            CustomMessage().apply { extra = """{"code":"600519","name":"贵州茅台","type":"启动买点"}""" }))
        // The fallback notice is found by its title. Both its tap intent and its full-screen
        // intent must target MainActivity.
        val noti = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString(Notification.EXTRA_TITLE) == "星语盯盘·预警" }
        for (pi in listOf(noti.contentIntent, noti.fullScreenIntent))
            assertEquals(MainActivity::class.java.name, shadowOf(pi).savedIntent.component?.className)
    }
}
