/*
 * Click action that opens the daily reference report page in WebReportActivity, using the context
 * captured at construction.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Context
import com.fendavel.xingyu.ui.WebReportActivity

/** 点击后调用 [WebReportActivity.open] 打开每日参考报告 H5（见 HomeFragment.makeTodayStrategyCard）。 */
internal class OpenDailyReportAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        WebReportActivity.open(context, "https://report-host.example/report/daily_reference.html")
    }
}
