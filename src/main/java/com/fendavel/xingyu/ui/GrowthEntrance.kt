/*
 * Builds three growth-page cards in code, appends them to a LinearLayout the caller passes in, and
 * keeps their counters in the private "growth_store" SharedPreferences. bindTrial works out the
 * remaining trial days from a start day that is stored the first time it is read. bindInvite first
 * shows the cached referral counts and invite code, then refreshes both the cache and the views
 * from ApiService on a background thread. bindMember lays out two tier rows whose taps go through
 * AccessGate, and the shared helpers give every card the same spacing and colours.
 */
package com.fendavel.xingyu.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.fendavel.xingyu.R
import com.fendavel.xingyu.access.AccessGate
import com.fendavel.xingyu.network.ApiService
import java.util.Calendar
import kotlin.math.max

/**
 * 「成长」页的三张卡片：免费体验、邀请好友、会员档位。
 *
 * UI 风格：`bg_card` 卡片 + 金色标题竖条 + 表格式进度条
 */
object GrowthEntrance {

    // ---- 使用量计数（本地 SharedPreferences） ---------------------------

    private const val TRIAL_TOTAL_DAYS = 30

    /**
     * Returns a day index for the local calendar date. It truncates now to local midnight, adds
     * the zone offset so the UTC-based millisecond value falls on the same day number, then
     * divides by the milliseconds in a day. Example: local midnight in UTC+8 is 16:00 UTC the
     * previous day, and adding 8 hours moves it back onto the local date before dividing.
     */
    private fun todayEpochDay(): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        val local = c.timeInMillis + c.timeZone.getOffset(c.timeInMillis)
        return local / 86_400_000L
    }

    /**
     * The trial start, both referral counts and the cached invite code and link all live in this
     * one private preferences file.
     */
    private fun store(ctx: Context) =
        ctx.getSharedPreferences("growth_store", Context.MODE_PRIVATE)

    /** 体验期第一次总记到磁盘，不随天数变化 */
    private fun trialStartDay(ctx: Context): Long {
        val sp = store(ctx)
        // The start day is written only when the key is absent, so every later call returns the
        // first day ever seen rather than today.
        if (!sp.contains("trial_start_day")) {
            sp.edit().putLong("trial_start_day", todayEpochDay()).apply()
        }
        return sp.getLong("trial_start_day", todayEpochDay())
    }

    /**
     * Remaining days stop at zero: a start 31 days ago gives 30 - 31 = -1, which becomes 0. A
     * start day later than today gives a negative elapsed value and more than 30 days remaining.
     */
    private fun trialRemaining(ctx: Context): Int {
        val start = trialStartDay(ctx)
        val elapsed = (todayEpochDay() - start).toInt()
        return max(0, TRIAL_TOTAL_DAYS - elapsed)
    }

    // 后端对账结果；未拉取到时 fallback 0
    private fun regCount(ctx: Context) = store(ctx).getInt("reg_count", 0)
    /**
     * In this file both counts are written only by the background fetch in bindInvite.
     */
    private fun opCount(ctx: Context) = store(ctx).getInt("op_count", 0)

    /**
     * Goal counts that scale the referral progress bars: 3 registrations or 1 opened account fill
     * a bar.
     */
    private val REG_TARGET = 3
    private val OPEN_TARGET = 1

    // ---- px helpers -----------------------------------------------------

    private fun dp(ctx: Context, v: Int) =
        (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Each card is a vertical stack on the bg_card background, with an elevation of 1 dp converted
     * to px.
     */
    private fun card(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.bg_card)
        setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
        elevation = 1f * ctx.resources.displayMetrics.density
    }

    private fun cardParams() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )

    /**
     * With gold=true, a 4x16 dp gold bar comes before the title and the title gets 8 dp of left
     * padding to clear it. Without it there is no bar and no padding.
     */
    private fun titleRow(ctx: Context, title: String, gold: Boolean): LinearLayout {
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        if (gold) {
            row.addView(View(ctx).apply {
                setBackgroundColor(ctx.getColor(R.color.brand_gold))
                layoutParams = LinearLayout.LayoutParams(dp(ctx, 4), dp(ctx, 16))
            })
        }
        row.addView(TextView(ctx).apply {
            text = title; textSize = 20f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(ctx.getColor(R.color.text_primary))
            setPadding(dp(ctx, if (gold) 8 else 0), 0, 0, 0)
        })
        return row
    }

    /**
     * Secondary text with 6 dp of top padding; the colour defaults to text_secondary and bold is
     * opt-in.
     */
    private fun small(ctx: Context, text: String, colorRes: Int = R.color.text_secondary, bold: Boolean = false) =
        TextView(ctx).apply {
            this.text = text; textSize = 14f
            setTextColor(ctx.getColor(colorRes))
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(ctx, 6), 0, 0)
        }

    private fun progress(ctx: Context, cur: Int, target: Int, colorRes: Int) =
        ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The bar runs from 0 to 100 and cur is scaled against target, then clamped. For
            // example, 2 of 3 gives 66 and 5 of 3 gives 100. A zero target gives 0 instead of
            // dividing by zero.
            max = 100; progress = if (target > 0) (cur * 100f / target).toInt().coerceIn(0, 100) else 0
            progressTintList = ColorStateList.valueOf(ctx.getColor(colorRes))
            progressBackgroundTintList = ColorStateList.valueOf(ctx.getColor(R.color.color_flat))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 8)).apply { topMargin = dp(ctx, 6) }
        }

    private fun divider(ctx: Context) = View(ctx).apply {
        setBackgroundColor(ctx.getColor(R.color.divider))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 1)).apply { topMargin = dp(ctx, 12); bottomMargin = dp(ctx, 4) }
    }

    // ============ CARD 1 ==============

    fun bindTrial(ctx: Context, host: LinearLayout) {
        // done is the elapsed part of the 30 days, so 12 remaining gives 18 done. If it falls
        // outside 0..30, the progress helper clamps it.
        val remaining = trialRemaining(ctx)
        val done = TRIAL_TOTAL_DAYS - remaining
        host.addView(card(ctx).apply {
            addView(titleRow(ctx, "免费体验中", gold = true))
            addView(TextView(ctx).apply {
                text = "$remaining 天"; textSize = 26f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(ctx.getColor(R.color.brand_gold_text))
                setPadding(0, dp(ctx, 4), 0, 0)
            })
            addView(progress(ctx, done, TRIAL_TOTAL_DAYS, R.color.brand_gold))
            addView(small(ctx, "体验期内可免费使用行情 / K线 / 自选 / 盯盘 / 纯历史复盘与 AI 客服。\n到期后免费功能仍可用；若需纯客观“到价叫醒”，可升级 99 元/月。",
                R.color.text_secondary))
            addView(divider(ctx))
            addView(TextView(ctx).apply {
                text = "查看档位 · 升级来电提醒 →"
                textSize = 16f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(ctx.getColor(R.color.brand_red_dark))
                setPadding(0, dp(ctx, 8), 0, 0)
                // The tier passed to the dialog is read when the user taps, not when the card is
                // bound.
                setOnClickListener {
                    TierViews.showTiersDialog(ctx, AccessGate.currentTier(ctx))
                }
            })
        }, cardParams())
    }

    // ============ CARD 2 — 邀请好友（双向赠时长） ==============
    //
    // 推荐规则：
    //   · 推荐好友注册 → 你与被推荐人各赠体验时长
    //   · 被推荐人来银河开户 → 继续各送 45 天（推荐人 45 天 + 开户人 45 天）
    // 前端进度：后端返回 reg_count / op_count 与邀请码，缓存在本地
    fun bindInvite(ctx: Context, host: LinearLayout) {
        // The cached values are shown first. Before any fetch has succeeded they are 0 and an
        // empty code.
        val regCount = regCount(ctx); val opCount = opCount(ctx)
        val inviteCode = store(ctx).getString("my_invite_code", "") ?: ""
        // These lateinit views are assigned inside the card's apply block before the fetch thread
        // starts, so the refresh runnable can reach them.
        lateinit var tvReg: TextView
        lateinit var pbReg: ProgressBar
        lateinit var tvOp: TextView
        lateinit var pbOp: ProgressBar
        lateinit var tvShare: TextView
        host.addView(card(ctx).apply {
            addView(titleRow(ctx, "邀请好友 · 双向赠时长", gold = true))
            addView(small(ctx,
                "推荐好友注册 → 你与被推荐人各赠体验时长；\n被推荐人来银河开户 → 继续各送 45 天（推荐人 45 天 + 开户人 45 天）。",
                R.color.text_secondary))
            addView(divider(ctx))

            // ① 注册进度
            tvReg = TextView(ctx).apply {
                text = "① 推荐注册　已邀请 $regCount 人"
                textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(ctx.getColor(R.color.text_primary))
                setPadding(0, dp(ctx, 4), 0, 0)
            }
            addView(tvReg)
            pbReg = progress(ctx, regCount, REG_TARGET, R.color.brand_red)
            addView(pbReg)
            addView(small(ctx,
                "已推荐 $regCount 位好友注册体验，你与被推荐人各获体验时长（双向，注册每人 +5 天，上限 10 人）。",
                R.color.text_secondary))

            // ② 开户进度
            tvOp = TextView(ctx).apply {
                text = "② 好友在银河开户　已开户 $opCount 人"
                textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(ctx.getColor(R.color.text_primary))
                setPadding(0, dp(ctx, 10), 0, 0)
            }
            addView(tvOp)
            pbOp = progress(ctx, opCount, OPEN_TARGET, R.color.brand_gold)
            addView(pbOp)
            addView(small(ctx,
                "每 1 位被推荐人在银河开户：推荐人 +45 天、开户人 +45 天（双向各 45 天）。",
                R.color.text_secondary))
            addView(divider(ctx))

            // ③ 分享 + 展示邀请码（自动带上，点开注册即可绑定）
            tvShare = TextView(ctx).apply {
                text = "分享时自动带上你的专属邀请码，好友点开注册即可绑定。" +
                        if (inviteCode.isBlank()) "" else "\n　我的邀请码：$inviteCode"
                textSize = 16f; setTextColor(ctx.getColor(R.color.text_secondary))
                setPadding(0, dp(ctx, 2), 0, dp(ctx, 8))
            }
            addView(tvShare)
            addView(TextView(ctx).apply {
                text = "立即邀请好友 →"
                textSize = 16f; setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bg_btn_primary)
                setTextColor(ctx.getColor(R.color.white))
                setPadding(0, dp(ctx, 12), 0, dp(ctx, 12))
                // The bind-time code is passed only for the failure toast; tryShareInvite reads
                // the cache again to build the message.
                setOnClickListener { tryShareInvite(ctx, inviteCode) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 6) })
        }, cardParams())

        // 异步拉后端真实进度；成功后回刷绑定的 UI
        val refUi = ctx as? Activity
        // A main-looper Handler is created only when the context is an Activity; otherwise the
        // cache is still updated below.
        val uiHandler = refUi?.let { Handler(it.mainLooper) }
        Thread {
            // Any exception from the fetch, the casts or the cache write is swallowed, so the
            // cached values stay on screen.
            try {
                val r = ApiService.fetchReferral(ctx)
                // The result is read by position: code, link, registration count, then open count.
                // At least five entries are required, and any entry of the wrong type falls back
                // to an empty string or 0.
                if (r != null && r.size >= 5) {
                    val code = r[0] as? String ?: ""; val link = r[1] as? String ?: ""
                    val rc = r[2] as? Int ?: 0; val oc = r[3] as? Int ?: 0
                    // The cache is written before the views are updated, so a later bind or share
                    // uses the fetched values even if no view is refreshed.
                    store(ctx).edit().putInt("reg_count", rc).putInt("op_count", oc)
                        .putString("my_invite_code", code).putString("my_invite_link", link).apply()
                    // 需在主线程回刷，否则 setText 会在后台线程触发
                    val runnable = Runnable {
                        tvReg.text = "① 推荐注册　已邀请 $rc 人"
                        tvOp.text = "② 好友在银河开户　已开户 $oc 人"
                        // Integer arithmetic here, for example 2 * 100 / 3 = 66, matching the
                        // float path in progress() for these counts.
                        pbReg.progress = (rc * 100 / REG_TARGET).coerceIn(0, 100)
                        pbOp.progress = (oc * 100 / OPEN_TARGET).coerceIn(0, 100)
                        // 用后端下发的专属邀请码刷新分享提示
                        if (code.isNotBlank()) {
                            // The share hint is rewritten only when the fetch returned a code;
                            // otherwise the text built at bind time stays.
                            tvShare.text = "分享时自动带上你的专属邀请码，好友点开注册即可绑定。\n　我的邀请码：$code"
                        }
                    }
                    if (uiHandler != null) uiHandler.post(runnable)
                    else refUi?.runOnUiThread(runnable)
                }
            } catch (e: Exception) { /* 静默 */ }
        }.start()
    }

    // 分享时重新读取本地缓存的邀请码 / 链接；失败时提示绑定时的邀请码
    private fun tryShareInvite(ctx: Context, myCode: String) {
        try {
            val code = store(ctx).getString("my_invite_code", "") ?: ""
            val link = store(ctx).getString("my_invite_link", "") ?: ""
            // When no link is cached, a register URL is built instead, with a ref parameter added
            // only when a code exists.
            val appDl = if (link.isBlank()) "https://invite.example/register.html${if (code.isBlank()) "" else "?ref=$code"}" else link
            val msg = "推荐你下载【星语·信号管家】App，免费体验行情盯盘与客观复盘！\n" +
                    "注册双方各赠体验时长；来银河开户再各得 45 天。\n" +
                    "我的专属邀请码：$code\n$appDl"
            val i = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"; putExtra(Intent.EXTRA_TEXT, msg)
            }
            // The chooser wraps the send intent. If starting it throws, for example when nothing
            // can handle it, the catch shows the bind-time code in a toast.
            ctx.startActivity(Intent.createChooser(i, "邀请好友"))
        } catch (e: Exception) {
            Toast.makeText(ctx, "无法唤起分享，请手动复制邀请码 $myCode", Toast.LENGTH_SHORT).show()
        }
    }

    // ============ CARD 3 — 会员（两档） ==============

    fun bindMember(ctx: Context, host: LinearLayout) {
        host.addView(card(ctx).apply {
            addView(titleRow(ctx, "会员 · 来电提醒两档", gold = true))
            addView(small(ctx, "带预测 / 建议的能力仅对签约投顾开放；历史复盘与行情始终免费。", R.color.text_secondary))
            addView(divider(ctx))
            // ---- 档位 1：来电提醒 · 99 元/月 ----
            addView(tierRow(ctx,
                "99 元/月", "未签投顾 · 纯客观叫醒", "到价 / 触发信号电话叫醒，无任何买卖建议 · 外部券商客户也可开通",
                "开通来电提醒 →", R.color.brand_red) {
                // The callback given to requireRing only shows a toast; this row keeps no state of
                // its own.
                AccessGate.requireRing(ctx) { Toast.makeText(ctx, "已开通来电提醒或正在开通，请等待回调确认", Toast.LENGTH_SHORT).show() }
            })
            addView(divider(ctx))
            // ---- 档位 2：签约投顾 · 按天计费 ----
            addView(tierRow(ctx,
                "¥16.67/天 · 财富星签约", "签投顾 · 解锁全策略",
                "按天计费：每日约 ¥16.67 从账户代扣，解锁选股 / 目标价 / 仓位 / 策略建议 / 持仓诊断 · 需来银河开户并签约",
                "咨询开通签约投顾 →", R.color.brand_gold) {
                // As with the first tier, the callback only shows a confirmation toast.
                AccessGate.requireAdvisor(ctx) { Toast.makeText(ctx, "已开通财富星签约投顾", Toast.LENGTH_SHORT).show() }
            })
            addView(small(ctx, "签约后可选加装：来电提醒 ¥199/月（付平台 · 带投顾建议）", R.color.text_secondary))
            addView(small(ctx, "※ 以上价格与规则仅供展示，实际以银河标准签约流程为准。历史表现不代表未来收益，不构成投资建议，不荐股。", R.color.text_light))
        }, cardParams())
    }

    /**
     * Builds one tier block: a price in the accent colour, a tag, a description, then a tappable
     * action text in the same accent colour that forwards taps to onClick.
     */
    private fun tierRow(
        ctx: Context, price: String, tag: String, desc: String, ctaText: String, accentRes: Int, onClick: () -> Unit
    ) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(ctx, 8), 0, dp(ctx, 8))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(ctx).apply { this.text = price; textSize = 26f; setTypeface(typeface, Typeface.BOLD); setTextColor(ctx.getColor(accentRes)) })
            addView(TextView(ctx).apply { this.text = tag; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(ctx.getColor(R.color.text_primary)); setPadding(0, dp(ctx, 2), 0, 0) })
            addView(small(ctx, desc, R.color.text_secondary))
        })
        addView(TextView(ctx).apply {
            this.text = ctaText; textSize = 16f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(ctx.getColor(accentRes)); setPadding(0, dp(ctx, 8), 0, 0)
            setOnClickListener { onClick() }
        })
    }
}
