/*
 * Draws a small per-period chart from lists that the setters store: bars, a line, or both, plus
 * labels along the bottom. Bars and line share the horizontal slots but each has its own vertical
 * scale. The bar scale always includes zero, and the line fits its own range with padding. onDraw
 * reads every field when it runs, so the lists should be set before the view is next drawn. A null
 * entry leaves a gap: no bar, and a break in the line.
 */
package com.fendavel.xingyu.ui.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * 财务趋势小图：按季度的柱（营收/净利润）或折线（净利率），底部季度标签。
 */
class FinTrendView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var labels: List<String> = emptyList()
    private var bars: List<Double?> = emptyList()
    private var line: List<Double?> = emptyList()
    /**
     * When true, bar color follows the sign: negative values get downPaint and the rest get
     * upPaint. When false, every bar uses barPaint.
     */
    private var barBySign = false
    private var barName = ""
    private var lineName = ""
    private var unit = ""

    private val barPaint = Paint().apply { color = Color.parseColor("#E0A33C") }         // 金色柱
    private val upPaint = Paint().apply { color = Color.parseColor("#D9685C") }          // 红：正值
    private val downPaint = Paint().apply { color = Color.parseColor("#3E9E6E") }        // 绿：负值
    private val linePaint = Paint().apply {
        color = Color.parseColor("#4673A6"); style = Paint.Style.STROKE; strokeWidth = dp(2).toFloat(); isAntiAlias = true
    }
    private val dotPaint = Paint().apply { color = Color.parseColor("#4673A6"); isAntiAlias = true }
    private val textPaint = Paint().apply { color = Color.parseColor("#8A93A0"); textSize = sp(10); textAlign = Paint.Align.CENTER }
    private val titlePaint = Paint().apply { color = Color.parseColor("#5A6470"); textSize = sp(12); typeface = Typeface.DEFAULT_BOLD }
    private val gridBgPaint = Paint().apply { color = Color.parseColor("#E3DDD0"); style = Paint.Style.STROKE; strokeWidth = 0.5f }

    fun setLabels(l: List<String>) { labels = l }
    fun setBars(v: List<Double?>) { bars = v }
    fun setBarBySign(b: Boolean) { barBySign = b }
    fun setBarName(s: String) { barName = s }
    fun setUnit(s: String) { unit = s }
    fun setLine(v: List<Double?>) { line = v }
    fun setLineName(s: String) { lineName = s }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The slot count is the longest of the three lists, so a shorter list leaves its trailing
        // slots empty.
        val n = maxOf(labels.size, bars.size, line.size)
        if (n == 0) return
        val top = dp(24); val bottom = dp(18); val left = dp(6); val right = dp(6)
        val plotW = width - left - right
        val plotH = height - top - bottom
        if (plotW <= 0 || plotH <= 0) return
        // Each index gets an equal slot, and cx(i) is the slot's center. For example, plotW 300
        // and n 6 give slot 50, so cx(0) is left + 25 and cx(5) is left + 275.
        val slot = plotW.toFloat() / n
        fun cx(i: Int) = left + slot * (i + 0.5f)

        // 标题：名称 + 最新一期数值
        val title = buildString {
            // Takes the last non-null value rather than the last element, so a trailing null still
            // shows the latest known figure.
            bars.lastOrNull { it != null }?.let { append(barName).append("  最新 ").append("%.2f".format(it)).append(unit) }
            // The four-space gap is added only when the bar part was written first.
            line.lastOrNull { it != null }?.let { if (isNotEmpty()) append("    "); append(lineName).append("  最新 ").append("%.1f".format(it)) }
        }
        canvas.drawText(title, left.toFloat(), dp(14).toFloat(), titlePaint)

        // 柱：y 域含 0，正负都从 0 线画起
        val bv = bars.filterNotNull()
        if (bv.isNotEmpty()) {
            // Forcing 0 into the range lets bars grow from a zero line. For example, values -2 and
            // 6 give a range of -2 to 8, so y0 sits 80% of plotH below top.
            val minV = minOf(0.0, bv.min()); var maxV = maxOf(0.0, bv.max())
            // All-zero bars would make the range empty and divide by zero in y(). Widening it by 1
            // keeps the zero line at the bottom.
            if (maxV <= minV) maxV = minV + 1.0
            fun y(v: Double) = top + plotH * (1f - ((v - minV) / (maxV - minV)).toFloat())
            val y0 = y(0.0)
            canvas.drawLine(left.toFloat(), y0, (left + plotW).toFloat(), y0, gridBgPaint)
            val w = slot * 0.56f
            bars.forEachIndexed { i, v ->
                v ?: return@forEachIndexed
                val p = if (!barBySign) barPaint else if (v < 0) downPaint else upPaint
                // The rectangle runs from the value to the zero line in either direction. Its
                // bottom is kept at least 1 px below its top, so a zero value still shows as a
                // thin bar.
                canvas.drawRect(cx(i) - w / 2, minOf(y(v), y0), cx(i) + w / 2, maxOf(maxOf(y(v), y0), minOf(y(v), y0) + 1f), p)
            }
        }

        // 折线：自身 y 域上下留 10%，空值处断开
        val lv = line.filterNotNull()
        if (lv.isNotEmpty()) {
            var minV = lv.min(); var maxV = lv.max()
            // A flat line widens to ±1 so that y() never divides by zero. For example, all values
            // 5 give 4 to 6 before padding.
            if (maxV <= minV) { minV -= 1.0; maxV += 1.0 }
            val pad = (maxV - minV) * 0.1
            // Adds 10% of the span at each end, so 10 to 20 becomes 9 to 21 and the dots stay off
            // the plot edges.
            minV -= pad; maxV += pad
            fun y(v: Double) = top + plotH * (1f - ((v - minV) / (maxV - minV)).toFloat())
            // Three guide lines at the top, middle and bottom of the plot, drawn only when there
            // is line data.
            for (k in 0..2) {
                val gy = top + plotH * k / 2f
                canvas.drawLine(left.toFloat(), gy, (left + plotW).toFloat(), gy, gridBgPaint)
            }
            line.forEachIndexed { i, v ->
                v ?: return@forEachIndexed
                val prev = line.getOrNull(i - 1)
                // A segment joins only two adjacent non-null points. At i = 0, getOrNull returns
                // null, and a null neighbor leaves a break.
                if (prev != null) canvas.drawLine(cx(i - 1), y(prev), cx(i), y(v), linePaint)
                canvas.drawCircle(cx(i), y(v), dp(2).toFloat(), dotPaint)
            }
        }

        // 季度标签：太密时隔几个画一个，最后一个总画
        val step = maxOf(1, (n + 5) / 6)
        labels.forEachIndexed { i, s ->
            if (i % step == 0 || i == labels.size - 1) canvas.drawText(s, cx(i), (height - dp(4)).toFloat(), textPaint)
        }
    }

    /**
     * Rounds to the nearest pixel. For example, density 2.625 turns 4 into 10.5, and adding 0.5
     * gives 11.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Returns an unrounded float, since text size accepts fractions, and it follows the user's
     * font scale.
     */
    private fun sp(v: Int) = v * resources.displayMetrics.scaledDensity
}
