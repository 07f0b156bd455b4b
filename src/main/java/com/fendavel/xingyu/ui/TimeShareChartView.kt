/*
 * Draws one day's intraday chart from a JSON object passed to setData, which stores it and
 * invalidates. onDraw reads "prices", "avg", "pre_close", "support" and "pressure", builds a
 * vertical range that contains them all, and draws grid labels, dashed reference lines, the
 * average and price paths, and the last price. Base paints are created once; per-line variants
 * copy one and change only the colour or alignment. Nothing is drawn until there is at least one
 * price and the plot area has positive size.
 */
package com.fendavel.xingyu.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import org.json.JSONArray
import org.json.JSONObject

/**
 * 当日分时：价格线 + 均价线 + 昨收，支撑/压力价位虚线。
 */
class TimeShareChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var data: JSONObject? = null

    private val pricePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4673A6"); style = Paint.Style.STROKE; strokeWidth = dp(1.5f)
    }
    private val avgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E0A33C"); style = Paint.Style.STROKE; strokeWidth = dp(1f)
    }
    private val preClosePaint = Paint().apply {
        color = Color.parseColor("#8A93A0"); style = Paint.Style.STROKE; strokeWidth = dp(1f)
        pathEffect = DashPathEffect(floatArrayOf(dp(3f), dp(3f)), 0f)
    }
    /**
     * The stroke width is a raw 0.5 pixel, not converted from dp.
     */
    private val gridBgPaint = Paint().apply { color = Color.parseColor("#E3DDD0"); style = Paint.Style.STROKE; strokeWidth = 0.5f }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#8A93A0"); textSize = dp(11f) }

    fun setData(json: JSONObject) { data = json; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = data ?: return
        val prices = d.optJSONArray("prices") ?: JSONArray()
        val avg = d.optJSONArray("avg") ?: JSONArray()
        if (prices.length() == 0) return
        // Missing values default to 0, and a non-positive value is treated as absent in both the
        // range and the drawing.
        val preClose = d.optDouble("pre_close", 0.0)
        val support = d.optDouble("support", 0.0); val pressure = d.optDouble("pressure", 0.0)

        // The right margin is wider to leave room for the price labels of the axis.
        val top = dp(10f); val bottom = dp(20f); val left = dp(8f); val right = dp(52f)
        val plotW = width - left - right; val plotH = height - top - bottom
        if (plotW <= 0 || plotH <= 0) return

        // y 域 = 分时价与昨收、支撑、压力的并集，非正值不计
        var minP = Double.MAX_VALUE; var maxP = -Double.MAX_VALUE
        for (i in 0 until prices.length()) { val v = prices.optDouble(i); minP = minOf(minP, v); maxP = maxOf(maxP, v) }
        for (v in listOf(preClose, support, pressure)) if (v > 0) { minP = minOf(minP, v); maxP = maxOf(maxP, v) }
        // On a flat series, such as every price 10.0, max equals min, so max becomes 11.0 to keep
        // the range above zero.
        if (maxP <= minP) maxP = minP + 1.0
        // Pads the range by 6% on each side: 10..11 becomes 9.94..11.06, with range 1.12.
        val m = (maxP - minP) * 0.06; minP -= m; maxP += m
        val range = maxP - minP
        // 全天 241 个分钟点，数据不足时线只画到当前
        val slots = maxOf(241, prices.length()) - 1
        fun xPos(i: Int) = left + plotW * i / slots
        // The y axis is inverted: minP maps to the bottom of the plot and maxP to the top.
        fun yPos(p: Double) = top + plotH * (1f - ((p - minP) / range).toFloat())

        val ax = Paint(textPaint).apply { textAlign = Paint.Align.RIGHT }
        // Four grid lines at 0, 1/3, 2/3 and all of the range, each with a right-aligned price at
        // the view's right edge.
        for (i in 0..3) {
            val p = minP + range * i / 3.0; val y = yPos(p)
            canvas.drawLine(left, y, left + plotW, y, gridBgPaint)
            canvas.drawText("%.2f".format(p), width - dp(4f), y + dp(3f), ax)
        }
        val tp = Paint(textPaint).apply { textAlign = Paint.Align.LEFT }
        canvas.drawText("09:30", left, height - dp(6f), tp)
        // Shifted left by 30dp so the label sits roughly centred on the midday point.
        canvas.drawText("11:30/13:00", left + plotW / 2 - dp(30f), height - dp(6f), tp)

        if (preClose > 0) canvas.drawLine(left, yPos(preClose), left + plotW, yPos(preClose), preClosePaint)
        // 压力红、支撑绿
        for ((p, hex, label) in listOf(Triple(pressure, "#C0392B", "压力"), Triple(support, "#1E8449", "支撑"))) {
            if (p <= 0) continue
            // Copying preClosePaint keeps the dash pattern and changes only the colour.
            val lp = Paint(preClosePaint).apply { color = Color.parseColor(hex) }
            canvas.drawLine(left, yPos(p), left + plotW, yPos(p), lp)
            canvas.drawText("$label %.2f".format(p), left + dp(2f), yPos(p) - dp(3f), Paint(tp).apply { color = Color.parseColor(hex) })
        }

        fun line(arr: JSONArray, paint: Paint) {
            if (arr.length() == 0) return
            val path = Path()
            for (i in 0 until arr.length()) {
                val x = xPos(i); val y = yPos(arr.optDouble(i))
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            canvas.drawPath(path, paint)
        }
        // The average is drawn first so the price line paints over it.
        line(avg, avgPaint)
        line(prices, pricePaint)

        // The last price is labelled just to the right of and above its final point.
        val last = prices.optDouble(prices.length() - 1)
        canvas.drawText("%.2f".format(last), xPos(prices.length() - 1) + dp(3f), yPos(last) - dp(3f),
            Paint(tp).apply { color = pricePaint.color })
    }

    /**
     * Unlike the activities' dp helpers, this one keeps the fraction and does not round.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
}
