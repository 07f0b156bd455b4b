/*
 * Shows pivot-based conditional-order prices for one stock code. onCreate builds the view tree in
 * code, then doLoad fetches the parameter JSON on the IO dispatcher, and render turns it into
 * either an error or sign-up panel or a body of price figures, an intraday chart, a level table
 * and a help dialog. The fetched JSONObject is passed unchanged to every builder and click
 * handler, so the image generator and help text read the same fields the screen shows. A separate
 * coroutine polls intraday data every 30 seconds while a chart exists. Generating the fill-in
 * image picks a buy or sell side, draws it on a bitmap, saves it through MediaStore and previews
 * it.
 */
package com.fendavel.xingyu.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextPaint
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.fendavel.xingyu.R
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.util.AppCoroutine

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 枢轴·条件单页：展示低吸/高抛触发价、当日分时与七个价位，一键生成填报单图存相册。
 */
class PivotCondActivity : AppCompatActivity() {

    /**
     * SupervisorJob keeps one failing child from cancelling a running load.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + AppCoroutine.handler)
    /**
     * loading doubles as the in-progress flag: doLoad refuses to start while it is VISIBLE, so
     * buildUi must create these views before any load.
     */
    private lateinit var loading: ProgressBar; private lateinit var hintView: TextView
    private lateinit var bodyBox: LinearLayout
    private lateinit var actionBtn: TextView
    /**
     * The retry buttons on the error and sign-up panels call through this; onCreate points it at
     * doLoad, so a tap re-requests lastCode.
     */
    private var onRetry: (() -> Unit)? = null
    /**
     * lastCode is the only input doLoad and fetchPivotJson read; lastResult holds the text
     * onCopyClick last put on the clipboard.
     */
    internal var lastCode: String = ""; private var lastResult: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // buildUi must run first: it assigns loading, hintView and bodyBox, and it gives the back
        // and refresh views the ids looked up below.
        setContentView(buildUi())
        findViewById<View>(R.id.sd_back).setOnClickListener { finish() }
        actionBtn = findViewById(R.id.sd_refresh)
        actionBtn.setOnClickListener { doLoad() }
        onRetry = ::doLoad

        // A missing extra becomes empty; a blank code skips the first load and leaves lastCode
        // empty, so a later refresh tap only shows a toast.
        val code = intent.getStringExtra(EXTRA_CODE) ?: ""
        if (code.isNotBlank()) { lastCode = code; doLoad() }
    }

    internal fun doLoad() {
        // Ignores a second tap while a request is running, so two renders never append into
        // bodyBox at once.
        if (loading.visibility == View.VISIBLE) return
        if (lastCode.isEmpty()) { toast("缺少股票代码"); return }
        loading.visibility = View.VISIBLE; actionBtn.isEnabled = false
        // Old content is cleared before the request, so the body stays empty, with only the
        // progress bar showing, until render fills it.
        hintView.visibility = View.GONE; bodyBox.removeAllViews()

        scope.launch {
            // The network call runs off the main thread; the rest of this block resumes on Main
            // from the scope, which is why it can touch views directly.
            val r = withContext(Dispatchers.IO) { fetchPivotJson() }
            // Loading is hidden before render, so the guard in doLoad is released even when render
            // shows an error.
            loading.visibility = View.GONE; actionBtn.isEnabled = true
            render(lastCode, r)
        }
    }

    /** 主请求加载；网络异常时返回带 _net_error 标记的对象。 */
    internal fun fetchPivotJson(): JSONObject = try {
        // Any exception from the call turns into an object whose only key is _net_error, which
        // render checks first.
        ApiService.fetchPivotParam(this, lastCode)
    } catch (_: Exception) {
        JSONObject().put("_net_error", true)
    }

    private fun render(code: String, d: JSONObject) {
        // The checks run in a fixed order and each one returns: network flag, login, signing,
        // trial quota, then ok. A reply with ok false and a non-blank error shows that text;
        // otherwise it shows the generic message. Example: {"ok":false} shows the generic message,
        // while {"need_auth":true,"ok":true} still shows the login message.
        if (d.optBoolean("_net_error")) { showError("服务端测算中，请稍后重试"); return }
        if (d.optBoolean("need_auth")) { showError("请先登录后再查看"); return }
        // A signing-required reply swaps the body for the sign-up panel instead of the error
        // panel; that panel's button still re-runs the load.
        if (d.optBoolean("need_signed")) {
            showSignWall("枢轴策略参数为签约投顾专享，签约后即可解锁完整策略价码")
            return
        }
        if (d.optBoolean("trial_expired")) { showError("本功能免费额度暂时用完啦，稍后再试一次"); return }
        if (!d.optBoolean("ok", false)) {
            val err = d.optString("error", ""); if (err.isNotBlank()) { showError(err); return }
            showError("服务端测算中，请稍后重试"); return
        }

        // A blank or missing name falls back to the code, so the title and the image text never
        // come out empty.
        val name = d.optString("name").ifBlank { code }
        val state = d.optString("state", "")
        // buy and sell may be absent; the prices below then become 0, which the cells show as "--"
        // and image generation treats as unavailable.
        val buy = d.optJSONObject("buy"); val sell = d.optJSONObject("sell")
        val galaxyMap = d.optJSONObject("galaxy_map")
        val disclaimerText = d.optString("disclaimer", "")
        val qty = d.optInt("qty", 0)
        // 买卖触发价取 buy/sell 的 trigger_price，缺失记 0
        val buyPrice = buy?.optDouble("trigger_price", 0.0) ?: 0.0
        val sellPrice = sell?.optDouble("trigger_price", 0.0) ?: 0.0

        // 1. 标题（股票名）
        bodyBox.addView(TextView(this).apply {
            text = name; textSize = 16f; setTextColor(getColor(R.color.text_primary))
            gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(8), 0, 0)
        })
        // 状态条：按 state 给一句人话
        bodyBox.addView(TextView(this).apply {
            // Only the two exact strings map to the weak and strong lines; any other value,
            // including empty, gets the range text.
            text = when (state) {
                "偏弱运行" -> "现在偏弱 · 逢低关注"
                "偏强运行" -> "现在偏强 · 逢高减仓"
                else -> "区间震荡 · 到了再做"
            }
            textSize = 14f; setTextColor(getColor(R.color.text_secondary)); gravity = Gravity.CENTER
            setPadding(0, dp(2), 0, 0)
        })

        // 2. 两个大数字：补·定价买入（低价）/ 减·定价卖出（高价）
        bodyBox.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding(0, dp(22), 0, 0)
            // Each cell has zero width and weight 1, so the two prices split the row evenly.
            addView(pxCell("低吸", buyPrice, "#1E8449"))
            addView(pxCell("高抛", sellPrice, "#C0392B"))
        })

        // 2.5 当日分时图
        addTimeShareSection(d, name, code, buyPrice, sellPrice)

        // 3. 小字：每笔多少股 + 「价已算好」说明
        bodyBox.addView(TextView(this).apply {
            // A qty of 0 or less, including a missing field, shows the generic editable-quantity
            // line.
            text = if (qty > 0) "每笔 $qty 股（可改）" else "数量可改"
            textSize = 14f; setTextColor(getColor(R.color.text_light))
            gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0)
        })
        bodyBox.addView(TextView(this).apply {
            text = "低吸/高抛价已算好 · 一键生成成交流水单，照着填即可下单"
            textSize = 14f; setTextColor(getColor(R.color.text_secondary))
            gravity = Gravity.CENTER; setPadding(0, dp(8), 0, 0)
        })

        // 4. 一键生成「填报单」图 → 存相册 → 照着这张填银河条件单
        bodyBox.addView(TextView(this).apply {
            text = "一键生成成交报价单"
            textSize = 16f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            background = rounded(dp(26), Color.parseColor("#C9A227"), 0, 0)
            setPadding(0, dp(16), 0, dp(16))
            // The click hands the whole reply plus the already derived prices to onMakeImage,
            // which re-reads state and the buy and sell objects from the same d.
            setOnClickListener { onMakeImage(d, name, code, buyPrice, sellPrice, qty) }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
        bodyBox.addView(TextView(this).apply {
            text = "生成后存相册 → 照着这张填进银河条件单 → 到价自动触发"
            textSize = 14f; setTextColor(getColor(R.color.text_secondary)); gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, 0)
        })

        // 5. 七个价位表
        addLevelsTable(d)

        // 6. ？说明弹框
        addHelpFold(name, state, d, buyPrice, sellPrice, qty)

        // 7. disclaimer（自带兜底）
        bodyBox.addView(disclaimer(
            disclaimerText.ifBlank {
                "策略服务客观换算参考参数，可填券商条件单优化持仓成本；模拟口径非承诺收益，不构成投资建议不荐股，买卖自行决策。"
            }
        ))
    }

    /** 单列价位：定价 label + 价格 + 目标色（低吸绿／高抛红） */
    private fun pxCell(label: String, price: Double, colorHex: String): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(10), 0, dp(10), 0)
            // Zero width with weight 1 lets the parent row share space equally between cells.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            addView(TextView(this@PivotCondActivity).apply {
                text = label; textSize = 14f; setTextColor(getColor(R.color.text_light))
            })
            addView(TextView(this@PivotCondActivity).apply {
                // Prices of 0 or below print as "--"; positive prices get two decimals, so 12.3
                // becomes "12.30".
                text = if (price > 0) "%.2f".format(price) else "--"
                textSize = 40f; setTextColor(Color.parseColor(colorHex))
                setTypeface(typeface, Typeface.BOLD)
            })
        }
    }

    /** 当日分时卡片：标题 + TimeShareChartView，并重启分时轮询。 */
    private fun addTimeShareSection(d: JSONObject, name: String, code: String,
                                    buyPrice: Double, sellPrice: Double) {
        val sec = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(20), 0, dp(4))
        }
        sec.addView(TextView(this).apply {
            text = "当日分时 · 压力/支撑一目了然"
            textSize = 14f; setTextColor(getColor(R.color.text_secondary)); gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(8))
        })
        val chart = TimeShareChartView(this).apply {
            // The chart has a fixed height of 230dp and fills the card width.
            layoutParams = LinearLayout.LayoutParams(-1, dp(230))
        }
        sec.addView(chart)
        bodyBox.addView(sec)
        // 先停掉旧的轮询再启动新的
        timesharePollJob?.cancel()
        // The returned Job is kept so the next render can cancel this loop before starting
        // another; without that, each refresh would add another 30-second loop writing to a
        // detached chart.
        timesharePollJob = pollTimeShare(chart, code)
    }

    /**
     * Only addTimeShareSection assigns and cancels this.
     */
    private var timesharePollJob: Job? = null

    /** 每 30 秒轮询一次分时数据 */
    fun pollTimeShare(chart: TimeShareChartView, code: String) = lifecycleScope.launch {
        // Fetches once immediately, then every 30 seconds until the job or lifecycleScope is
        // cancelled; delay is the point where cancellation takes effect.
        while (true) {
            val m = fetchTimeShare(code)
            // A failed or non-ok response leaves the chart's last data in place, and any exception
            // from setData is swallowed, so one bad payload does not stop the loop.
            if (!m.optBoolean("_net_error") && m.optBoolean("ok", false)) {
                try { chart.setData(m) } catch (_: Exception) { }
            }
            delay(30_000L)
        }
    }

    /**
     * Uses the same error convention as fetchPivotJson: failures become a _net_error object rather
     * than throwing into the polling loop.
     */
    private suspend fun fetchTimeShare(code: String): JSONObject = withContext(Dispatchers.IO) {
        try { ApiService.fetchPivotTimeshare(this@PivotCondActivity, code) } catch (_: Exception) { JSONObject().put("_net_error", true) }
    }

    /** 七个价位表：按 S3→R3 从低到高排列，价格 <=0 的档位跳过。 */
    private fun addLevelsTable(d: JSONObject) {
        val levels = d.optJSONArray("levels")
        // A missing or empty levels array adds nothing, not even the heading.
        if (levels == null || levels.length() == 0) return
        val levelNames = mapOf(
            "S3" to "支撑3", "S2" to "支撑2", "S1" to "支撑1", "P" to "中枢(轴心)",
            "R1" to "压力1", "R2" to "压力2", "R3" to "压力3"
        )
        val order = listOf("S3", "S2", "S1", "P", "R1", "R2", "R3")
        // Entries are keyed by their level string. A later entry with the same level replaces an
        // earlier one, and keys outside order, including an empty level, are never drawn.
        val byLevel = HashMap<String, JSONObject>()
        for (i in 0 until levels.length()) {
            // Entries that are not JSON objects are skipped.
            val item = levels.optJSONObject(i) ?: continue
            byLevel[item.optString("level")] = item
        }

        val sec = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(14), 0, 0)
        }
        sec.addView(TextView(this).apply {
            text = "这单的七个价位（从低到高）"
            textSize = 14f; setTextColor(getColor(R.color.text_secondary)); gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(8))
        })
        for (key in order) {
            val item = byLevel[key] ?: continue
            val price = item.optDouble("price", 0.0)
            if (price <= 0) continue
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(7), dp(14), dp(7))
                // The pivot row P gets a tinted background; every other row is white.
                background = rounded(dp(10),
                    if (key == "P") Color.parseColor("#F7F1DE") else parseColorBg("#FFFFFF"), 0, 0)
            }
            // R rows are red and S rows green; anything else, which only P can reach, is gold.
            val tone = when {
                key.startsWith("R") -> "#E74C3C"
                key.startsWith("S") -> "#1E8449"
                else -> "#8A6D1A"
            }
            row.addView(TextView(this).apply {
                text = key; textSize = 14f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.parseColor(tone))
                // The fixed 44dp key column keeps prices aligned across rows, and the price column
                // takes the remaining width.
                layoutParams = LinearLayout.LayoutParams(dp(44), -2)
            })
            row.addView(TextView(this).apply {
                text = "%.2f".format(price); textSize = 20f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(getColor(R.color.text_primary))
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { gravity = Gravity.CENTER_VERTICAL }
            })
            row.addView(TextView(this).apply {
                text = levelNames[key] ?: key; textSize = 12f
                setTextColor(getColor(R.color.text_light))
            })
            sec.addView(row)
        }
        bodyBox.addView(sec)
    }

    /**
     * A thin wrapper over Color.parseColor; an invalid hex string throws IllegalArgumentException.
     */
    private fun parseColorBg(hex: String): Int = Color.parseColor(hex)

    // 偏弱运行→买入单；偏强运行→卖出单；其余按可用触发价决定，两边都有则弹框让用户选方向。
    private fun onMakeImage(d: JSONObject, name: String, code: String, buyPrice: Double, sellPrice: Double, qty: Int) {
        // Example: state 偏弱运行 with buyPrice 0 and a sell trigger of 12.30 skips the forced branch,
        // finds only hasSell true, and makes a sell image.
        val state = d.optString("state", "")
        // Only the exact two state strings force a side, and only when that side has a trigger
        // price. Any other state, including empty, or a forced side without a price, falls
        // through to the availability check below.
        when (state) {
            "偏弱运行" -> if (buyPrice > 0) { doMakeImage(d, name, code, true, buyPrice, sellPrice, qty); return }
            "偏强运行" -> if (sellPrice > 0) { doMakeImage(d, name, code, false, buyPrice, sellPrice, qty); return }
        }
        // hasBuy and hasSell are read from d, not from the price arguments, so callers must pass
        // prices derived from the same d or the dialog may offer a side whose passed price is 0.
        val buy = d.optJSONObject("buy"); val sell = d.optJSONObject("sell")
        val hasBuy = buy != null && buy.optDouble("trigger_price", 0.0) > 0
        val hasSell = sell != null && sell.optDouble("trigger_price", 0.0) > 0
        if (hasBuy && hasSell) {
            // The positive button is the buy side and the negative button the sell side;
            // handleDialogClick in the companion relies on the same mapping.
            AlertDialog.Builder(this)
                .setTitle("先选方向，再生成填报单")
                .setMessage("现价居震荡区间，回落低吸价 " + "%.2f".format(buyPrice) + " 出「定价买入」，反弹高抛价 " + "%.2f".format(sellPrice) + " 出「定价卖出」。要哪张？")
                .setPositiveButton("低吸 · 定价买入 " + "%.2f".format(buyPrice)) { _, _ ->
                    doMakeImage(d, name, code, true, buyPrice, sellPrice, qty)
                }
                .setNegativeButton("高抛 · 定价卖出 " + "%.2f".format(sellPrice)) { _, _ ->
                    doMakeImage(d, name, code, false, buyPrice, sellPrice, qty)
                }
                .show()
        } else if (hasBuy) {
            doMakeImage(d, name, code, true, buyPrice, sellPrice, qty)
        } else if (hasSell) {
            doMakeImage(d, name, code, false, buyPrice, sellPrice, qty)
        } else {
            toast("暂无可用的触发价位，稍后重试")
        }
    }

    // 绘制条件单填报单图（账户/证券/触发条件/触发价格/委托类型/委托价格/委托数量/有效期）→ 存相册。
    @Suppress("DEPRECATION")
    private fun doMakeImage(d: JSONObject, name: String, code: String, isBuy: Boolean,
                            buyPrice: Double, sellPrice: Double, qty: Int) {
        // trig is the chosen side's trigger price; it is also the fallback for the order price
        // below.
        val trig = if (isBuy) buyPrice else sellPrice                       // 触发价（到此价格自动触发）
        try {
            // 委托价/有效期取 galaxy_map，缺失按触发价/1个月兜底
            val gm = d.optJSONObject("galaxy_map")
            val legK = if (isBuy) "buy" else "sell"
            val leg = gm?.optJSONObject(legK)
            // optDouble returns trig when order_price is missing; for example, trig 10.5 with no
            // order_price prints 10.50 元 in both boxes.
            val orderPx = leg?.optDouble("order_price", trig) ?: trig
            // A missing galaxy_map and a blank validity both fall back to the default period.
            val validity = gm?.optString("validity", "")?.ifBlank { "1个月" } ?: "1个月"
            val orderType = if (isBuy) "买入" else "卖出"
            // Example: qty 0 draws "100 股（可改）" and qty 300 draws "300 股（可改）".
            val amount = if (qty > 0) qty else 100                          // 默认 100 股·用户可改
            val symbol = if (code.isBlank()) name else code
            val defaultQty = "$amount 股（可改）"
            // Sizes are pixels converted from dp, so the saved image scales with screen density;
            // at density 3 it is 1080 by 1980 pixels.
            val W = dp(360); val H = dp(660)
            // ARGB_8888 uses 4 bytes per pixel, about 8.6 MB at density 3, which is why the bitmap
            // is recycled right after saving.
            val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            // 纯白底
            p.color = Color.WHITE
            c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), p)
            // 顶部红条
            p.color = Color.parseColor("#C0392B")
            c.drawRect(0f, 0f, W.toFloat(), dp(72).toFloat(), p)
            // 顶条标题
            val headPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = dp(22).toFloat()
                typeface = Typeface.DEFAULT_BOLD
                color = Color.WHITE
            }
            // The heading text depends only on isBuy; the red bar colour is the same for both
            // sides.
            c.drawText(if (isBuy) "定价买入" else "定价卖出", dp(24).toFloat(), dp(48).toFloat(), headPaint)
            // 副标
            val subPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = dp(11).toFloat()
                color = Color.parseColor("#FFFFFF")
            }
            c.drawText("智能交易 · 条件单", dp(24).toFloat(), dp(64).toFloat(), subPaint)

            // 标签/数值双列 + 薄灰分隔线
            var y = dp(116)
            val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = dp(15).toFloat(); color = Color.parseColor("#666666")
            }
            val valPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = dp(19).toFloat(); typeface = Typeface.DEFAULT_BOLD
                color = Color.parseColor("#111111")
            }
            val priceRedPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = dp(19).toFloat(); typeface = Typeface.DEFAULT_BOLD
                color = Color.parseColor("#C0392B")
            }
            val gapY = dp(58)
            val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#EEEEEE"); strokeWidth = 2f
            }
            // Draws the label at x 24dp and the value at x 176dp, plus a divider 24dp below the
            // baseline spanning the width minus 24dp margins.
            fun labelRow(k: String, v: String, vp: TextPaint = valPaint) {
                c.drawText(k, dp(24).toFloat(), y.toFloat(), labelPaint)
                c.drawText(v, dp(176).toFloat(), y.toFloat(), vp)
                val lineY = (y + dp(24)).toFloat()
                c.drawLine(dp(24).toFloat(), lineY, (W - dp(24)).toFloat(), lineY, linePaint)
                y += gapY
            }
            // 框字段行（值带细框·方便抄价）
            fun fieldBoxRow(k: String, v: String, vp: TextPaint = valPaint) {
                val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#DDDDDD"); style = Paint.Style.STROKE
                    strokeWidth = 1f
                }
                c.drawText(k, dp(24).toFloat(), y.toFloat(), labelPaint)
                val bx0 = dp(160); val bx1 = W - dp(24)
                val by0 = y - dp(26); val by1 = y + dp(4)
                c.drawRoundRect(bx0.toFloat(), by0.toFloat(), bx1.toFloat(), by1.toFloat(),
                    dp(6).toFloat(), dp(6).toFloat(), lp)
                c.drawText(v, (bx0 + dp(12)).toFloat(), y.toFloat(), vp)
                y += gapY
            }
            // Rows alternate between plain and boxed styles, with boxed rows holding the values
            // meant to be copied. With a first baseline at 116dp and 58dp steps, the rows land at
            // 116, 174, 232 and so on.
            labelRow("账户", "100000****01 | 股东")
            fieldBoxRow("证券", "$symbol $name")
            labelRow("触发条件", "智能识别")
            fieldBoxRow("触发价格", "${"%.2f".format(trig)} 元", priceRedPaint)
            labelRow("委托类型", orderType, priceRedPaint)
            fieldBoxRow("委托价格", "${"%.2f".format(orderPx)} 元", priceRedPaint)
            fieldBoxRow("委托数量", defaultQty)
            labelRow("有效期", "$validity · 到期自动停止")

            // 底部：协议勾选提示 | 金色「创建」按钮 | 声明
            y = H - dp(150)
            val hintPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = dp(13).toFloat(); color = Color.parseColor("#333333")
            }
            c.drawText("☑ 已阅读并同意《条件下单功能协议书》", dp(24).toFloat(), y.toFloat(), hintPaint)
            // 胶囊「创建」按钮：金 #C9A227 填 + 白字 + 圆角
            val cBtn = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#C9A227") }
            // The button spans from 116dp to 56dp above the bottom; the label baseline, 78dp above
            // the bottom, falls inside it.
            val bx0 = dp(24); val bx1 = W - dp(24); val bTop = H - dp(116); val bBot = H - dp(56)
            c.drawRoundRect(bx0.toFloat(), bTop.toFloat(), bx1.toFloat(), bBot.toFloat(),
                dp(12).toFloat(), dp(12).toFloat(), cBtn)
            val btnPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = dp(20).toFloat(); typeface = Typeface.DEFAULT_BOLD
                color = Color.WHITE; textAlign = Paint.Align.CENTER
            }
            // Centre alignment on btnPaint makes W / 2 the horizontal centre of the text.
            c.drawText("创建", W / 2f, H - dp(78).toFloat(), btnPaint)
            // 底部极小灰声明
            val tipPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = dp(9).toFloat(); color = Color.parseColor("#BBBBBB")
                textAlign = Paint.Align.CENTER
            }
            c.drawText("客观换算参考 · 模拟口径非承诺收益 · 不构成投资建议 · 买卖自行决策", (W / 2f), H - dp(26).toFloat(), tipPaint)

            // The file name combines the code with the current milliseconds, so repeated saves for
            // one stock do not collide.
            val uri = saveImageToGallery(bmp, "xingyu_cond_fill_$code" + "_" + System.currentTimeMillis())
            // Recycled only after compress has written the PNG; the preview reloads the image from
            // the saved uri, not from this bitmap.
            bmp.recycle()
            if (uri != null) {
                toast("填报单图已存相册，去银河照这张填")
                // The preview opens only when the save returned a uri; a null uri gives the
                // storage toast instead.
                showImagePreview(uri)
            } else {
                toast("保存失败，请检查存储权限")
            }
        } catch (e: Exception) {
            // Any exception in drawing or saving ends here with a log line and a toast; nothing is
            // rethrown.
            Log.w("PivotImg", "生成填报单图失败: ${e.message}")
            toast("生成失败，请重试")
        }
    }

    /** 图存相册 Pictures/星语填报单，返回 MediaStore 的 content uri；失败返回 null */
    @Suppress("DEPRECATION")
    private fun saveImageToGallery(bmp: Bitmap, fileName: String): String? {
        return try {
            val v = ContentValues().apply {
                // The .png suffix is added here, so callers pass a name without an extension.
                put(MediaStore.Images.Media.DISPLAY_NAME, "$fileName.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // RELATIVE_PATH exists only from Android Q; on older releases the file goes to the
                // collection's default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/星语填报单")
                }
            }
            // A null insert returns null straight away, which doMakeImage reports as a save
            // failure.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v) ?: return null
            // The quality value is ignored for PNG, which is lossless; use closes the stream after
            // writing.
            contentResolver.openOutputStream(uri)?.use { out ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            // Returned as a string; showImagePreview parses it back into a Uri.
            uri.toString()
        } catch (e: Exception) {
            Log.w("PivotImg", "save fail: ${e.message}")
            null
        }
    }

    private fun showImagePreview(uriStr: String) {
        try {
            val iv = ImageView(this).apply {
                adjustViewBounds = true
                setPadding(dp(16), dp(16), dp(16), dp(16))
                // The ImageView loads the picture from the content uri on the main thread.
                setImageURI(Uri.parse(uriStr))
            }
            // Uses the framework AlertDialog rather than the AppCompat one used in onMakeImage;
            // any failure here is only logged.
            android.app.AlertDialog.Builder(this)
                .setTitle("这一单填报单 · 照这张填")
                .setView(iv)
                .setPositiveButton("知道了") { di, _ -> di.dismiss() }
                .show()
        } catch (e: Exception) {
            Log.w("PivotImg", "preview fail: ${e.message}")
        }
    }

    // ── 条件单参数复制到剪贴板（贴银河条件单下单）──
    private fun onCopyClick(d: JSONObject, name: String, code: String, buyPrice: Double, sellPrice: Double, qty: Int) {
        // Builds a plain-text summary of the fields the help dialog lists and places it on the
        // clipboard; lines for buy, sell and galaxy_map appear only when those objects exist.
        val state = d.optString("state", "")
        val buy = d.optJSONObject("buy"); val sell = d.optJSONObject("sell")
        val galaxyMap = d.optJSONObject("galaxy_map")
        val sb = StringBuilder()
        sb.append("$name($code) 条件单参考（服务端测算，非承诺收益）\n")
        sb.append("状态：$state\n")
        // fmtPrice prints "--" for zero, so a buy object with no trigger price still gets a line.
        if (buy != null) sb.append("补·触发价 ${fmtPrice(buyPrice)} 元（${buy.optString("direction", "")}）\n")
        if (sell != null) sb.append("减·触发价 ${fmtPrice(sellPrice)} 元（${sell.optString("direction", "")}）\n")
        if (galaxyMap != null) {
            sb.append("类型 ${galaxyMap.optString("type", "")} · ${galaxyMap.optString("order_mode", "")}\n")
            sb.append("有效期 ${galaxyMap.optString("validity", "")}\n")
            val b = galaxyMap.optJSONObject("buy"); val s = galaxyMap.optJSONObject("sell")
            if (b != null) sb.append("买·触发 ${fmtPrice(b.optDouble("trigger_price",0.0))} / 委托 ${fmtPrice(b.optDouble("order_price",0.0))}\n")
            if (s != null) sb.append("卖·触发 ${fmtPrice(s.optDouble("trigger_price",0.0))} / 委托 ${fmtPrice(s.optDouble("order_price",0.0))}\n")
            val note = galaxyMap.optString("note", ""); if (note.isNotBlank()) sb.append("$note\n")
        }
        sb.append("委托数量 ${if (qty > 0) qty.toString() else "可改"} 股\n")
        lastResult = sb.toString()
        @Suppress("DEPRECATION")
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
            ClipData.newPlainText("枢轴参数", lastResult))
        toast("已复制，去银河条件单粘贴")
    }

    // ── ？说明：点开弹框讲清建议依据、银河怎么填和操作步骤 ──
    private fun addHelpFold(name: String, state: String, d: JSONObject,
                            buyPrice: Double, sellPrice: Double, qty: Int) {
        val q = TextView(this).apply {
            text = "？"; textSize = 16f; setTextColor(getColor(R.color.brand_gold_text))
            gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(6), dp(6), dp(6), dp(6))
            setOnClickListener {
                val gm = d.optJSONObject("galaxy_map")
                val sb = StringBuilder()
                sb.append("【为什么会这么建议】\n")
                sb.append("状态：$state\n")
                // When bias is missing the string is just "\n", which is blank, so ifBlank drops
                // it and no empty line is added.
                sb.append("${d.optString("bias","")}\n".ifBlank { "" })
                // Only positive prices are listed, matching how zero prices are hidden elsewhere.
                if (buyPrice > 0) sb.append("低吸触发价 ${"%.2f".format(buyPrice)} 元（逢低方向）\n")
                if (sellPrice > 0) sb.append("高抛触发价 ${"%.2f".format(sellPrice)} 元（逢高方向）\n")
                if (gm != null) {
                    sb.append("\n【去银河怎么填】\n")
                    sb.append("类型 ${gm.optString("type","")} · ${gm.optString("order_mode","")}\n")
                    sb.append("有效期 ${gm.optString("validity","")}\n")
                    val b = gm.optJSONObject("buy"); val s = gm.optJSONObject("sell")
                    if (b != null) sb.append("买·触发 ${fmtPrice(b.optDouble("trigger_price",0.0))} / 委托 ${fmtPrice(b.optDouble("order_price",0.0))}\n")
                    if (s != null) sb.append("卖·触发 ${fmtPrice(s.optDouble("trigger_price",0.0))} / 委托 ${fmtPrice(s.optDouble("order_price",0.0))}\n")
                    val note = gm.optString("note", ""); if (note.isNotBlank()) sb.append("$note\n")
                }
                // The steps text is fixed and does not depend on d.
                sb.append("\n【操作步骤】\n银河App → 交易 → 条件单 → 新建价格条件单 → 输入代码、填触发价/委托价/数量 → 复核提交，到价自动触发。\n")
                sb.append("\n以上客观参考，非投资建议、不荐股，买卖自行决策。")
                android.app.AlertDialog.Builder(this@PivotCondActivity)
                    .setTitle("$name · 这一单说明")
                    .setMessage(sb.toString())
                    .setPositiveButton("知道了") { di, _ -> di.dismiss() }
                    .setNegativeButton("关闭") { di, _ -> di.dismiss() }
                    .show()
            }
        }
        // Wrap-content params with horizontal centring keep the "？" a small centred tap target.
        bodyBox.addView(q, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(4) })
    }

    // 签约专享墙：替换主体内容
    private fun showSignWall(msg: String) {
        // Replaces everything in bodyBox; the button below re-requests lastCode through onRetry.
        bodyBox.removeAllViews()
        val wall = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(24), dp(44), dp(24), dp(24))
        }
        val icon = TextView(this).apply {
            text = "🔒"; textSize = 40f; gravity = Gravity.CENTER
        }
        val title = TextView(this).apply {
            text = "签约投顾专享"; textSize = 20f; setTextColor(getColor(R.color.text_primary))
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, dp(6))
        }
        val body = TextView(this).apply {
            text = msg; textSize = 16f; setTextColor(getColor(R.color.text_primary))
            gravity = Gravity.CENTER; setLineSpacing(0f, 1.2f)
            setPadding(0, dp(4), 0, dp(8))
        }
        val sub = TextView(this).apply {
            text = "签约后可解锁完整策略价码（买卖触发价位等）。历史信号与回测曲线仍可免费查看。"
            textSize = 14f; setTextColor(getColor(R.color.text_light))
            gravity = Gravity.CENTER; setLineSpacing(0f, 1.2f)
            setPadding(0, 0, 0, dp(18))
        }
        val btn = TextView(this).apply {
            text = "我知道了"; textSize = 16f; setTextColor(Color.WHITE)
            gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
            setBackgroundResource(R.drawable.bg_btn_primary)
            setPadding(dp(56), dp(12), dp(56), dp(12))
            setOnClickListener { onRetry?.invoke() }
        }
        wall.addView(icon)
        wall.addView(title)
        wall.addView(body)
        wall.addView(sub)
        wall.addView(btn)
        bodyBox.addView(wall)
    }

    private fun showError(msg: String) {
        // Hides hintView and clears the body, so only the error panel remains.
        hintView.visibility = View.GONE
        bodyBox.removeAllViews()
        bodyBox.addView(buildErrorState(msg))
    }

    private fun buildErrorState(msg: String): View {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(24), dp(44), dp(24), dp(24))
        }
        val icon = TextView(this).apply {
            text = "⚠️"; textSize = 40f; gravity = Gravity.CENTER
        }
        val body = TextView(this).apply {
            text = msg; textSize = 16f; setTextColor(getColor(R.color.text_primary))
            gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(6))
        }
        val sub = TextView(this).apply {
            text = "稍后再试，或检查网络"; textSize = 14f; setTextColor(getColor(R.color.text_light))
            gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(18))
        }
        val btn = TextView(this).apply {
            text = "重新加载"; textSize = 16f; setTextColor(Color.WHITE)
            gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD)
            background = rounded(dp(24), getColor(R.color.brand_red), 0, 0)
            setPadding(dp(34), dp(12), dp(34), dp(12))
            // Calls onRetry, which reloads the same lastCode.
            setOnClickListener { onRetry?.invoke() }
        }
        box.addView(icon)
        box.addView(body)
        box.addView(sub)
        box.addView(btn)
        return box
    }

    /**
     * Provides the shared text style for the disclaimer block at the end of the body.
     */
    private fun disclaimer(text: String): View = TextView(this).apply {
        this.text = text; textSize = 12f; setTextColor(getColor(R.color.text_light))
        gravity = Gravity.CENTER; setPadding(0, dp(14), 0, dp(6))
        setLineSpacing(0f, 1.3f)
    }

    /**
     * Zero, negative and NaN values all print as "--", since none of them is greater than 0.
     */
    private fun fmtPrice(v: Double): String = if (v > 0) "%.2f".format(v) else "--"

    /**
     * The tree is a top bar, a progress bar, a hint text, then a ScrollView holding bodyBox; the
     * ScrollView has height 0 with weight 1, so it takes all the space left under the other views.
     */
    private fun buildUi(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.bg_app))
        // 顶栏：返回｜标题｜刷新
        addView(LinearLayout(this@PivotCondActivity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(12), dp(16), dp(6))
            addView(TextView(this@PivotCondActivity).apply {
                text = "‹"; textSize = 26f; setTextColor(getColor(R.color.text_secondary))
                // These ids let onCreate find the back and refresh views with findViewById after
                // setContentView.
                setPadding(dp(12), 0, dp(14), 0); id = R.id.sd_back
            })
            addView(TextView(this@PivotCondActivity).apply {
                text = "这一单 · 日内价差"; textSize = 16f; setTextColor(getColor(R.color.text_primary))
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(this@PivotCondActivity).apply {
                text = "⟳"; textSize = 20f; setTextColor(getColor(R.color.brand_red_dark))
                setPadding(dp(12), 0, dp(12), 0); id = R.id.sd_refresh
            })
        })
        // 进度条
        loading = ProgressBar(this@PivotCondActivity).apply { id = R.id.sd_loading }
        addView(loading, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), dp(8), dp(16), dp(8)) })
        // Starts hidden, because doLoad's guard treats VISIBLE as a request in progress.
        loading.visibility = View.GONE
        // 提示 / 错误占位
        hintView = TextView(this@PivotCondActivity).apply {
            text = ""; textSize = 14f; setTextColor(getColor(R.color.text_light)); gravity = Gravity.CENTER
            setPadding(dp(24), dp(40), dp(24), dp(24))
        }
        addView(hintView.apply { visibility = View.GONE })
        // 主体
        bodyBox = LinearLayout(this@PivotCondActivity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(8))
        }
        addView(ScrollView(this@PivotCondActivity).apply { addView(bodyBox) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /**
     * px is already in pixels while strokeDp is in dp. The stroke is added only when strokeDp is
     * positive and the colour is not transparent; every caller here passes 0, 0, which gives a
     * fill-only shape.
     */
    private fun rounded(px: Int, fill: Int, stroke: Int, strokeDp: Int): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = px.toFloat(); setColor(fill)
            if (strokeDp > 0 && stroke != Color.TRANSPARENT) setStroke(dp(strokeDp), stroke)
        }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    /**
     * Rounds to the nearest pixel: at density 2.75, dp(8) = 8 × 2.75 + 0.5 = 22.5, which truncates
     * to 22.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Cancelling the scope stops the load (the poll runs in lifecycleScope, which ends here too).
     * A fetch still in flight is never rendered.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    companion object {
        /**
         * launch writes the stock code under this key and onCreate reads it back.
         */
        const val EXTRA_CODE = "code"
        /**
         * Passing a blank code opens the screen without loading anything.
         */
        fun launch(context: Context, code: String) {
            context.startActivity(Intent(context, PivotCondActivity::class.java).putExtra(EXTRA_CODE, code))
        }
        /**
         * The View argument is not used; the call goes straight to onMakeImage with the given
         * prices.
         */
        fun handleClick(a: PivotCondActivity, d: JSONObject, code: String, name: String, buy: Double, sell: Double, qty: Int, v: View) =
            a.onMakeImage(d, name, code, buy, sell, qty)
        /**
         * BUTTON_POSITIVE selects the buy side and any other button the sell side, matching the
         * buttons built in onMakeImage.
         */
        fun handleDialogClick(a: PivotCondActivity, d: JSONObject, code: String, name: String, buy: Double, sell: Double, qty: Int,
                              dialog: DialogInterface, which: Int) = a.doMakeImage(d, name, code, which == DialogInterface.BUTTON_POSITIVE, buy, sell, qty)
    }
}
