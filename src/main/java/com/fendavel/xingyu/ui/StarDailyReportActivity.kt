/*
 * Shows a text report on a screen built in code and reads it aloud once. Callers use
 * launchForeground to start it directly, or notify to post a notification whose tap opens the same
 * screen. Both pass the title and report as extras through the private intent builder. onCreate
 * reads those extras and builds a header with a back button above a scrolling body. onDestroy
 * stops speech so the reading ends when the page closes.
 */
package com.fendavel.xingyu.ui

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import com.fendavel.xingyu.R
import com.fendavel.xingyu.util.Notifier
import com.fendavel.xingyu.util.SpeakHelper

/**
 * 小星星盘前 / 盘后日报页：展示 StarReportGenerator 生成的点评（含免责声明），并朗读一遍。
 */
class StarDailyReportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing title falls back to "小星星". A missing report becomes empty, which leaves the
        // body blank and skips speech.
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "小星星"
        val report = intent.getStringExtra(EXTRA_REPORT) ?: ""
        setContentView(buildUi(title, report))
        if (report.isNotBlank()) SpeakHelper.speak(this, report)
    }

    private fun buildUi(title: String, report: String): View {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.bg_app)) }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(12), dp(16), dp(2))
            // The back label just finishes this activity.
            addView(TextView(this@StarDailyReportActivity).apply { text = "‹ 返回"; textSize = 16f; setTextColor(getColor(R.color.text_secondary)); setPadding(dp(12), dp(8), dp(12), dp(8)); setOnClickListener { finish() } })
            // -2 is WRAP_CONTENT for both width and height.
            addView(TextView(this@StarDailyReportActivity).apply { text = title; textSize = 16f; setTextColor(getColor(R.color.text_primary)); typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(6) })
        })
        val body = TextView(this).apply {
            text = report; textSize = 16f; setTextColor(getColor(R.color.text_primary))
            // Line height is the font line height times 1.2, plus dp(4) pixels.
            setLineSpacing(dp(4).toFloat(), 1.2f); setPadding(dp(22), dp(12), dp(22), dp(40))
        }
        // Width is MATCH_PARENT and height is 0 with weight 1, so the scroll area fills the space
        // left under the header.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        return root
    }

    override fun onDestroy() {
        // Speech is stopped before teardown so reading does not continue after the page is gone.
        SpeakHelper.stopSpeaking()
        super.onDestroy()
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. At density 2.625, dp(4) is 10.5 + 0.5 =
     * 11.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_REPORT = "report"

        private fun intent(ctx: Context, title: String, report: String) =
            Intent(ctx, StarDailyReportActivity::class.java).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_REPORT, report)

        /** App 在前台时由服务直接打开（服务里启动需 NEW_TASK）。 */
        fun launchForeground(ctx: Context, title: String, report: String) {
            // Starting an activity from a non-Activity context such as a service requires
            // FLAG_ACTIVITY_NEW_TASK.
            ctx.startActivity(intent(ctx, title, report).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /** App 在后台时发通知，点开进日报页。 */
        fun notify(ctx: Context, title: String, report: String) {
            // Both the request code and the notification id are title.hashCode(). A new report
            // with the same title therefore replaces the earlier notification, and
            // FLAG_UPDATE_CURRENT puts the new report into the existing PendingIntent.
            // FLAG_IMMUTABLE is required on recent Android versions.
            val pi = PendingIntent.getActivity(ctx, title.hashCode(), intent(ctx, title, report).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // BigTextStyle lets the expanded notification show the whole report. setAutoCancel
            // removes the notification once it is tapped.
            val noti = NotificationCompat.Builder(ctx, Notifier.CHANNEL_DAILY)
                .setSmallIcon(R.drawable.ic_star)
                .setContentTitle(title)
                .setContentText(report)
                .setStyle(NotificationCompat.BigTextStyle().bigText(report))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(title.hashCode(), noti)
        }
    }
}
