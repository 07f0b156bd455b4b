/*
 * Builds a clickable card that shows the user's current service tier and opens a dialog explaining
 * the tiers. make assembles the view tree and returns a Holder, which is also stored as the root's
 * tag. bind fills the badge, description and call-to-action line from a Tier. makeAndBind first
 * renders with the locally known tier, then refreshes on a background thread and binds again.
 * Clicking the card reads the tier again at click time instead of reusing the bound one.
 */
package com.fendavel.xingyu.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fendavel.xingyu.R
import com.fendavel.xingyu.access.AccessGate
import com.fendavel.xingyu.access.Tier
import kotlin.concurrent.thread

/**
 * 服务档位卡的共用构件：展示当前档位标签与描述，点击弹出档位说明对话框。
 *
 * 档位判定统一读 [AccessGate]，不在此处复刻。
 */
object TierViews {

    /** 可复用的 View 集合（避免各页重复造轮子）。 */
    class Holder(
        val root: View,
        val badge: TextView,   // 档位标签
        val desc: TextView,    // 档位描述
        val cta: TextView,     // "查看权益 · 升级"（SIGNED 档隐藏）
    )

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 6 dp at density 2.75 gives 16.5 +
     * 0.5, which becomes 17.
     */
    private fun dp(x: Int, d: Float) = (x * d + 0.5f).toInt()

    /** 档位徽章底色：SIGNED绿/RING蓝/EXPIRED橙/GUEST灰/FREE红。 */
    private fun chipBg(t: Tier): Drawable {
        /**
         * The when has no else branch, so every Tier value needs a color here or the code will not
         * compile.
         */
        val c = when (t) {
            Tier.SIGNED  -> "#2E7D32"
            Tier.RING    -> "#1565C0"
            Tier.EXPIRED -> "#B26A00"
            Tier.GUEST   -> "#8A8A8A"
            Tier.FREE    -> "#C62828"
        }
        /**
         * A new drawable is made on each call, so no two badges share a background instance.
         */
        return GradientDrawable().apply { cornerRadius = 6f; setColor(Color.parseColor(c)) }
    }

    /**
     * 构建档位卡。点击任何位置都弹"服务档位 / 开通与升级"说明。
     */
    fun make(context: Context): Holder {
        // This density drives every dp conversion below, as well as the elevation.
        val d = context.resources.displayMetrics.density

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(16, d), dp(12, d), dp(16, d), dp(12, d))
            elevation = 1f * d
            isClickable = true
            isFocusable = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // 第一行：标题 + 档位徽章
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val title = TextView(context).apply {
            text = "当前服务档位"
            textSize = 14f
            setTextColor(context.getColor(R.color.text_secondary))
        }
        // Width 0 with weight 1 lets the title take all remaining width, which pushes the badge to
        // the right end of the row.
        row.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val badge = TextView(context).apply {
            // This is a placeholder that stays visible until bind sets the real tier label.
            text = "…"
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.white))
            setPadding(dp(10, d), dp(4, d), dp(10, d), dp(4, d))
        }
        row.addView(badge)
        root.addView(row)

        // 档位描述
        val desc = TextView(context).apply {
            textSize = 14f
            setTextColor(context.getColor(R.color.text_primary))
            setPadding(0, dp(6, d), 0, 0)
        }
        root.addView(desc)

        // 引导行（CTA）
        val cta = TextView(context).apply {
            text = "查看档位权益 · 升级 →"
            textSize = 12f
            setTextColor(context.getColor(R.color.brand_red_dark))
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(6, d), 0, 0)
        }
        root.addView(cta)

        val h = Holder(root, badge, desc, cta)
        // Storing the Holder as the tag lets code that only has the root view get back to its
        // child views.
        root.tag = h
        // The tier is read fresh when the card is clicked, so the dialog may show a different tier
        // than the badge if the background refresh has not finished.
        root.setOnClickListener { showTiersDialog(context, AccessGate.currentTier(context)) }
        return h
    }

    /** 按档位渲染徽章、描述与引导行。 */
    fun bind(h: Holder, t: Tier) {
        h.badge.text = t.short
        h.badge.background = chipBg(t)
        // Only EXPIRED uses the warning text color; every other tier uses white text.
        h.badge.setTextColor(h.badge.context.getColor(
            if (t == Tier.EXPIRED) R.color.color_warning else R.color.white))
        // 描述区展示档位名 + 说明（取自档位定义）
        h.desc.text = "您当前 · ${t.label}：${t.desc}"
        // Only SIGNED hides the upgrade line.
        h.cta.visibility = if (t == Tier.SIGNED) View.GONE else View.VISIBLE
    }

    /**
     * 创建并绑定档位卡。先用本地档位同步渲染，再在后台线程刷新，
     * 重新判档后回到主线程绑定。
     */
    fun makeAndBind(context: Context): Holder {
        val h = make(context)
        // Binding immediately means the card never stays on the placeholder while the refresh
        // runs.
        bind(h, AccessGate.currentTier(context))   // 先用本地档位，立即有档
        thread {
            val info = AccessGate.refresh(context)
            val t = AccessGate.tier(info, AccessGate.loggedIn(context))
            val act = context as? Activity
            // With an Activity the second bind is posted to the UI thread; with any other context
            // it is posted through the card's root view, so it too runs on the UI thread.
            if (act != null) act.runOnUiThread { bind(h, t) } else h.root.post { bind(h, t) }
        }
        return h
    }

    /** 点击档位卡：弹对话框说明"服务档位 / 开通与升级"。 */
    fun showTiersDialog(context: Context, current: Tier) {
        val msg = buildString {
            append("当前档位：").append(current.label).append("（").append(current.desc).append("）\n\n")
            append("· 免费体验：行情 / K线 / 自选 / 盯盘 / 纯历史复盘 / AI客服\n")
            append("· 199·来电提醒：+ 到价 / 触发信号等纯客观叫醒\n")
            append("· 16.67/天·签约投顾（财富星按天计费）：+ 选股 / 目标价 / 仓位 / 策略买卖建议 / 持仓诊断\n\n")
            append("如需开通或升级，请联系您的专属投顾或客户经理办理。\nApp 内不代为开通，不收取任何费用。")
        }
        // The null listener leaves the button with no action, so tapping it only dismisses the
        // dialog.
        AlertDialog.Builder(context)
            .setTitle("服务档位")
            .setMessage(msg)
            .setPositiveButton("知道了", null)
            .show()
    }
}
