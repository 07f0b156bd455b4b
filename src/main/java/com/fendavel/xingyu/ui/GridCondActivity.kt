package com.fendavel.xingyu.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat

import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.GridCurve
import com.fendavel.xingyu.model.SearchResult
import com.fendavel.xingyu.ui.charts.GridGraphView
import com.fendavel.xingyu.util.AppCoroutine

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 网格条件单：输入代码或名称（带联想），展示网格参数、60 日 K 线上的网格价位与网格回测曲线。
 */
class GridCondActivity : AppCompatActivity() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + AppCoroutine.handler)
    private lateinit var page: CodeToolPage
    val codeInput: EditText get() = page.codeInput
    private val bodyBox: LinearLayout get() = page.bodyBox
    private var onRetry: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = codeToolPage("网格条件单", "测算", scope, { refreshSuggest(it) }) { doLoad() }
        setContentView(page.root)
        onRetry = doLoadRef()
    }

    fun renderSuggest(list: List<SearchResult>, q: String) = showSuggest(page, list)

    fun doLoad() {
        val code = beginLoad(page) ?: return
        scope.launch {
            val param = withContext(Dispatchers.IO) { loadParam(code) }
            val kline = withContext(Dispatchers.IO) { loadKline(code) }
            val curve = withContext(Dispatchers.IO) { loadCurve(code) }
            page.loading.visibility = View.GONE
            render(code, param, kline, curve)
        }
    }

    private fun render(code: String, d: JSONObject, kline: JSONObject, curve: Pair<GridCurve?, String?>) {
        if (showFlags(page, d, "网格参数为签约投顾专享，签约后即可解锁完整网格价位", "服务端测算中，请稍后重试") { onRetry?.invoke() }) return

        val name = d.optString("name").ifBlank { code }
        bodyBox.addView(TextView(this).apply {
            text = "$name（${d.optString("code").ifBlank { code }}）"; textSize = 16f
            setTextColor(getColor(R.color.text_primary)); gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(8), 0, dp(8))
        })
        bodyBox.addView(figures(listOf(
            "基准价" to "%.2f".format(d.optDouble("axis", 0.0)),
            "网格间距" to "%.2f%%".format(d.optDouble("step_pct", 0.0)),
            "档数" to d.optInt("grid_count").toString(),
            "区间" to "%.2f~%.2f".format(d.optDouble("lower", 0.0), d.optDouble("upper", 0.0)),
        )))

        // K 线 + 网格价位：/api/kline 的 ohlc 行为 [open, close, high, low]
        val dates = kline.optJSONArray("dates") ?: JSONArray(); val ohlc = kline.optJSONArray("ohlc") ?: JSONArray()
        val klines = JSONArray()
        for (i in 0 until ohlc.length()) {
            val r = ohlc.optJSONArray(i) ?: continue
            klines.put(JSONObject().put("date", dates.optString(i)).put("open", r.optDouble(0))
                .put("high", r.optDouble(2)).put("low", r.optDouble(3)).put("close", r.optDouble(1)))
        }
        bodyBox.addView(GridGraphView(this).apply {
            setData(JSONObject().put("klines", klines).put("grid_prices", d.optJSONArray("grid_prices") ?: JSONArray())
                .put("current", d.optDouble("current", 0.0)).put("axis", d.optDouble("axis", 0.0))
                .put("name", name).put("code", code))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        // 网格回测
        val (c, err) = curve
        bodyBox.addView(TextView(this).apply {
            text = "网格回测 · 跑网格 vs 一直持有"; textSize = 14f; setTextColor(getColor(R.color.text_secondary))
            gravity = Gravity.CENTER; setPadding(0, dp(18), 0, dp(8))
        })
        if (c == null) {
            bodyBox.addView(TextView(this).apply {
                text = err ?: "暂无该股票网格回测数据"; textSize = 14f; setTextColor(getColor(R.color.text_light))
                gravity = Gravity.CENTER
            })
        } else {
            bodyBox.addView(figures(listOf(
                "网格收益" to "%.2f%%".format(c.totalReturnPct), "持有收益" to "%.2f%%".format(c.benchmarkReturnPct),
                "超额" to "%.2f%%".format(c.excessReturnPct), "年化" to "%.2f%%".format(c.annualReturnPct),
            )))
            bodyBox.addView(figures(listOf(
                "最大回撤" to "%.2f%%".format(c.maxDrawdownPct), "胜率" to "%.1f%%".format(c.winRate),
                "成交对数" to c.pairCount.toString(), "适配度" to "%.0f".format(c.suitabilityScore),
            )), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            bodyBox.addView(GridCurveView(this, c), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }
        bodyBox.addView(TextView(this).apply {
            text = listOf(d.optString("disclaimer", ""), c?.disclaimer ?: "").filter { it.isNotBlank() }
                .joinToString("\n").ifBlank { "网格参数为客观换算参考，模拟口径非承诺收益，不构成投资建议。" }
            textSize = 12f; setTextColor(getColor(R.color.text_light)); gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(6))
        })
    }

    /** 一行等分的数字格：上小字 label，下粗体数值 */
    private fun figures(cells: List<Pair<String, String>>): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Color.WHITE) }
        setPadding(0, dp(8), 0, dp(8))
        for ((k, v) in cells) addView(LinearLayout(this@GridCondActivity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            addView(TextView(this@GridCondActivity).apply { text = k; textSize = 12f; setTextColor(getColor(R.color.text_light)) })
            addView(TextView(this@GridCondActivity).apply {
                text = v; textSize = 15f; setTypeface(typeface, Typeface.BOLD); setTextColor(getColor(R.color.text_primary))
                // 长数值（如区间）在窄格里缩小字号，保持一行
                maxLines = 1; TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 10, 15, 1, TypedValue.COMPLEX_UNIT_SP)
            })
        }, LinearLayout.LayoutParams(0, -2, 1f))
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}

/** 网格回测收益率曲线：跑网格（红）vs 一直持有（灰），画法同 GridGraphView。 */
private class GridCurveView(context: Context, private val c: GridCurve) : View(context) {
    private val runPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#D9685C"); style = Paint.Style.STROKE; strokeWidth = dp(2).toFloat()
    }
    private val holdPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#8A93A0"); style = Paint.Style.STROKE; strokeWidth = dp(1).toFloat()
    }
    private val zeroPaint = Paint().apply { color = Color.parseColor("#E0A33C"); style = Paint.Style.STROKE; strokeWidth = dp(1).toFloat() }
    private val gridBgPaint = Paint().apply { color = Color.parseColor("#E3DDD0"); style = Paint.Style.STROKE; strokeWidth = 0.5f }
    private val textPaint = Paint().apply { color = Color.parseColor("#8A93A0"); textSize = dp(11).toFloat() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, maxOf(dp(200), (w * 0.5f).toInt()))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 日期与两条序列长度不一致时按最短的画
        val n = minOf(c.dates.size, c.runReturnPct.size, c.holdReturnPct.size)
        if (n == 0) return
        val top = dp(22); val right = dp(48); val bottom = dp(20); val left = dp(10)
        val plotW = width - left - right; val plotH = height - top - bottom
        if (plotW <= 0 || plotH <= 0) return
        val all = c.runReturnPct.take(n) + c.holdReturnPct.take(n) + 0.0
        var minP = all.min(); var maxP = all.max()
        if (maxP <= minP) maxP = minP + 1.0
        val m = (maxP - minP) * 0.06; minP -= m; maxP += m
        fun xPos(i: Int) = left + plotW * (i.toFloat() / maxOf(1, n - 1))
        fun yPos(p: Double) = top + plotH * (1f - ((p - minP) / (maxP - minP)).toFloat())

        val ax = Paint(textPaint).apply { textAlign = Paint.Align.RIGHT }
        for (i in 0..3) {
            val p = minP + (maxP - minP) * i / 3.0; val y = yPos(p)
            canvas.drawLine(left.toFloat(), y, (left + plotW).toFloat(), y, gridBgPaint)
            canvas.drawText("%.1f%%".format(p), (width - dp(4)).toFloat(), y + dp(3), ax)
        }
        canvas.drawLine(left.toFloat(), yPos(0.0), (left + plotW).toFloat(), yPos(0.0), zeroPaint)
        for ((series, paint) in listOf(c.holdReturnPct to holdPaint, c.runReturnPct to runPaint)) {
            val path = Path()
            for (i in 0 until n) if (i == 0) path.moveTo(xPos(i), yPos(series[i])) else path.lineTo(xPos(i), yPos(series[i]))
            canvas.drawPath(path, paint)
        }
        canvas.drawText(c.dates.first(), left.toFloat(), (height - dp(5)).toFloat(), textPaint)
        canvas.drawText(c.dates[n - 1], (left + plotW).toFloat(), (height - dp(5)).toFloat(), ax)
        val runLegend = Paint(textPaint).apply { color = runPaint.color }
        canvas.drawText("— 跑网格", left.toFloat(), dp(14).toFloat(), runLegend)
        canvas.drawText("— 一直持有", left + runLegend.measureText("— 跑网格  "), dp(14).toFloat(), Paint(textPaint).apply { color = holdPaint.color })
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
}
