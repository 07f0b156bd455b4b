/*
 * Polls the JPush registration ID and reports it with ApiService.reportPushToken under the
 * platform "jiguang". It retries every POLL_INTERVAL_MS until WINDOW_MS runs out. start keeps a
 * single collector, tracked in collectorJob, while forceNow launches its own job alongside it,
 * capped at 12 tries. Both loops call tryReportOnce on the shared IO scope, and it returns true
 * only after the server accepts the ID, which ends the loop.
 */
package com.fendavel.xingyu.service

import android.content.Context
import android.util.Log
import cn.jpush.android.api.JPushInterface
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.network.TokenStore
import com.fendavel.xingyu.util.AppCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * jiguang极光推送 RegistrationID 上报采集器。
 *
 * 在限定时间窗口内轮询 RegistrationID，已登录且取到时上报服务器。
 */
object JiguangReporter {
    private const val TAG = "StarYuJiguangReporter"
    /**
     * With 2 s pauses, a 90 s window allows about 45 attempts from start, fewer if attempts are
     * slow.
     */
    private const val WINDOW_MS = 90_000L
    private const val POLL_INTERVAL_MS = 2_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + AppCoroutine.handler)
    /**
     * Only start sets this field, so the re-entry check ignores jobs launched by forceNow.
     */
    private var collectorJob: Job? = null

    /**
     * 启动采集器：WINDOW_MS 窗口内每 POLL_INTERVAL_MS 尝试上报一次，成功即结束。
     * 防重入：已在运行则直接返回。
     */
    fun start(context: Context) {
        // A finished or cancelled job does not count as running, so start may run again once a
        // window ends.
        if (collectorJob?.isActive == true) {
            Log.i(TAG, "jiguang采集器已在运行，跳过重复启动")
            return
        }
        // The application context is kept instead of the caller's context for the whole window.
        val appCtx = context.applicationContext
        collectorJob = scope.launch {
            val deadline = System.currentTimeMillis() + WINDOW_MS
            // The deadline is checked only before each attempt, so an attempt that starts just
            // before the deadline still finishes.
            while (isActive && System.currentTimeMillis() < deadline) {
                if (tryReportOnce(appCtx)) {
                    Log.i(TAG, "jiguang RegistrationID已上报，采集器结束")
                    break
                }
                delay(POLL_INTERVAL_MS)
            }
            // This is logged after either success or timeout.
            Log.i(TAG, "jiguang采集器窗口结束")
        }
    }

    /**
     * 登录后补报：窗口内最多尝试 12 次，成功即结束。
     */
    fun forceNow(context: Context) {
        val appCtx = context.applicationContext
        scope.launch {
            val deadline = System.currentTimeMillis() + WINDOW_MS
            var attempts = 0
            // Twelve attempts with 2 s pauses take about 24 s, so the count, not the deadline,
            // normally ends this loop.
            while (isActive && System.currentTimeMillis() < deadline && attempts < 12) {
                attempts++
                if (tryReportOnce(appCtx)) {
                    Log.i(TAG, "登录补报：jiguang RegistrationID已上报")
                    return@launch
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * 单次尝试：已登录且取到 RegistrationID 时上报。
     * 返回 true 表示已上报，false 表示未登录、未取到或上报失败。
     */
    internal fun tryReportOnce(context: Context): Boolean {
        // The login check comes first, so polling while logged out never calls JPush.
        if (!isLoggedIn(context)) return false
        val regId = try {
            // Any Throwable is caught and treated as no ID yet.
            JPushInterface.getRegistrationID(context)
        } catch (e: Throwable) {
            // 取不到时按空处理，等下一轮
            Log.w(TAG, "getRegistrationID 异常: ${e.message}")
            null
        }
        if (regId.isNullOrBlank()) return false
        Log.i(TAG, "尝试上报jiguang RegistrationID: ${regId.take(12)}...")
        try {
            val phone = TokenStore.phone(context)
            // The phone is read again; if it has turned blank since the login check, the attempt
            // counts as a failure.
            if (phone.isNullOrBlank()) return false
            // check converts a false reply into an exception, which makes the catch return false.
            check(ApiService.reportPushToken(context, phone, regId, "jiguang")) { "服务器未接受" }
            Log.i(TAG, "jiguang推送Token已上报服务器")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "上报jiguang推送Token失败: ${e.message}")
            return false
        }
    }

    /**
     * Logged in means both phone and auth token are non-blank, the same rule HmsPushService
     * applies.
     */
    private fun isLoggedIn(context: Context): Boolean {
        val phone = TokenStore.phone(context)
        val token = TokenStore.token(context)
        return !phone.isNullOrBlank() && !token.isNullOrBlank()
    }
}
