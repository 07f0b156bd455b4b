/*
 * Draws a candlestick chart from JSON, with grid price levels, a shaded band, an axis price and a
 * current price line drawn over the candles. setData only stores the JSONObject. onDraw reads
 * every field again on each pass and builds one price-to-y mapping that every layer shares. The
 * layers are painted in a fixed order, so later ones cover earlier ones: tick lines, band,
 * candles, grid lines, current price and title. onMeasure ignores the data and sizes the view from
 * its width alone.
 */
package com.fendavel.xingyu.ui.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import java.util.ArrayList

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * 网格可视化：K 线 + 网格价位线 + 基准/当前价。
 */
class GridGraphView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Stays null until setData is called, and onDraw draws nothing while it is null.
     */
    private var data: JSONObject? = null

    private val upPaint = Paint().apply { color = Color.parseColor("#D9685C") }      // 红色上涨
    private val downPaint = Paint().apply { color = Color.parseColor("#3E9E6E") }    // 绿下跌
    private val gridLinePaint = Paint().apply {
        color = Color.parseColor("#BFA044"); style = Paint.Style.STROKE
        strokeWidth = dp(1).toFloat(); pathEffect = DashPathEffect(floatArrayOf(dp(4).toFloat(), dp(3).toFloat()), 0f)
    }
    private val axisPaint = Paint().apply {
        color = Color.parseColor("#E0A33C"); style = Paint.Style.STROKE; strokeWidth = dp(2).toFloat()
    }
    private val bandPaint = Paint().apply { color = Color.parseColor("#26E0A33C") }   // 价位所在号段淡橙
    private val textPaint = Paint().apply { color = Color.parseColor("#8A93A0"); textSize = sp(12) }
    private val labelPaint = Paint().apply { color = Color.parseColor("#E0A33C"); textSize = sp(12); typeface = Typeface.DEFAULT_BOLD }
    private val titlePaint = Paint().apply { color = Color.parseColor("#5A6470"); textSize = sp(14); typeface = Typeface.DEFAULT_BOLD }
    private val gridBgPaint = Paint().apply { color = Color.parseColor("#E3DDD0"); style = Paint.Style.STROKE; strokeWidth = 0.5f }

    /**
     * Nothing is parsed here, so missing or malformed fields only matter when onDraw reads them.
     */
    fun setData(json: JSONObject) { data = json; requestLayout(); invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The height is 62% of the width with a 230dp minimum, so a width of 1080px gives a height
        // of 669px. The spec mode is ignored.
        setMeasuredDimension(w, maxOf(dp(230), (w * 0.62f).toInt()))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = data ?: return
        val kArr = d.optJSONArray("klines") ?: JSONArray()
        val gArr = d.optJSONArray("grid_prices") ?: JSONArray()
        // With no candles nothing is drawn at all, not even the title.
        if (kArr.length() == 0) return

        val pad = 12
        // The 12 is raw pixels, not dp.
        val chartW = width - pad
        val chartH = height
        val top = dp(26); val right = dp(52); val bottom = dp(26); val left = dp(10)
        val plotW = chartW - left - right
        val plotH = chartH - top - bottom
        if (plotW <= 0 || plotH <= 0) return

        // 价格 y 域 = K 线 [high,low] 与网格价的并集
        var minP = Double.MAX_VALUE; var maxP = -Double.MAX_VALUE
        for (i in 0 until kArr.length()) {
            val o = kArr.optJSONObject(i) ?: continue
            // A missing "low" or "high" makes optDouble return NaN, and minOf/maxOf carry the NaN
            // into the bounds.
            minP = minOf(minP, o.optDouble("low")); maxP = maxOf(maxP, o.optDouble("high"))
        }
        for (i in 0 until gArr.length()) {
            // Only positive grid prices widen the domain. A non-numeric entry gives NaN, fails v >
            // 0 and is skipped.
            val v = gArr.optDouble(i); if (v > 0) { minP = minOf(minP, v); maxP = maxOf(maxP, v) }
        }
        // For flat data such as all prices at 10, the range becomes 10–11. The 6% margin then pads
        // it to 9.94–11.06.
        if (maxP <= minP) maxP = minP + 1.0
        val margin = (maxP - minP) * 0.06
        minP -= margin; maxP += margin
        val range = maxP - minP

        // Candles run from edge to edge. With one candle the divisor is clamped to 1, so that
        // candle sits at left.
        fun xPos(i: Int) = left + plotW * (i.toFloat() / maxOf(1, kArr.length() - 1))
        // The axis is inverted, so minP maps to the bottom edge (top + plotH) and maxP maps to
        // top.
        fun yPos(p: Double) = top + plotH * (1f - ((p - minP) / range).toFloat())

        // y 轴刻度线（仅横向辅助）
        val ax = Paint(textPaint).apply { textAlign = Paint.Align.RIGHT }
        // Four ticks are drawn at 0, 1/3, 2/3 and 1 of the padded range.
        for (i in 0..3) {
            val p = minP + range * i / 3.0
            val y = yPos(p)
            canvas.drawLine(left.toFloat(), y, (left + plotW).toFloat(), y, gridBgPaint)
            canvas.drawText("%.2f".format(p), (width - dp(4)).toFloat(), y + dp(3), ax)
        }

        // 当前价所在的号段（两档网格价之间）淡色填充
        val gp = ArrayList<Double>()
        for (i in 0 until gArr.length()) { val v = gArr.optDouble(i); if (v > 0) gp.add(v) }
        // Sorting ascending makes each adjacent pair one band between neighbouring grid levels.
        gp.sort()
        val cur0 = d.optDouble("current", 0.0)
        if (cur0 > 0 && gp.size >= 2) {
            for (k in 0 until gp.size - 1) {
                // The first matching pair wins. With grid prices 9, 10, 11 and a current price of
                // 10, the band from 9 to 10 is filled.
                if (cur0 >= gp[k] && cur0 <= gp[k + 1]) {
                    canvas.drawRect(left.toFloat(), yPos(gp[k + 1]), (left + plotW).toFloat(), yPos(gp[k]), bandPaint)
                    break
                }
            }
        }

        // K 线实体 + 影线
        val candleW = maxOf(1f, plotW / kArr.length() * 0.62f)
        for (i in 0 until kArr.length()) {
            val o = kArr.optJSONObject(i) ?: continue
            val cx = xPos(i)
            val op = o.optDouble("open"); val cl = o.optDouble("close")
            val hi = o.optDouble("high"); val lo = o.optDouble("low")
            // A close equal to the open counts as a rise.
            val color = if (cl >= op) upPaint else downPaint
            canvas.drawLine(cx, yPos(hi), cx, yPos(lo), color)
            val yO = yPos(op); val yC = yPos(cl)
            // The body is at least 1px tall, so a candle whose open equals its close still shows.
            canvas.drawRect(cx - candleW / 2, minOf(yO, yC), cx + candleW / 2, minOf(yO, yC) + maxOf(1f, maxOf(yO, yC) - minOf(yO, yC)), color)
        }

        // 网格价位 + 基准价（基准加粗）
        val tp = Paint(textPaint).apply { textAlign = Paint.Align.LEFT }
        val axisPrice = d.optDouble("axis", -1.0)
        for (i in gp.indices) {
            val p = gp[i]; val y = yPos(p)
            // The 0.005 tolerance can mark more than one nearby grid price as the axis.
            val isAxis = axisPrice > 0 && abs(gp[i] - axisPrice) < 0.005
            canvas.drawLine(left.toFloat(), y, (left + plotW).toFloat(), y, if (isAxis) axisPaint else gridLinePaint)
            // The colour is set on every pass, so one axis label does not tint the labels after
            // it.
            tp.color = Color.parseColor(if (isAxis) "#E0A33C" else "#8A93A0")
            canvas.drawText("%.2f".format(gp[i]), (left + plotW + dp(4)).toFloat(), y + dp(3), tp)
            if (isAxis) canvas.drawText("基准", (left + plotW + dp(4)).toFloat(), y - dp(3), labelPaint)
        }

        // 当前价横线
        val cur = d.optDouble("current", 0.0)
        if (cur > 0) {
            val y = yPos(cur)
            val cp = Paint().apply { color = Color.parseColor("#4673A6"); style = Paint.Style.STROKE; strokeWidth = dp(1).toFloat(); pathEffect = DashPathEffect(floatArrayOf(dp(3).toFloat(), dp(3).toFloat()), 0f) }
            canvas.drawLine(left.toFloat(), y, (left + plotW).toFloat(), y, cp)
            val cl = Paint(labelPaint).apply { color = Color.parseColor("#B46A6A"); textAlign = Paint.Align.LEFT }
            // The label sits 4dp above the line, unless the line is within 4dp of the top, in
            // which case it moves 14dp below.
            canvas.drawText("当前价 %.2f".format(cur), left.toFloat(), if (y > dp(4)) y - dp(4) else y + dp(14), cl)
        }

        // 标题
        val name = d.optString("name", ""); val code = d.optString("code", "")
        // The baseline at 16dp falls inside the 26dp top margin.
        canvas.drawText("网格·K线示意  $name($code)  （红涨绿跌）", left.toFloat(), dp(16).toFloat(), titlePaint)
    }

    /**
     * dp rounds to the nearest pixel, while sp returns an unrounded float for text sizes.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
    private fun sp(v: Int) = v * resources.displayMetrics.scaledDensity
}
