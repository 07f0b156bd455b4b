/*
 * Shows a full-screen alert card over the lock screen for one stock signal, and sounds an alarm
 * and vibrates until the card is closed. onCreate builds the whole view tree in code and reads the
 * Intent extras that launch() writes. It fills the card with those extras, then starts the
 * ringtone and vibration. A background thread fetches the realtime quote, the K-line and the
 * watchlist, and posts one render() call back to the UI thread, which overwrites the first values.
 * Closing the card calls finish(), and onDestroy then stops the sound and the vibration.
 */
package com.fendavel.xingyu.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.fendavel.xingyu.R
import com.fendavel.xingyu.network.ApiService

import kotlin.concurrent.thread

/**
 * 全屏锁屏决策卡。
 *
 * 数据来源：Intent extras（name/code/type/price/time/reason/grade）；
 * 后台异步拉取实时行情、K 线与自选持仓，补「当前价 + 涨跌幅 + 持仓浮盈亏」。
 * 铃声 + 震动在 onCreate 开始，onDestroy 停止。
 */
class AlertFullScreenActivity : Activity() {

    /**
     * Kept as fields so onDestroy can stop what startAlert started; each stays null if its setup
     * failed.
     */
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    // 视图 id（运行时 findViewById）
    private val ID_CARD        = R.id.dc_card
    /**
     * View ids assigned in buildUi and looked up later by setViewText, bindBase and render, so both
     * sides must use the same constant.
     */
    private val ID_TYPE        = R.id.dc_type_tag
    private val ID_GRADE_CHIP  = R.id.dc_max_price_chip
    private val ID_STOCK       = R.id.dc_stock
    private val ID_TIME        = R.id.dc_time
    private val ID_PRICE       = R.id.dc_price
    private val ID_CHG         = R.id.dc_change
    private val ID_REASON      = R.id.dc_reason
    private val ID_COST        = R.id.dc_holding_cost
    private val ID_POS         = R.id.dc_holding_pos
    private val ID_PL          = R.id.dc_holding_pl
    private val ID_PL_CHIP     = R.id.dc_holding_pl_chip
    private val ID_HOLDING_NONE = R.id.dc_holding_none
    private val ID_DISCLAIMER  = R.id.dc_disclaimer

    // 入参
    private var name = ""
    /**
     * Filled from the extras in onCreate. The background thread can also replace type with the
     * type of the first live signal.
     */
    var code = ""
    var type = ""
    var reason = ""
    var grade = ""

    /**
     * The order matters: the view tree must exist before bindBase looks views up, and the extras
     * must be read before bindBase and fetchLive use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27+ uses the activity methods. Older releases use window flags instead, and only
        // that path also adds FLAG_KEEP_SCREEN_ON.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            )
        }
        // Hides the status and navigation bars. With IMMERSIVE_STICKY, a swipe only shows them for
        // a short time.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        setContentView(buildUi())

        // 入参
        name = intent.getStringExtra(EXTRA_NAME) ?: ""
        code = intent.getStringExtra(EXTRA_CODE) ?: ""
        type = intent.getStringExtra(EXTRA_TYPE) ?: "信号"
        reason = intent.getStringExtra(EXTRA_REASON) ?: ""
        grade = intent.getStringExtra(EXTRA_GRADE) ?: ""
        // A missing price reads as 0.0, which bindBase treats as unknown and leaves the price view
        // empty.
        val triggerPrice = intent.getDoubleExtra(EXTRA_PRICE, 0.0)
        val triggerTime = intent.getStringExtra(EXTRA_TIME) ?: "检测中"

        bindBase(triggerPrice, triggerTime)
        startAlert()
        fetchLive(triggerPrice)
    }

    /**
     * Puts the launch-time values on the card so it is readable before any network reply arrives.
     */
    private fun bindBase(price: Double, time: String) {
        setViewText(ID_TYPE, type)
        setViewText(ID_TIME, "触发时间  $time")
        // A blank reason falls back to a fixed neutral notice.
        setViewText(ID_REASON, reason.ifBlank { "已触及信号关注线（客观提示，不构成买卖建议）" })
        if (price > 0) setViewText(ID_PRICE, "%.2f".format(price))
        // 名称（大字）+ 代码（小字）
        val stockWrap = findViewById<LinearLayout?>(R.id.dc_stock_wrap)
        // Drops the empty placeholder children added in buildUi and adds the real name and code. A
        // blank name shows the code in the large label instead.
        stockWrap?.removeAllViews()
        val codeSmall = TextView(this).apply {
            text = code
            setTextColor(ContextCompat.getColor(context, R.color.dc_text_dim)); textSize = 14f
            letterSpacing = 0.08f; textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        stockWrap?.apply {
            addView(bigLabel(name.ifBlank { code }, 30f, bold = true))
            addView(codeSmall, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) })
        }
        // 评级 chip：有 grade 就显示其首字
        if (grade.isNotBlank()) {
            (findViewById<View?>(ID_GRADE_CHIP) as? TextView)?.let {
                // grade is non-blank here, so it has a first character. For example, grade "AB"
                // shows "评A A".
                it.text = "评A ${grade.substring(0, 1)}"
            }
            findViewById<View?>(ID_GRADE_CHIP)?.visibility = View.VISIBLE
        }
    }

    /**
     * Builds a centered TextView in the high-contrast colour, with its size in sp and an optional
     * bold face.
     */
    private fun bigLabel(text: String, sp: Float, bold: Boolean) = TextView(this).apply {
        this.text = text; setTextColor(ContextCompat.getColor(context, R.color.dc_text_hi)); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        if (bold) setTypeface(typeface, Typeface.BOLD); textAlignment = View.TEXT_ALIGNMENT_CENTER
    }

    /** 后台补齐「当前价 + 涨跌幅 + 持仓」。 */
    private fun fetchLive(fallbackPrice: Double) {
        // Runs three network calls one after another, off the main thread. Each call has its own
        // try block, so if one fails the others still supply data. Values that are never fetched
        // keep their fallback or stay null.
        thread {
            var livePrice = fallbackPrice
            var liveReason = reason
            var liveGrade = grade
            try {
                val rt = ApiService.fetchRealtime(this, code)
                val p = rt.optDouble("current_price", 0.0)
                // Only a positive realtime price replaces the launch price.
                if (p > 0) livePrice = rt.optDouble("current_price")
                val sigs = rt.optJSONArray("signals")
                if (sigs != null && sigs.length() > 0) {
                    val s0 = sigs.getJSONObject(0)
                    val t = s0.optString("type", ""); if (t.isNotBlank()) type = t
                    // A reason or grade from the live signal is used only when the intent gave
                    // none.
                    if (liveReason.isBlank()) liveReason = s0.optString("reason", "")
                    if (liveGrade.isBlank()) liveGrade = s0.optString("grade", "")
                }
            } catch (_: Exception) {}
            // 涨跌幅：用 K 线末两根收盘计算，失败留 null
            var chg: Double? = null
            try {
                val kl = ApiService.fetchKline(this, code, 120)
                val ohlc = kl.optJSONArray("ohlc")
                // Needs at least two rows. Index 1 of each row is read as the close, and a
                // non-positive close leaves chg null. Example: prevClose 10.00 and lastClose 10.50
                // give (10.50 − 10.00) / 10.00 × 100 = 5.0.
                if (ohlc != null && ohlc.length() >= 2) {
                    val last = ohlc.getJSONArray(ohlc.length() - 1)
                    val prev = ohlc.getJSONArray(ohlc.length() - 2)
                    val lastClose = last.optDouble(1, 0.0)
                    val prevClose = prev.optDouble(1, 0.0)
                    if (lastClose > 0 && prevClose > 0) {
                        chg = (lastClose - prevClose) / prevClose * 100.0
                        // 没有实时价时用最新收盘价
                        if (livePrice <= 0) livePrice = lastClose
                    }
                }
            } catch (_: Exception) {}
            // 持仓：从自选取 costPrice/positionPct
            var cost: Double? = null; var pos: Double? = null
            try {
                val (watch, _) = ApiService.fetchWatchlist(this)
                // Matches an exact code, or a code that is a suffix of the other. For example,
                // code "600519" matches a watchlist code "SH600519". Only the first match is used.
                watch.firstOrNull { it.code == code || it.code.endsWith(code) || code.endsWith(it.code) }?.let {
                    cost = it.costPrice; pos = it.positionPct
                }
            } catch (_: Exception) {}

            // Views may be touched only on the UI thread, so all results go through a single
            // posted render call.
            runOnUiThread { render(livePrice, chg, cost, pos, liveReason, liveGrade) }
        }
    }

    /**
     * Overwrites the launch-time values with the live ones. It is called once, on the UI thread,
     * after fetchLive finishes.
     */
    private fun render(livePrice: Double, chg: Double?, cost: Double?, pos: Double?, r: String, g: String) {
        if (livePrice > 0) {
            setViewText(ID_PRICE, "%.2f".format(livePrice))
            (findViewById<View>(ID_PRICE) as? TextView)?.setTextColor(ContextCompat.getColor(this, R.color.dc_text_hi))
        }
        // 涨跌幅
        val ct = findViewById<TextView>(ID_CHG) ?: return
        // Example: chg −1.234 is formatted as "-1.23%  ▼" in the down colour. For chg 0, the "+"
        // is added but no arrow, giving "+0.00%" in the flat colour.
        if (chg != null) {
            val chgColor = when {
                chg > 0 -> ContextCompat.getColor(this, R.color.dc_up)
                chg < 0 -> ContextCompat.getColor(this, R.color.dc_down)
                else -> ContextCompat.getColor(this, R.color.dc_flat)
            }
            ct.text = "${if (chg >= 0) "+" else ""}%.2f%%".format(chg) + when { chg > 0 -> "  ▲"; chg < 0 -> "  ▼"; else -> "" }
            ct.setTextColor(chgColor)
            ct.textSize = 16f
        } else {
            // 无涨跌幅：显示"最新"价兜底（livePrice 不是昨日收盘）
            val closeStr = if (livePrice > 0) "%.2f".format(livePrice) else "--"
            ct.text = "最新 $closeStr"
            ct.setTextColor(ContextCompat.getColor(this, R.color.dc_text_dim))
        }
        // 信号类型：实时信号可能已换了 type
        setViewText(ID_TYPE, type)
        // 信号逻辑
        if (r.isNotBlank()) setViewText(ID_REASON, r)
        // 评级 chip 刷新
        if (g.isNotBlank()) {
            (findViewById<View?>(ID_GRADE_CHIP))?.let {
                // 评A chip 与基础绑定同格式（首字），刷新为实时 grade 并显示
                (it as? TextView)?.text = "评A ${g.substring(0, 1)}"
                it.visibility = View.VISIBLE
            }
        }
        // 持仓浮盈亏
        val noneView = findViewById<View>(ID_HOLDING_NONE)
        // The holding block is filled only for a matched watchlist entry with a positive cost.
        // Otherwise the not-in-watchlist hint is shown.
        if (cost != null && cost > 0) {
            // Example: cost 8.00 and livePrice 10.00 give (10.00 − 8.00) / 8.00 × 100 = 25.0,
            // shown as "+25.00%". With no price, the P/L view keeps "—".
            val pl = if (livePrice > 0) (livePrice - cost) / cost * 100.0 else null
            setViewText(ID_COST, "%.2f".format(cost))
            // pos 30.0 is shown as "30.0%", and null is shown as "--".
            setViewText(ID_POS, "${pos ?: "--"}${if (pos != null) "%" else ""}")
            if (pl != null) {
                val pt = findViewById<TextView>(ID_PL) ?: return
                pt.text = "${if (pl >= 0) "+" else ""}%.2f%%".format(pl)
                pt.setTextColor(ContextCompat.getColor(this, when { pl > 0 -> R.color.dc_up; pl < 0 -> R.color.dc_down; else -> R.color.dc_flat }))
                pt.textSize = 16f
                pt.setTypeface(pt.typeface, Typeface.BOLD)
                // 浮盈亏胶囊
                pt.setBackgroundResource(R.drawable.bg_ring_glow)
                pt.setPadding(dp(12), dp(5), dp(12), dp(5))
                pt.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
            findViewById<View?>(ID_PL_CHIP)?.visibility = View.VISIBLE   // dc-holding-pl-chip 胶囊
            noneView?.visibility = View.GONE
        } else {
            noneView?.visibility = View.VISIBLE
        }
    }

    /**
     * Both steps have their own try block, so a failed ringtone does not stop the vibration.
     */
    private fun startAlert() {
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared, and player
            // then stays null. The alarm attributes go to create, which sets them before it
            // prepares the player; set after prepare they would not take effect.
            val uri = Uri.parse("android.resource://$packageName/${R.raw.ringtone}")
            player = MediaPlayer.create(this, uri, null,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                    getSystemService(AudioManager::class.java).generateAudioSessionId()
                )?.apply {
                // Restarting on completion makes the ringtone loop until onDestroy stops it.
                setOnCompletionListener { start() }
                start()
            }
        } catch (_: Exception) {}
        try {
            // The pattern is 0 ms delay, then 600 ms on and 260 ms off, with a third 600 ms pulse.
            // Repeat index 0 replays the whole pattern until cancel().
            vibrator = (getSystemService(VIBRATOR_SERVICE) as? Vibrator)?.also { v ->
                val pattern = longArrayOf(0, 600, 260, 600, 260, 600)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    v.vibrate(VibrationEffect.createWaveform(pattern, 0))
                else
                    @Suppress("DEPRECATION") v.vibrate(pattern, 0)
            }
        } catch (_: Exception) {}
    }

    /** 完全在代码里构建 UI。 */
    private fun buildUi(): View {
        // Builds a vertical stack: logo row, decision card, holding card, disclaimer, close button
        // and brand line. The views that are filled later get the ID_* ids.
        val ctx: Context = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_decision_bg)
            gravity = Gravity.CENTER
        }
        // 主内容（scrollable for small screens）
        val scroll = ScrollView(ctx).apply {
            // With fillViewport, the content fills the screen when it is short and scrolls when it
            // is tall.
            isFillViewport = true
            setBackgroundResource(R.drawable.bg_decision_bg)
        }
        val main = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(46), dp(24), dp(30))
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        scroll.addView(main, ViewGroup.LayoutParams(-1, -2))
        root.addView(scroll, ViewGroup.LayoutParams(-1, -1))

        // 顶部：星标 + 标题
        val logoRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val star = TextView(ctx).apply { text = "✦"; setTextColor(ContextCompat.getColor(ctx, R.color.brand_gold_text)); textSize = 16f }
        val word = TextView(ctx).apply {
            text = "星语 · 锁屏决策卡"
            setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_mid)); textSize = 14f; letterSpacing = 0.14f
        }
        logoRow.addView(star); logoRow.addView(word, lpW().apply { leftMargin = dp(6) })
        main.addView(logoRow, lp().apply { bottomMargin = dp(12) })

        // ====== 决策卡 ======
        val card = LinearLayout(ctx).apply {
            id = ID_CARD
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_glass_card)
            setPadding(dp(22), dp(22), dp(22), dp(18))
        }
        // 1) 顶部：信号徽章 + 评级 chip（默认隐藏）+ 触发时间
        val topBar = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val typeChip = TextView(ctx).apply {
            this.id = ID_TYPE
            setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_hi)); textSize = 16f; setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.bg_signal_chip); setPadding(dp(12), dp(6), dp(12), dp(6))
            setTextColor(ContextCompat.getColor(ctx, R.color.dc_up))
        }
        topBar.addView(typeChip)
        val gradeChip = TextView(ctx).apply {
            // Hidden until bindBase or render finds a non-blank grade.
            this.id = ID_GRADE_CHIP; visibility = View.GONE   // 有星评时显示
            text = "评A A"; setTextColor(ContextCompat.getColor(ctx, R.color.brand_gold_text)); textSize = 14f; setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.bg_gold_chip); setPadding(dp(9), dp(4), dp(9), dp(4))
        }
        topBar.addView(gradeChip, lpW().apply { leftMargin = dp(8) })
        // A zero-width spacer with weight 1 takes the free space and pushes the trigger time to
        // the right edge.
        topBar.addView(View(ctx).apply { }, LinearLayout.LayoutParams(0, dp(1), 1f))
        val timeText = TextView(ctx).apply { this.id = ID_TIME; setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_dim)); textSize = 14f }
        topBar.addView(timeText)
        card.addView(topBar, lp())

        // 2) 股票名称 大字（中心）+ 代码小字
        val stockWrap = LinearLayout(ctx).apply {
            this.id = R.id.dc_stock_wrap
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            // Placeholder children, which bindBase clears and rebuilds with the real name and
            // code.
            addView(bigLabel("", 30f, bold = true))
            val code = TextView(ctx).apply { setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_dim)); textSize = 14f }
            addView(code, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) })
        }
        card.addView(stockWrap, lp().apply { topMargin = dp(18) })

        // 3) 当前价 + 涨跌幅
        val priceRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(8))
        }
        val priceText = TextView(ctx).apply {
            this.id = ID_PRICE; setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_hi)); textSize = 40f
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.bg_ring_glow)
            setPadding(dp(18), dp(4), dp(18), dp(4))
        }
        val chgText = TextView(ctx).apply {
            // This placeholder text stays until render replaces it.
            this.id = ID_CHG; text = "拉取行情…"; setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_dim)); textSize = 16f
        }
        priceRow.addView(priceText)
        priceRow.addView(chgText, lpW().apply { leftMargin = dp(14) })
        card.addView(priceRow, lp().apply { topMargin = dp(6) })

        // 4) 信号逻辑
        card.addView(View(ctx).apply { setBackgroundColor(ContextCompat.getColor(ctx, R.color.dc_glass_stroke)) }, LinearLayout.LayoutParams(-1, dp(1)).apply {
            topMargin = dp(14); bottomMargin = dp(12)
        })
        card.addView(smallLabel(ctx, "信号逻辑"), lp())
        val reasonText = TextView(ctx).apply {
            this.id = ID_REASON; setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_mid)); textSize = 16f
            setLineSpacing(0f, 1.2f); setPadding(dp(0), dp(4), dp(0), dp(6))
        }
        card.addView(reasonText, lp())

        main.addView(card, lp())

        // ====== 我的持仓卡：成本价 / 仓位 / 当前浮盈亏 ======
        val holding = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_glass_card_deep)
            setPadding(dp(16), dp(14), dp(16), dp(14))
        }
        val hTitle = TextView(ctx).apply { text = "我的持仓"; setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_hi)); textSize = 16f; setTypeface(typeface, Typeface.BOLD) }
        holding.addView(hTitle, lp())
        val hRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        hRow.addView(holdingCell(ctx, "成本价", ID_COST, "—"))
        hRow.addView(holdingCell(ctx, "仓位", ID_POS, "—"))
        // 当前浮盈亏：右对齐
        val plCell = holdingCell(ctx, "当前浮盈亏", ID_PL, "—")
        plCell.gravity = Gravity.END
        // The spacer (weight 1) and the P/L cell (width 0, weight 1.3) share the space left after
        // the cost and position cells, which wrap their content.
        hRow.addView(View(ctx), LinearLayout.LayoutParams(0, dp(1), 1f))
        hRow.addView(plCell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f))
        holding.addView(hRow, lp().apply { topMargin = dp(6) })
        holding.addView(TextView(ctx).apply {
            // The visibility of this hint is set only by render, depending on whether a holding
            // cost was found.
            id = ID_HOLDING_NONE; text = "这只票还未加入我的自选 · 可在「盯盘」中添加以看持仓浮盈"
            setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_dim)); textSize = 14f
            setPadding(0, dp(4), 0, dp(2))
        }, lp().apply { topMargin = dp(6) })
        main.addView(holding, lp().apply { topMargin = dp(14) })

        // ====== 免责声明 ======
        val disc = TextView(ctx).apply {
            id = ID_DISCLAIMER
            text = "仅供参考，不构成投资建议"
            setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_dim)); textSize = 14f; gravity = Gravity.CENTER
        }
        main.addView(disc, lp().apply { topMargin = dp(12) })

        // ====== 「知道了」关闭 ======
        val close = TextView(ctx).apply {
            text = "知道了"; setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_hi)); textSize = 16f
            setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_glass_close)
            setPadding(0, dp(16), 0, dp(16))
            // finish() leads to onDestroy, which also stops the alarm.
            setOnClickListener { finish() }
        }
        main.addView(close, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })

        // 底部品牌
        val brand = TextView(ctx).apply {
            text = "✦ 星语信号管家"; setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_dim)); textSize = 14f; gravity = Gravity.CENTER
            letterSpacing = 0.2f
        }
        main.addView(brand, lp().apply { topMargin = dp(16) })

        return root
    }

    /** 持仓单元格：上 label dim，下 value（加粗）。 */
    private fun holdingCell(ctx: Context, label: String, valueId: Int, initial: String): LinearLayout {
        val cell = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(0), dp(2), dp(8), dp(2))
        }
        cell.addView(TextView(ctx).apply { text = label; setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_dim)); textSize = 14f })
        cell.addView(TextView(ctx).apply {
            this.id = valueId; text = initial; setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_hi)); textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) })
        return cell
    }

    private fun smallLabel(ctx: Context, text: String) = TextView(ctx).apply {
        this.text = text; setTextColor(ContextCompat.getColor(ctx, R.color.dc_text_dim)); textSize = 16f; letterSpacing = 0.10f
    }

    /**
     * Does nothing when the id is missing or the view is not a TextView.
     */
    private fun setViewText(id: Int, text: String) = (findViewById<View>(id) as? TextView)?.apply { this.text = text }
    private fun lp() = LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT)
    private fun lpW() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    override fun onDestroy() {
        super.onDestroy()
        // The two releases are guarded separately, so a failing player still lets the vibration be
        // cancelled.
        try { player?.stop(); player?.release() } catch (_: Exception) {}
        try { vibrator?.cancel() } catch (_: Exception) {}
    }

    /**
     * The extra keys are shared by launch(), which writes them, and onCreate, which reads them.
     */
    companion object {
        const val EXTRA_NAME = "extra_name"
        const val EXTRA_CODE = "extra_code"
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_PRICE = "extra_price"
        const val EXTRA_TIME = "extra_time"
        const val EXTRA_REASON = "extra_reason"
        const val EXTRA_GRADE = "extra_grade"

        @JvmStatic
        fun launch(
            context: Context,
            name: String,
            code: String,
            type: String,
            price: Double,
            time: String,
            reason: String = "",
            grade: String = "",
        ) {
            val intent = Intent(context, AlertFullScreenActivity::class.java).apply {
                // NEW_TASK is required when the context is not an Activity, such as a service or a
                // receiver.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(EXTRA_NAME, name)
                putExtra(EXTRA_CODE, code)
                putExtra(EXTRA_TYPE, type)
                putExtra(EXTRA_PRICE, price)
                putExtra(EXTRA_TIME, time)
                putExtra(EXTRA_REASON, reason)
                putExtra(EXTRA_GRADE, grade)
            }
            context.startActivity(intent)
        }
    }
}
