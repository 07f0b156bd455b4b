/*
 * A singleton of gate prompts. The three show* functions build a title and message and go through
 * show, which switches to the main thread and falls back to a toast when no live Activity can host
 * a dialog. Their positive buttons open login or a chat with a preset prompt through consult.
 * tryOpenAdvisor leaves the decision to AccessGate.requireAdvisor; on pass it updates the row on
 * the main thread and opens the advisor chat.
 */
package com.fendavel.xingyu.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.fendavel.xingyu.R
import com.fendavel.xingyu.access.AccessGate
import com.fendavel.xingyu.access.Tier

/**
 * 权限门弹窗：登录提示 / 签约升级 / 来电提醒升级，以及"我的"页财富顾问入口的放行。
 * 是否放行只看 [AccessGate] 按服务端会员信息判定的档位；App 内不代为开通，开通走投顾咨询。
 */
object WealthGateDialog {

    /** 未登录：提示登录，去登录页 */
    fun showLoginPrompt(ctx: Context) = show(ctx, "请先登录", Tier.GUEST.desc, "去登录") {
        ctx.startActivity(Intent(ctx, LoginActivity::class.java))
    }

    /** 非签约：签约投顾升级面板 */
    fun showSignUpgrade(ctx: Context, t: Tier) = show(ctx, ctx.getString(R.string.gate_sign_title),
        "您当前 · ${t.label}\n\n${ctx.getString(R.string.gate_wealth_desc)}\n\n$OFFLINE",
        ctx.getString(R.string.gate_wealth_btn)) { consult(ctx, "我想咨询开通财富星签约投顾") }

    /** 非来电/签约：来电提醒升级面板 */
    fun showRingUpgrade(ctx: Context, t: Tier) = show(ctx, ctx.getString(R.string.gate_ring_title),
        "您当前 · ${t.label}\n\n${Tier.RING.label}：${Tier.RING.desc}\n\n$OFFLINE",
        ctx.getString(R.string.gate_ring_btn)) { consult(ctx, "我想开通来电提醒") }

    /** 财富顾问入口：签约用户放行并标记已解锁，其余由 AccessGate 弹登录/签约面板 */
    fun tryOpenAdvisor(ctx: Context, stateTv: TextView?, row: View) {
        AccessGate.requireAdvisor(ctx) {
            // The pass callback may arrive off the main thread, and the view updates below must
            // run on it.
            onMain {
                stateTv?.text = ctx.getString(R.string.gate_unlocked)
                // Restores the row to full opacity to show it as unlocked.
                row.alpha = 1f
                consult(ctx, "我是财富星签约用户，想联系我的财富顾问")
            }
        }
    }

    private const val OFFLINE = "如需开通或升级，请联系您的专属投顾或客户经理办理。App 内不代为开通，不收取任何费用。"

    private fun consult(ctx: Context, prompt: String) {
        ctx.startActivity(Intent(ctx, ChatActivity::class.java).putExtra("extra_prompt", prompt)
            .apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }

    // AccessGate 可能在工作线程调用：统一切回主线程；无 Activity 时弹不了窗，只提示
    private fun show(ctx: Context, title: String, msg: String, btn: String, onBtn: () -> Unit) = onMain {
        val act = ctx as? Activity
        // A finishing or destroyed Activity cannot show a dialog, so only the title is shown as a
        // toast.
        if (act == null || act.isFinishing || act.isDestroyed) {
            Toast.makeText(ctx, title, Toast.LENGTH_SHORT).show()
            return@onMain
        }
        AlertDialog.Builder(act)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(btn) { _, _ -> onBtn() }
            .setNegativeButton("稍后再说", null)
            .show()
    }

    private fun onMain(block: () -> Unit) {
        // Runs inline when already on the main thread, so the dialog appears during the caller's
        // own call; otherwise the block is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}
