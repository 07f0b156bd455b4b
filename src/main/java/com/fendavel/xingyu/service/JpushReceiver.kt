/*
 * Receives push events and turns them into stock alerts. On registration, it reports the
 * registration ID to the backend off the main thread, but only if a phone and token are stored.
 * Both message callbacks pass their candidate strings to parseCandidateJson, which feeds
 * triggerAlert. triggerAlert reads fields through opt with fallback keys, then opens the
 * full-screen activity or falls back to a notification.
 */
package com.fendavel.xingyu.service

import android.content.Context
import android.util.Log

import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.network.TokenStore
import com.fendavel.xingyu.ui.AlertFullScreenActivity
import com.fendavel.xingyu.util.AppCoroutine
import com.fendavel.xingyu.util.Notifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * 极光推送接收器
 *
 * - onRegister：拿到 RegistrationID → 已登录时上报后端登记
 * - onMessage（自定义/透传消息）/ onNotifyMessageArrived（通知消息）
 *   下行 JSON 含 code/symbol、name、type、price、time 等字段
 *   → 触发 AlertFullScreenActivity 全屏预警
 */
class JpushReceiver : JPushMessageReceiver() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later registrations can
     * still report; work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + AppCoroutine.handler)

    override fun onRegister(context: Context, registrationId: String) {
        super.onRegister(context, registrationId)
        if (registrationId.isNullOrBlank()) return
        Log.i(TAG, "极光推送 RegistrationID: ${registrationId.take(12)}...")
        scope.launch {
            val phone = TokenStore.phone(context)
            val jwt = TokenStore.token(context)
            // Without both values the report is skipped and nothing is queued or retried here.
            if (phone.isNullOrBlank() || jwt.isNullOrBlank()) {
                Log.i(TAG, "未登录，暂不上报极光推送Token（登录后补报）")
                return@launch
            }
            try {
                // check turns a false result into an IllegalStateException, so a server rejection
                // is logged by the same catch as a network failure.
                check(ApiService.reportPushToken(context, phone, registrationId, "jiguang")) { "服务器未接受" }
                Log.i(TAG, "极光推送Token已上报服务器")
            } catch (e: Exception) {
                Log.w(TAG, "上报极光推送Token失败: ${e.message}")
            }
        }
    }

    override fun onMessage(context: Context, customMessage: CustomMessage) {
        super.onMessage(context, customMessage)
        Log.i(TAG, "收到极光自定义消息 message=${customMessage.message} extra=${customMessage.extra}")
        // Candidates are tried in order extra, message, title, and the first that parses and has
        // code or symbol wins.
        triggerAlert(context, parseCandidateJson(customMessage.extra, customMessage.message, customMessage.title))
    }

    override fun onNotifyMessageArrived(context: Context, notificationMessage: NotificationMessage) {
        super.onNotifyMessageArrived(context, notificationMessage)
        Log.i(TAG, "收到极光通知消息 title=${notificationMessage.notificationTitle} extras=${notificationMessage.notificationExtras}")
        triggerAlert(context, parseCandidateJson(
            notificationMessage.notificationExtras,
            notificationMessage.notificationContent,
            notificationMessage.notificationTitle
        ))
    }

    /** 多源候选 JSON 串中找出含 code/symbol 字段的那个 */
    private fun parseCandidateJson(vararg candidates: String?): JSONObject? {
        // For example, if extra is "{}" and message is {"code":"600519"}, extra is skipped for
        // lacking both keys and message is returned.
        for (s in candidates) {
            if (s.isNullOrBlank()) continue
            try {
                val o = JSONObject(s)
                if (opt(o, "code") != null || opt(o, "symbol") != null) return o
            } catch (_: Exception) {}
        }
        return null
    }

    private fun triggerAlert(context: Context, json: JSONObject?) {
        if (json == null) { Log.w(TAG, "极光消息未解析出有效JSON，忽略"); return }
        // Each field falls back through alternate key names via elvis, taking the first non-blank
        // value.
        val name = opt(json, "name") ?: opt(json, "title") ?: opt(json, "stock_name")
        val code = opt(json, "code") ?: opt(json, "symbol")
        val signalType = opt(json, "type") ?: opt(json, "signal_type")
        val priceStr = opt(json, "price") ?: opt(json, "current_price")
        val time = opt(json, "time") ?: opt(json, "signal_time")

        if (code == null) {
            Log.w(TAG, "极光推送消息缺少code字段，忽略")
            return
        }
        // For example, "12.5" becomes 12.5, while a missing or non-numeric price such as "abc"
        // becomes 0.0.
        val priceVal = priceStr?.toDoubleOrNull() ?: 0.0
        try {
            // A missing name shows the code instead, a missing type shows the default label, and a
            // missing time is passed as an empty string.
            AlertFullScreenActivity.launch(context.applicationContext,
                name ?: code, code, signalType ?: "信号", priceVal, time ?: "")
        } catch (e: Exception) {
            // 全屏拉起失败时降级为普通通知栏
            Log.w(TAG, "极光全屏预警拉起失败，降级通知栏: ${e.message}")
            Notifier.fireAlert(context, "星语盯盘·预警",
                "${name ?: code} $code ${signalType ?: "信号"}")
        }
    }

    /**
     * Blank values are returned as null, so an empty field counts as missing and the fallback keys
     * still apply.
     */
    private fun opt(json: JSONObject, key: String): String? =
        json.optString(key).takeIf { it.isNotBlank() }

    companion object { private const val TAG = "StarYuJpush" }
}
