/*
 * Runs a foreground service that polls the watchlist on an IO coroutine scope about every 30
 * seconds and raises alerts. Each round in pollOnce checks the login token, may start a pre-market
 * or post-market report, then fetches realtime data for each watched code, runs the cost-recovery
 * check and evaluates every returned signal. Both alert paths share lastSeenKeys and the
 * TokenStore marks to suppress repeats. Each tries a full-screen activity first and falls back to
 * a ringing notification. The companion's isRunning flag follows onCreate and onDestroy.
 */
package com.fendavel.xingyu.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import com.fendavel.xingyu.daily.AppForeground
import com.fendavel.xingyu.daily.StarReportGenerator
import com.fendavel.xingyu.model.WatchItem
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.ui.AlertFullScreenActivity
import com.fendavel.xingyu.ui.StarDailyReportActivity
import com.fendavel.xingyu.util.AppCoroutine
import com.fendavel.xingyu.util.Notifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 前台盯盘服务。
 *
 *  - 以前台通知常驻，ID 固定
 *  - 业务：每 30s 轮询自选实时信号；命中新信号拉起全屏预警，失败时降级为响铃通知
 *  - 工作日盘前 / 盘后时段触发小星星日报
 */
class SignalMonitorService : Service() {

    /**
     * SupervisorJob keeps a failed child, such as a report coroutine, from cancelling the poller,
     * and AppCoroutine.handler receives uncaught exceptions; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + AppCoroutine.handler)
    /**
     * Keys take the form "code|type|date" for signals and "T0|code|day" for cost-recovery alerts.
     */
    private var lastSeenKeys = HashSet<String>() // 已推送的信号键，防重复
    /**
     * Elapsed-realtime stamp taken at the start of the latest round; it is volatile because rounds
     * run on IO dispatcher threads.
     */
    @Volatile private var lastPollAt = 0L

    override fun onCreate() {
        super.onCreate()
        Notifier.createChannels(this)
        // Called at once in onCreate so the service enters the foreground soon after start() used
        // startForegroundService on Android O and later.
        startForeground(NOTIF_ID, Notifier.foregroundNotification(this))
        isRunning = true
        Log.i(TAG, "前景服务启动，开始轮询盯盘")
        startPoller()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which reruns
     * onCreate and restarts the poller.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startPoller() {
        scope.launch {
            // Loops until onDestroy cancels the scope; an exception from a round is only logged,
            // so the loop keeps going.
            while (isActive) {
                try {
                    pollOnce()
                } catch (e: Exception) {
                    Log.w(TAG, "轮询异常: ${e.message}")
                }
                // 扣除本轮已耗时，至少间隔 5s
                val sinceLast = SystemClock.elapsedRealtime() - lastPollAt
                // Example: a round that took 8 s waits 22 s, and a round that took 27 s or longer
                // waits the 5 s floor.
                delay((POLL_INTERVAL_MS - sinceLast).coerceAtLeast(5_000L))
            }
        }
    }

    private fun pollOnce() {
        // Stamped first so the delay in startPoller measures the whole round, including rounds
        // that return early.
        lastPollAt = SystemClock.elapsedRealtime()
        val token = com.fendavel.xingyu.network.TokenStore.token(this)
        // stopSelf leads to onDestroy, which cancels the scope and ends the loop; a blank token is
        // handled the same way.
        if (token == null) { Log.w(TAG, "未登录，停止轮询"); stopSelf(); return }
        if (token.isBlank()) { stopSelf(); return }
        // 每轮先判定「小星星盘前/盘后」播报（幂等，仅触发一次；独立于自选是否为空）
        maybeDailyReport()
        // Only the first component of the fetch result is used, and an empty list ends the round
        // after the report check.
        val wl: List<WatchItem> = ApiService.fetchWatchlist(this).component1()
        if (wl.isEmpty()) { Log.i(TAG, "自选为空或未获取到，本轮跳过"); return }

        for (item in wl) {
            // The per-item try keeps one failing code from skipping the rest of the watchlist.
            try {
                val rt = ApiService.fetchRealtime(this, item.code)
                // —— T0做T解套触发检测 ——
                checkT0Unlock(item.code, item.name, item.costPrice, rt)
                // The cost check runs before this line, so items without a signals array still get
                // it.
                val signals = rt.optJSONArray("signals") ?: continue
                for (i in 0 until signals.length()) {
                    evaluateSignal(item.code, item.name, signals.getJSONObject(i))
                }
            } catch (e: Exception) {
                Log.w(TAG, "${item.code} 实时信号失败: ${e.message}")
            }
        }
    }

    /**
     * T0解套检测：自选录入了解套成本 cost_price（> 0）且现价有效并已回到成本上方时提醒，
     * 同一代码每天只提醒一次。只说客观状态，不带买卖指令。与 evaluateSignal 共用 lastSeenKeys 防重。
     */
    private fun checkT0Unlock(code: String, name: String, cost: Double, rt: org.json.JSONObject) {
        // A cost of zero or below means no cost was recorded.
        if (cost <= 0) {
            Log.d(TAG, "$code 未录入解套成本(cost_price)，跳过T0解套检测")
            return
        }
        val current = rt.optDouble("current_price", 0.0)
        // A missing current_price defaults to 0.0, which lands in this skip.
        if (current <= 0) { Log.d(TAG, "$code 无有效现价，跳过T0解套检测"); return }
        // 现价仍低于解套成本 → 本轮不触发
        if (current < cost) {
            Log.d(TAG, "$code 现价$current 仍在解套成本$cost 下方，未触发")
            return
        }
        // 同一代码同一天只弹一次
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(java.util.Date())
        val key = "T0|$code|$today"
        // A price equal to the cost triggers the alert and shows 0.0%. Because the key holds the
        // date, each code fires at most once per calendar day on the device clock.
        if (key in lastSeenKeys || com.fendavel.xingyu.network.TokenStore.isNotified(this, key)) return
        // The key is marked before the alert is attempted, so a failed launch is not retried on a
        // later round.
        lastSeenKeys += key
        com.fendavel.xingyu.network.TokenStore.markNotified(this, key)
        // Example: cost 10.0 and current 10.25 give (0.25 / 10.0) * 100 = 2.5, formatted as "2.5".
        val pct = String.format(java.util.Locale.CHINA, "%.1f", (current - cost) / cost * 100)
        val detailTime = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA).format(java.util.Date())
        Log.i(TAG, "T0解套命中! $name($code) 现价$current 解套成本$cost 已回到成本上方${pct}% 拉起全屏预警")
        try {
            // 客观状态提示（非买卖指令）
            val reason = "现价已回到解套成本 $cost 上方 $pct%，处于T0做T关键位（客观信号，买卖自决）"
            AlertFullScreenActivity.launch(this, name, code, "T0解套", current, detailTime, reason, "")
        } catch (e: Exception) {
            Log.w(TAG, "T0全屏预警启动失败，降级为响铃通知: ${e.message}")
            val body = "${name}（$code）价格回到解套成本 $cost，T0关键位，现价 $current（+$pct%）"
            val noti = Notifier.fireAlert(this, "星语盯盘·T0解套预警", body)
            // ID = 1001 - 1000 + hash % 50 + 9000 = 9001 + remainder. Kotlin's % keeps the sign of
            // the hash, so IDs fall in 8952..9050, and codes with the same remainder replace each
            // other's notification.
            getSystemService(Context.NOTIFICATION_SERVICE).let { (it as NotificationManager).notify(NOTIF_ID - 1000 + code.hashCode() % 50 + 9000, noti) }
        }
    }

    private fun evaluateSignal(code: String, name: String, sig: org.json.JSONObject) {
        // Falls back from signal_type to type and then to a fixed label; the date falls back from
        // signal_date to date and then to an empty string.
        val type = sig.optString("signal_type", sig.optString("type", "信号"))
        val date = sig.optString("signal_date", sig.optString("date", ""))
        val price = sig.optDouble("signal_price", 0.0)
        // The key leaves out the price, so later polls of the same signal on the same date stay
        // silent.
        val key = "$code|$type|$date"
        if (key in lastSeenKeys || com.fendavel.xingyu.network.TokenStore.isNotified(this, key)) return // 本轮/同一交易日已推送，防重
        lastSeenKeys += key
        com.fendavel.xingyu.network.TokenStore.markNotified(this, key)

        Log.i(TAG, "命中自选信号! $name($code) $type @$price 拉起全屏预警")
        val detailTime = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA).format(java.util.Date())
        try {
            val reason = sig.optString("reason", "")
            val grade = sig.optString("grade", "")
            // On success the method returns before the ringing notification; only a thrown
            // exception reaches the fallback below.
            AlertFullScreenActivity.launch(this, name, code, type, price, detailTime, reason, grade)
            return // 全屏已接管，不再弹响铃
        } catch (e: Exception) {
            Log.w(TAG, "全屏预警启动失败，降级为响铃通知: ${e.message}")
        }

        val body = "${name}（$code）触发【$type】信号，现价 $price"
        val noti = Notifier.fireAlert(this, "星语盯盘·预警", body)
        // Uses the same ID scheme as the T0 fallback, so a signal alert and a T0 alert for one
        // code share a notification ID.
        getSystemService(Context.NOTIFICATION_SERVICE).let {
            (it as NotificationManager).notify(NOTIF_ID - 1000 + code.hashCode() % 50 + 9000, noti)
        }
    }

    /**
     * 小星星盘前 / 盘后综述自动播报。
     *
     *  - 工作日盘前 08:45–09:15、盘后 15:20–15:40 内首轮命中时异步生成，不阻塞轮询/预警。
     *  - 每个时段每天只触发一次（prefs 幂等标记）。
     *  - 生成为空或失败时把幂等标记回退，下一轮重试。
     */
    private fun maybeDailyReport() {
        try {
            val cal = java.util.Calendar.getInstance()
            val dow = cal.get(java.util.Calendar.DAY_OF_WEEK)
            // Uses the device's local calendar and time zone.
            if (dow == java.util.Calendar.SATURDAY || dow == java.util.Calendar.SUNDAY) return
            // Minutes since midnight. For example, 09:15 is 555, which is inside 525 until 556, so
            // both windows include their end minute.
            val minutes = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE)
            // 盘前 8:45–9:15；盘后 15:20–15:40
            val mode = when {
                minutes in (8 * 60 + 45) until (9 * 60 + 16) -> "morning"
                minutes in (15 * 60 + 20) until (15 * 60 + 41) -> "evening"
                else -> return
            }
            val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(java.util.Date())
            val prefs = getSharedPreferences(StarReportGenerator.PREFS, Context.MODE_PRIVATE)
            val flag = "done_$mode|$today"
            if (prefs.getBoolean(flag, false)) return
            // 先置位再异步生成（出错回退，避免重试期间重复触发同一时段）
            prefs.edit().putBoolean(flag, true).apply()
            val title = if (mode == "morning") "小星星·盘前" else "小星星·盘后"
            scope.launch {
                try {
                    val report = StarReportGenerator.build(this@SignalMonitorService, mode)
                    // A blank result clears the flag so a later round in the same window can
                    // retry; once the window closes, no retry happens that day.
                    if (report.isBlank()) { prefs.edit().putBoolean(flag, false).apply(); return@launch }
                    // 前台：直接打开日报页；后台：发通知
                    Log.i(TAG, "小星星$title 触发，foreground=${AppForeground.isForeground}")
                    if (AppForeground.isForeground) {
                        StarDailyReportActivity.launchForeground(this@SignalMonitorService, title, report)
                    } else {
                        StarDailyReportActivity.notify(this@SignalMonitorService, title, report)
                    }
                } catch (e: Exception) {
                    // 出错回退标记，下一轮重试
                    prefs.edit().putBoolean(flag, false).apply()
                    Log.w(TAG, "小星星$title 失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "小星星定时判定异常: ${e.message}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        // Cancels the poller and any report generation still running.
        scope.cancel()
        Log.i(TAG, "前景服务已停止")
    }

    companion object {
        private const val TAG = "StarYuService"
        private const val NOTIF_ID = 1001
        private const val POLL_INTERVAL_MS = 30_000L
        /**
         * Written only by onCreate and onDestroy; callers read it to see whether an instance is
         * alive.
         */
        @Volatile var isRunning = false

        fun start(context: Context) {
            try {
                val intent = Intent(context, SignalMonitorService::class.java)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // On O and later the service must call startForeground shortly after this
                    // call, and onCreate does so.
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                Log.w(TAG, "盯盘服务启动失败: ${e.message}")
            }
        }

        fun stop(context: Context) {
            // stopService triggers onDestroy, which stops the polling.
            context.stopService(Intent(context, SignalMonitorService::class.java))
        }
    }
}
