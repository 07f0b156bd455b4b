/*
 * Receives Huawei push callbacks and reports new tokens to the server through
 * ApiService.reportPushToken, but only when TokenStore holds both a phone and an auth token.
 * Incoming data messages become a full-screen alert via AlertFullScreenActivity.launch, and if
 * that launch throws, Notifier.fireAlert shows a notification instead. Token reports run on IO
 * coroutines under a SupervisorJob, so one failed report does not cancel the others. The
 * companion's reportCurrentToken fetches the current token itself, so a caller can report it on
 * demand after onNewToken skipped it while logged out.
 */
package com.fendavel.xingyu.service

import android.content.Context
import android.util.Log
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.network.TokenStore
import com.fendavel.xingyu.ui.AlertFullScreenActivity
import com.fendavel.xingyu.util.AppCoroutine
import com.fendavel.xingyu.util.Notifier
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 华为推送消息服务。
 *
 * 新 Token 到达时在已登录状态下上报服务器；收到推送数据消息后拉起
 * [AlertFullScreenActivity] 全屏预警，拉起失败时降级为通知栏提醒。
 */
class HmsPushService : HmsMessageService() {

    private val TAG = "StarYuHmsPush"
    private val HMS_APP_ID = "YOUR_HMS_APP_ID"
    /**
     * The scope lives with the service instance, and AppCoroutine.handler receives any uncaught
     * exceptions from its launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + AppCoroutine.handler)

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        // Null or blank tokens are dropped before any coroutine starts.
        if (token.isNullOrBlank()) return
        Log.i(TAG, "华为推送新Token: ${token.take(12)}...")
        scope.launch {
            val phone = TokenStore.phone(applicationContext)
            val authToken = TokenStore.token(applicationContext)
            // Both values must be non-blank, and nothing in this service retries a token skipped
            // here.
            if (phone.isNullOrBlank() || authToken.isNullOrBlank()) {
                Log.i(TAG, "未登录，暂不上报推送Token（登录后由App补报）")
                return@launch
            }
            try {
                // check turns a false reply into IllegalStateException, so a server rejection and
                // a network error both end in the same catch and are only logged.
                check(ApiService.reportPushToken(applicationContext, phone, token, "huawei")) { "服务器未接受" }
                Log.i(TAG, "华为推送Token已上报服务器")
            } catch (e: Exception) {
                Log.w(TAG, "上报Token失败: ${e.message}")
            }
        }
    }

    /**
     * 收到华为下行推送数据消息。各字段依次兼容多个备选键名，缺少 code 时忽略。
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // A null or empty payload is ignored without logging.
        val data = message.dataOfMap ?: return
        if (data.isEmpty()) return
        Log.i(TAG, "收到华为推送消息 data=$data")

        // Each field takes the first non-null value among its keys; a message carrying only title
        // and symbol gives name = title and code = symbol.
        val name = data["name"] ?: data["title"] ?: data["stock_name"]
        val code = data["code"] ?: data["symbol"]
        val signalType = data["type"] ?: data["signal_type"]
        val price = data["price"] ?: data["current_price"]
        val time = data["time"] ?: data["signal_time"]

        // code is the only required field, and every other field gets a default below.
        if (code == null) {
            Log.w(TAG, "推送消息缺少code字段，忽略")
            return
        }

        // A missing or non-numeric price such as "n/a" becomes 0.0 rather than blocking the alert.
        val priceNum = price?.toDoubleOrNull() ?: 0.0
        try {
            // name falls back to code, type falls back to "信号", and time falls back to blank.
            AlertFullScreenActivity.launch(
                applicationContext,
                name ?: code,
                code,
                signalType ?: "信号",
                priceNum,
                time ?: ""
            )
        } catch (e: Exception) {
            // The fallback notification reuses the same name, code and type fallbacks but omits
            // price and time.
            Log.w(TAG, "全屏预警拉起失败，降级通知栏: ${e.message}")
            Notifier.fireAlert(
                this,
                "星语盯盘·预警",
                "${name ?: code} ${code} ${signalType ?: "信号"}"
            )
        }
    }

    companion object {
        /**
         * 主动获取当前 Token 并上报；Token 为空或未登录时跳过。
         */
        fun reportCurrentToken(context: Context) {
            // Each call builds its own scope, and this code never cancels it, so repeated calls
            // run independent jobs.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + AppCoroutine.handler)
            scope.launch {
                try {
                    // A failure to fetch the token is logged by the outer catch and skips
                    // reporting.
                    val token = HmsInstanceId.getInstance(context)
                        .getToken("YOUR_HMS_APP_ID", "HCM")
                    val phone = TokenStore.phone(context)
                    val authToken = TokenStore.token(context)
                    // Unlike onNewToken, this check also treats a blank token as a reason to skip.
                    if (token.isBlank() || phone.isNullOrBlank() || authToken.isNullOrBlank()) {
                        Log.i("StarYuHmsPush", "上报Token跳过（token/登录态缺失）")
                        return@launch
                    }
                    // The inner try keeps report failures apart from token-fetch failures in the
                    // logs.
                    try {
                        check(ApiService.reportPushToken(context, phone, token, "huawei")) { "服务器未接受" }
                        Log.i("StarYuHmsPush", "主动上报华为推送Token成功 ${token.take(12)}...")
                    } catch (e: Exception) {
                        Log.w("StarYuHmsPush", "主动上报Token失败: ${e.message}")
                    }
                } catch (e: Exception) {
                    Log.w("StarYuHmsPush", "获取华为推送Token异常: ${e.message}")
                }
            }
        }
    }
}
