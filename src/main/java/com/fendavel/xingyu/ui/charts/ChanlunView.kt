/*
 * Draws a price candlestick chart from a JSON object and overlays rectangles from zs_list, bi
 * lines, seg lines and buy/sell markers. setData stores the object and requests a new layout and
 * redraw. onMeasure sets the height from the width. onDraw takes the price range and x positions
 * from "klines", then places each overlay by looking up its dates in a map from kline date to
 * index, skipping any overlay whose date is not found there.
 */
package com.fendavel.xingyu.ui.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class ChanlunView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Stays null until setData is called; onDraw draws nothing while it is null or has no klines.
     */
    private var data: JSONObject? = null

    private val upPaint = Paint().apply { color = Color.parseColor("#D9685C") }
    private val downPaint = Paint().apply { color = Color.parseColor("#3E9E6E") }
    private val biPaint = Paint().apply { color = Color.parseColor("#2B8A7E"); style = Paint.Style.STROKE; strokeWidth = dp(1).toFloat() }
    /**
     * Copies biPaint and adds a 3dp dash with a 3dp gap; it draws bis whose is_sure is false.
     */
    private val biDashPaint = Paint(biPaint).apply { pathEffect = DashPathEffect(floatArrayOf(dp(3).toFloat(), dp(3).toFloat()), 0f) }
    private val segPaint = Paint().apply { color = Color.parseColor("#E0A33C"); style = Paint.Style.STROKE; strokeWidth = dp(2).toFloat() }
    private val textPaint = Paint().apply { color = Color.parseColor("#8A93A0"); textSize = sp(13); typeface = Typeface.DEFAULT }
    private val titlePaint = Paint().apply { color = Color.parseColor("#5A6470"); textSize = sp(14); typeface = Typeface.DEFAULT_BOLD }
    private val gridPaint = Paint().apply { color = Color.parseColor("#E3DDD0"); style = Paint.Style.STROKE; strokeWidth = 0.5f }

    fun setData(json: JSONObject) {
        data = json
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Height is 70% of the width but never less than 280dp, and the height spec is ignored.
        // With density 2, a width of 1000px gives 700px, while a width of 600px gives 420px, which
        // is raised to 560px.
        val h = max(dp(280), (w * 0.7f).toInt())
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = data ?: return
        val klines = d.optJSONArray("klines") ?: JSONArray()
        if (klines.length() == 0) return
        val name = d.optString("name", "")
        val code = d.optString("code", "")

        val w = width - 12
        val h = height
        val padTop = dp(24); val padRight = dp(52); val padBottom = dp(40)
        // The plot area starts 10dp from the left and leaves padRight for the price labels.
        val chartW = w - dp(10) - padRight
        val chartH = h - padTop - padBottom

        // price range
        var minP = Double.MAX_VALUE; var maxP = -Double.MAX_VALUE
        for (i in 0 until klines.length()) {
            val k = klines.optJSONObject(i) ?: continue
            minP = min(minP, k.optDouble("low")); maxP = max(maxP, k.optDouble("high"))
        }
        // If every high equals every low, the range is widened to one unit so yPos never divides
        // by zero.
        if (maxP <= minP) { maxP = minP + 1 }
        var range = maxP - minP
        // Pads the range by 5% on each side. For example, low 10 and high 20 become 9.5 and 20.5,
        // with a range of 11.
        minP -= range * 0.05; maxP += range * 0.05; range = maxP - minP

        // Index 0 maps to 10dp and the last index maps to 10dp plus chartW. max(1, n-1) prevents
        // division by zero when there is only one kline, which then sits at the left edge.
        fun xPos(i: Int): Float = (dp(10) + (i.toFloat() / max(1, klines.length() - 1)) * chartW)
        // Higher prices get smaller y. The padded minP lands at padTop+chartH and maxP lands at
        // padTop.
        fun yPos(v: Double): Float = (padTop + (1f - ((v - minP) / range).toFloat()) * chartH)

        // grid
        val axisPaint = Paint(textPaint).apply { textAlign = Paint.Align.RIGHT }
        // Draws five grid lines at 0, 25, 50, 75 and 100% of the padded range. Each price label is
        // right-aligned 4dp from the view's right edge.
        for (k in 0..4) {
            val v = minP + range * k / 4.0; val y = yPos(v)
            canvas.drawLine(dp(10).toFloat(), y, (dp(10) + chartW).toFloat(), y, gridPaint)
            canvas.drawText("%.2f".format(v), (width - dp(4)).toFloat(), y + dp(3), axisPaint)
        }
        // dates
        val datePaint = Paint(textPaint).apply { textAlign = Paint.Align.CENTER }
        // Aims for about six date labels. For example, 100 klines give a step of 16, which labels
        // indices 0, 16 and so on up to 96.
        val xStep = max(1, klines.length() / 6)
        for (i in 0 until klines.length() step xStep) {
            val k = klines.optJSONObject(i) ?: continue
            val dt = k.optString("date", "")
            // substring(5) drops the first five characters of the date. Dates shorter than five
            // characters get no label.
            if (dt.length >= 5) canvas.drawText(dt.substring(5), xPos(i), h - padBottom + dp(14).toFloat(), datePaint)
        }

        // candles
        val candleW = max(1f, (chartW / klines.length()) * 0.6f)
        // Before this loop, the body width is set to 60% of each candle's slot, but at least 1px.
        // For example, chartW 500 with 50 klines gives 6px.
        for (i in 0 until klines.length()) {
            val k = klines.optJSONObject(i) ?: continue
            val o = k.optDouble("open"); val c = k.optDouble("close")
            val hVal = k.optDouble("high"); val l = k.optDouble("low")
            val x = xPos(i)
            // A candle whose close equals its open uses the up colour.
            val paint = if (c >= o) upPaint else downPaint
            canvas.drawLine(x, yPos(hVal), x, yPos(l), paint)
            // The body is at least 1px tall, so a candle with equal open and close still shows.
            val top = min(yPos(o), yPos(c)); val bh = max(1f, abs(yPos(o) - yPos(c)))
            if (c >= o) canvas.drawRect(x - candleW / 2, top, x + candleW / 2, top + bh, paint)
            else canvas.drawRect(x - candleW / 2, top, x + candleW / 2, top + bh, paint)
        }

        // date->index map
        val dateIdx = HashMap<String, Int>()
        // If two klines share a date, the later index replaces the earlier one.
        for (i in 0 until klines.length()) { val k = klines.optJSONObject(i) ?: continue; dateIdx[k.optString("date")] = i }

        // ZS rects
        val zsPaint = Paint().apply { color = Color.parseColor("#33B394F6") }
        // Uses the same translucent colour as the fill, drawn as a 1px outline around each
        // rectangle.
        val zsEdge = Paint(zsPaint).apply { style = Paint.Style.STROKE; strokeWidth = 1f }
        val zsList = d.optJSONArray("zs_list") ?: JSONArray()
        for (i in 0 until zsList.length()) {
            val z = zsList.optJSONObject(i) ?: continue
            // If either the start date or end date is missing from dateIdx, the whole rectangle is
            // skipped.
            val x0 = dateIdx[z.optString("start_date")] ?: continue
            val x1 = dateIdx[z.optString("end_date")] ?: continue
            val zh = z.optDouble("high"); val zl = z.optDouble("low")
            // min and max keep the top edge above the bottom edge, whichever of high and low is
            // larger.
            canvas.drawRect(xPos(x0), min(yPos(zh), yPos(zl)), xPos(x1), max(yPos(zh), yPos(zl)), zsPaint)
            canvas.drawRect(xPos(x0), min(yPos(zh), yPos(zl)), xPos(x1), max(yPos(zh), yPos(zl)), zsEdge)
        }

        // 笔
        val bis = d.optJSONArray("bis") ?: JSONArray()
        for (i in 0 until bis.length()) {
            val b = bis.optJSONObject(i) ?: continue
            val x0 = dateIdx[b.optString("start_date")] ?: continue
            val x1 = dateIdx[b.optString("end_date")] ?: continue
            // optBoolean defaults to false, so a bi without is_sure is drawn dashed.
            if (b.optBoolean("is_sure")) {
                canvas.drawLine(xPos(x0), yPos(b.optDouble("start_price")), xPos(x1), yPos(b.optDouble("end_price")), biPaint)
            } else {
                canvas.drawLine(xPos(x0), yPos(b.optDouble("start_price")), xPos(x1), yPos(b.optDouble("end_price")), biDashPaint)
            }
            // The circle uses a stroke paint, so it shows as a hollow 2dp ring at the end point.
            canvas.drawCircle(xPos(x1), yPos(b.optDouble("end_price")), dp(2).toFloat(), biPaint)
        }

        // 段
        val segs = d.optJSONArray("segs") ?: JSONArray()
        for (i in 0 until segs.length()) {
            val s = segs.optJSONObject(i) ?: continue
            val x0 = dateIdx[s.optString("start_date")] ?: continue
            val x1 = dateIdx[s.optString("end_date")] ?: continue
            // Segments use a 2dp amber stroke, which is thicker than the 1dp bi lines.
            canvas.drawLine(xPos(x0), yPos(s.optDouble("start_price")), xPos(x1), yPos(s.optDouble("end_price")), segPaint)
        }

        // 买卖点
        val bsPoints = d.optJSONArray("bs_points") ?: JSONArray()
        val buyPaint = Paint().apply { color = Color.parseColor("#3E9E6E") }
        val sellPaint = Paint().apply { color = Color.parseColor("#D9685C") }
        val outlinePaint = Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dp(2).toFloat() }
        val bsText = Paint(textPaint).apply { typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
        for (i in 0 until bsPoints.length()) {
            val p = bsPoints.optJSONObject(i) ?: continue
            val idx = dateIdx[p.optString("date")] ?: continue
            val x = xPos(idx); val y = yPos(p.optDouble("price"))
            // A point without is_buy is treated as a buy.
            val isBuy = p.optBoolean("is_buy", true)
            val paint = if (isBuy) buyPaint else sellPaint
            val path = Path()
            // A buy draws a triangle with its apex 8dp above the price and its base on the price.
            // A sell flips the triangle below the price, and its label goes above instead of
            // below.
            if (isBuy) { path.moveTo(x, y - dp(8)); path.lineTo(x - dp(5), y); path.lineTo(x + dp(5), y); path.close() }
            else { path.moveTo(x, y + dp(8)); path.lineTo(x - dp(5), y); path.lineTo(x + dp(5), y); path.close() }
            // The triangle is filled first, then traced with a 2dp white outline.
            canvas.drawPath(path, paint); canvas.drawPath(path, outlinePaint)
            bsText.color = if (isBuy) Color.parseColor("#3E9E6E") else Color.parseColor("#D9685C")
            canvas.drawText(p.optString("type_cn", ""), x, if (isBuy) y + dp(16) else y - dp(10), bsText)
        }

        // title
        canvas.drawText("$name($code) 缠论分析", dp(10).toFloat(), dp(14).toFloat(), titlePaint)
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, dp(10) is 28.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * scaledDensity includes the user's font scale, and the result is left as an unrounded float
     * for textSize.
     */
    private fun sp(v: Int) = v * resources.displayMetrics.scaledDensity
}
