/*
 * Shows a modal dialog with a fixed title, an explanatory message ending in a risk notice, and one
 * dismiss button; the anchor view is accepted but not used.
 */
package com.fendavel.xingyu.ui

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.fendavel.xingyu.R

/**
 * 仓位页「复盘案例」轻版入口：弹出说明对话框，附风险提示话术。
 */
object PosReviewLight {
    fun showAppetizer(context: Context, @Suppress("UNUSED_PARAMETER") anchor: View) {
        AlertDialog.Builder(context)
            .setTitle(R.string.pos_review_title)
            .setMessage(
                "这里将展示近期“信号后上涨”的正向复盘案例，帮你看清信号命中逻辑。\n\n" +
                "（完整报告将于后续版本发布）\n\n" +
                "历史表现不代表未来收益，不构成投资建议，不荐股。"
            )
            .setPositiveButton("知道了", null)
            .show()
    }
}
