/*
 * Creates the app's three notification channels and builds the two notifications that use them.
 * The first is a low-priority ongoing notice for monitoring. The second is a max-priority alarm
 * with a full-screen intent, which is posted at once. On Android O and later, createChannels must
 * run before either is posted, because notifications sent to an unknown channel are not shown. The
 * daily channel is only registered here.
 */
package com.fendavel.xingyu.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.fendavel.xingyu.R

/**
 * 通知渠道与通知：前台盯盘常驻通知、预警（全屏意图）通知。
 */
object Notifier {
    const val CHANNEL_FOREGROUND = "foreground_channel"
    const val CHANNEL_ALERT = "alert_channel"
    const val CHANNEL_DAILY = "daily_report_channel"
    /**
     * A fixed ID means each new alert replaces the previous one instead of stacking. The same
     * number is used as the alert PendingIntent's request code.
     */
    private const val ALERT_ID = 9001

    fun createChannels(ctx: Context) {
        // Channels exist only from API 26. Below that, the builders' setPriority calls decide how
        // notices are shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL_FOREGROUND, "盯盘服务", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ALERT, "信号预警", NotificationManager.IMPORTANCE_HIGH).apply {
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        })
        nm.createNotificationChannel(NotificationChannel(CHANNEL_DAILY, "小星星日报", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun foregroundNotification(ctx: Context): Notification {
        // This is null when the package has no launcher activity. The notice is then built without
        // a tap action.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        return NotificationCompat.Builder(ctx, CHANNEL_FOREGROUND)
            .setSmallIcon(R.drawable.ic_star)
            .setContentTitle("星语盯盘中")
            .setContentText("正在为你盯自选股信号")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .apply { if (open != null) setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE)) }
            .build()
    }

    /** 发出预警通知（带全屏意图，点按或锁屏时打开 App）并返回它。 */
    fun fireAlert(ctx: Context, title: String, body: String): Notification {
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. When there is no launch intent, pi is null and the alert carries no tap or
        // full-screen action.
        val pi = open?.let { PendingIntent.getActivity(ctx, ALERT_ID, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
        val noti = NotificationCompat.Builder(ctx, CHANNEL_ALERT)
            .setSmallIcon(R.drawable.ic_star)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(pi, true)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(ALERT_ID, noti)
        return noti
    }
}
