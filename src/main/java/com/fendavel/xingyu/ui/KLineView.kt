/*
 * Draws a zoomable, pannable candlestick chart from one JSON object. The top area shows candles,
 * three moving-average lines and buy/sell markers, a volume strip sits below it, and a bottom band
 * plots a 0–100 score series with a text summary. setData replaces every series and resets zoom
 * and pan, while showError empties them and switches the empty-state text to an error message.
 * Pinch and drag gestures change zoom and viewStart, the fractional index of the left-edge candle,
 * and each onDraw re-clamps both and derives the visible index range from them. Drag distance is
 * converted to candles using lastItemW, which only drawChart updates, so panning depends on a
 * prior draw.
 */
package com.fendavel.xingyu.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class KLineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Parallel series indexed by candle. Each ohlc row is read as [open, close, high, low], and
     * each buy/sell entry as [candle index, …, optional strategy name at position 2].
     */
    private var dates = JSONArray(); private var ohlc = JSONArray()
    private var vols = JSONArray(); private var ma5 = JSONArray()
    private var ma20 = JSONArray(); private var ma60 = JSONArray()
    private var buy = JSONArray(); private var sell = JSONArray()
    private var scores = JSONArray(); private var grades = JSONArray()

    /**
     * At zoom 1 all n candles share the full width. viewStart counts candles, not pixels, and may
     * be fractional.
     */
    private var zoom = 1f
    private var viewStart = 0f
    /**
     * Pixels per candle from the most recent draw, starting at 1f until the first draw replaces
     * it.
     */
    private var lastItemW = 1f
    private val maxZoom = 14f
    private val minZoom = 1f
    /**
     * Lower bound on the candle count treated as visible, so at high zoom the range still spans 6
     * candles and the largest start is n - 6.
     */
    private val minVisibleCandles = 6f

    private val scaleDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector
    private var errMode = false

    private val upColor = Color.rgb(217, 104, 92)
    private val downColor = Color.rgb(62, 158, 110)
    private val gridColor = Color.rgb(227, 221, 208)
    private val ma5Color = Color.rgb(240, 170, 50)
    private val ma20Color = Color.rgb(66, 133, 244)
    private val ma60Color = Color.rgb(120, 90, 210)
    private val textColor = Color.rgb(138, 147, 160)
    private val scoreGoodColor = Color.rgb(84, 174, 132)
    private val scoreMidColor = Color.rgb(66, 133, 244)
    private val scoreWarnColor = Color.rgb(234, 181, 51)
    private val scoreBadColor = Color.rgb(205, 108, 96)
    private val scoreLineColor = Color.rgb(120, 90, 210)

    private val gridPaint = Paint().apply { color = gridColor; strokeWidth = 1f }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = textColor; textSize = 20f }
    private val candlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    init {
        scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // 只需更新 zoom，draw 内会再次 coerceIn
                zoom = (zoom * detector.scaleFactor).coerceIn(minZoom, maxZoom)
                invalidate()
                return true
            }
        })

        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distX: Float, distY: Float): Boolean {
                // distX is positive when the finger moves left, which advances to later candles.
                // With lastItemW 20, a 40 px drag moves viewStart by 2.
                viewStart += distX / lastItemW
                clampViewStart()
                invalidate()
                return true
            }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Double tap returns to the full-width view starting at the first candle.
                zoom = minZoom; viewStart = 0f; clampViewStart(); invalidate(); return true
            }
        })
    }

    /**
     * Repeats drawChart's visible-count formula. For n = 100 and zoom 4, about 25 candles are
     * visible and viewStart is limited to 0..75.
     */
    private fun clampViewStart() {
        val total = ohlc.length()
        // With no rows there is nothing to pan, so the start is pinned to 0.
        if (total <= 0) { viewStart = 0f; return }
        val baseW = width.toFloat() / total
        val itemW = baseW * zoom
        val visible = (width / itemW).coerceAtLeast(minVisibleCandles)
        val maxStart = (total - visible).coerceAtLeast(0f)
        viewStart = viewStart.coerceIn(0f, maxStart)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event so a drag and a pinch can be recognised in the same
        // stream.
        gestureDetector.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        if (scaleDetector.isInProgress) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        // During moves the parent is asked not to intercept, keeping horizontal drags inside the
        // chart; the request is released on up or cancel.
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Returning true keeps this view receiving the rest of each gesture.
        return true
    }

    /**
     * A missing key becomes an empty array. Zoom and pan are reset for the new series, and the
     * error mode left by showError is cleared.
     */
    fun setData(json: JSONObject) {
        dates = json.optJSONArray("dates") ?: JSONArray()
        ohlc = json.optJSONArray("ohlc") ?: JSONArray()
        vols = json.optJSONArray("volumes") ?: JSONArray()
        ma5 = json.optJSONArray("ma5") ?: JSONArray()
        ma20 = json.optJSONArray("ma20") ?: JSONArray()
        ma60 = json.optJSONArray("ma60") ?: JSONArray()
        buy = json.optJSONArray("buySignals") ?: JSONArray()
        sell = json.optJSONArray("sellSignals") ?: JSONArray()
        scores = json.optJSONArray("scores") ?: JSONArray()
        grades = json.optJSONArray("scoreGrades") ?: JSONArray()
        zoom = minZoom; viewStart = 0f; errMode = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Any exception while drawing, such as a malformed row or a date shorter than five
        // characters, falls back to the empty-state text; anything drawChart already painted stays
        // on the canvas.
        try { drawChart(canvas) } catch (_: Exception) { drawEmpty(canvas) }
    }

    private fun drawChart(canvas: Canvas) {
        // At least two rows are needed because the latest close is compared with the previous one.
        val n = ohlc.length(); if (n < 2) { drawEmpty(canvas); return }
        val W = width.toFloat(); val H = height.toFloat()
        // Vertical layout: price area is 58% of the height, volume 16%, score band the rest. With
        // H = 1000: price 0–580, volume bars end at 734, score band 740–1000.
        val priceH = H * 0.58f; val volH = H * 0.16f
        val volBottom = priceH + volH - 6f
        val scoreTop = priceH + volH
        val scoreHeight = H - scoreTop

        // With W = 1000, n = 100 and zoom 4: baseW 10, itemW 40, so 25 candles are visible.
        val baseW = W / n; zoom = zoom.coerceIn(minZoom, maxZoom); val itemW = baseW * zoom
        lastItemW = itemW
        val visible = (W / itemW).coerceAtLeast(minVisibleCandles)
        // 每次 draw 都重新 clamp viewStart
        val maxViewStart = (n - visible).coerceAtLeast(0f)
        viewStart = viewStart.coerceIn(0f, maxViewStart)
        // With viewStart 10.5 and 25 visible, startIdx is 10 and endIdx is ceil(35.5) - 1 = 35, so
        // the partly shown candles at both edges are included.
        val startIdx = max(0, floor(viewStart).toInt()); val endIdx = min(n - 1, ceil(viewStart + visible).toInt() - 1)
        // Shifts all x positions so that candle viewStart lands at the left edge.
        val offsetX = viewStart * itemW

        // 价格范围：K 线 + MA
        var hi = Float.MIN_VALUE; var lo = Float.MAX_VALUE
        // The price range covers only visible candles plus any positive MA values, so the vertical
        // scale rescales while panning.
        for (i in startIdx..endIdx) {
            val r = ohlc.getJSONArray(i)
            hi = max(hi, r.optDouble(1).toFloat()); hi = max(hi, r.optDouble(2).toFloat())
            lo = min(lo, r.optDouble(3).toFloat()); lo = min(lo, r.optDouble(0).toFloat())
        }
        for (arr in listOf(ma5, ma20, ma60)) {
            for (i in startIdx..endIdx) {
                if (!arr.isNull(i)) { val v = arr.optDouble(i).toFloat(); if (v > 0) { hi = max(hi, v); lo = min(lo, v) } }
            }
        }

        if (hi == Float.MIN_VALUE || lo == Float.MAX_VALUE) { drawEmpty(canvas); return }
        // Adds 8% of the range on each side. For example, hi 110 and lo 100 become 110.8 and 99.2.
        val pad = (hi - lo) * 0.08f; hi += pad; lo -= pad
        // A flat range would divide by zero in priceY, so nothing more is drawn.
        if (hi - lo < 0.000001f) return

        // ═══ 网格 ═══
        for (i in 1..3) {
            val gy = i * (priceH / 4); canvas.drawLine(0f, gy, W, gy, gridPaint)
        }

        // ═══ K 线 + 成交量 ═══
        val vs = volumeMax().let { if (it <= 0f) 1f else it }
        // Candle bodies fill 60% of each slot, leaving gaps between neighbours.
        val candleW = itemW * 0.6f
        for (i in startIdx..endIdx) {
            val r = ohlc.getJSONArray(i)
            val o = r.optDouble(0).toFloat(); val c = r.optDouble(1).toFloat()
            val h = r.optDouble(2).toFloat(); val l = r.optDouble(3).toFloat()
            val bull = c >= o
            candlePaint.color = if (bull) upColor else downColor
            val x = px(itemW, offsetX, i)
            // The wick runs from high to low, drawn before the body.
            candlePaint.strokeWidth = 3f; canvas.drawLine(x, priceY(priceH, lo, hi, h), x, priceY(priceH, lo, hi, l), candlePaint)
            val top = min(priceY(priceH, lo, hi, o), priceY(priceH, lo, hi, c))
            // Bodies are at least 2 px tall so an open equal to the close still shows.
            val hh = max(abs(priceY(priceH, lo, hi, o) - priceY(priceH, lo, hi, c)), 2f)
            canvas.drawRect(RectF(x - candleW / 2, top, x + candleW / 2, top + hh), candlePaint)
            // Bars hang downward from 34 px below the price area, below the latest-price label at
            // priceH + 22, and a full-volume bar reaches volBottom.
            val volTop = priceH + 34f; val volBarH = vols.optDouble(i, 0.0).toFloat() / vs * (volBottom - volTop)
            // Only bars with positive height are drawn.
            if (volTop + volBarH > volTop) { candlePaint.style = Paint.Style.FILL; canvas.drawRect(RectF(x - candleW / 2, volTop, x + candleW / 2, volTop + volBarH), candlePaint) }
        }
        candlePaint.style = Paint.Style.FILL

        // ═══ MA 线 ═══
        drawMA(startIdx, endIdx, canvas, itemW, offsetX, priceH, lo, hi, ma5, ma5Color)
        drawMA(startIdx, endIdx, canvas, itemW, offsetX, priceH, lo, hi, ma20, ma20Color)
        drawMA(startIdx, endIdx, canvas, itemW, offsetX, priceH, lo, hi, ma60, ma60Color)

        // ═══ 买卖信号 ═══
        drawSignals(n, canvas, itemW, offsetX, priceH, lo, hi, buy, true)
        drawSignals(n, canvas, itemW, offsetX, priceH, lo, hi, sell, false)

        // ═══ 分隔线 ═══
        canvas.drawLine(0f, priceH, W, priceH, gridPaint)

        // ═══ 信息条 ═══
        canvas.drawLine(0f, scoreTop, W, scoreTop, gridPaint)

        // The latest close always comes from the final row, whatever part of the series is in
        // view.
        val lastClose = ohlc.getJSONArray(n - 1).optDouble(1)
        textPaint.textSize = 26f
        textPaint.color = textColor
        canvas.drawText("MA5 MA20 MA60", 8f, 26f, textPaint)
        textPaint.textSize = 26f
        val isUp = lastClose >= ohlc.getJSONArray(n - 2).optDouble(1)
        textPaint.color = if (isUp) upColor else downColor
        canvas.drawText("最新 ${"%.2f".format(lastClose)}", 8f, priceH + 22f, textPaint)
        textPaint.textSize = 20f; textPaint.color = textColor
        val sd = dates.optString(startIdx); val ed = dates.optString(endIdx)
        // Drops the first five characters of each date.
        val sLabel = sd.substring(5); val eLabel = ed.substring(5)
        canvas.drawText("$sLabel ~ $eLabel  ·  双指缩放/拖动", 8f, H - 6f, textPaint)
        drawStrategyLegend(canvas, W, scoreTop)

        // ═══ 历史状态评分曲线 ═══
        val scoreMarks = listOf(45.0 to "45", 60.0 to "60", 75.0 to "75")
        textPaint.textSize = 20f
        for ((score, label) in scoreMarks) {
            val y = scoreY(scoreTop, scoreHeight, score)
            linePaint.color = Color.rgb(214, 208, 196)
            linePaint.strokeWidth = 1f
            canvas.drawLine(0f, y, W, y, linePaint)
            textPaint.color = textColor
            val tw = textPaint.measureText(label)
            val tx = W - tw - 8f
            canvas.drawRect(tx - 4f, y - 16f, tx + tw + 4f, y + 3f, Paint().apply {
                color = Color.argb(232, 253, 251, 247)
                style = Paint.Style.FILL
            })
            canvas.drawText(label, tx, y - 2f, textPaint)
        }

        val scorePath = Path()
        var scoreStarted = false
        linePaint.color = scoreLineColor
        linePaint.strokeWidth = 3f
        // A null or NaN score ends the current segment and the next valid score starts a new one
        // with moveTo, so gaps stay visible.
        for (i in startIdx..endIdx) {
            if (scores.isNull(i)) { scoreStarted = false; continue }
            val score = scores.optDouble(i)
            if (score.isNaN()) { scoreStarted = false; continue }
            val x = px(itemW, offsetX, i); val y = scoreY(scoreTop, scoreHeight, score)
            if (!scoreStarted) { scorePath.moveTo(x, y); scoreStarted = true } else scorePath.lineTo(x, y)
        }
        if (!scorePath.isEmpty) canvas.drawPath(scorePath, linePaint)

        var latestScoreIdx = -1
        // Finds the rightmost valid score in view, which gets a larger dot.
        for (i in endIdx downTo startIdx) {
            if (i < n && !scores.isNull(i) && !scores.optDouble(i).isNaN()) { latestScoreIdx = i; break }
        }
        for (i in startIdx..endIdx) {
            if (scores.isNull(i)) continue
            val score = scores.optDouble(i); if (score.isNaN()) continue
            // Apart from that latest dot, only even indices get dots, halving their density.
            if (i != latestScoreIdx && i % 2 != 0) continue
            val x = px(itemW, offsetX, i); val y = scoreY(scoreTop, scoreHeight, score)
            candlePaint.color = scoreColor(score); candlePaint.style = Paint.Style.FILL
            canvas.drawCircle(x, y, if (i == latestScoreIdx) 5f else 2.5f, candlePaint)
        }

        var latestScore: Double? = null
        var latestScoreDayIdx = -1
        // The latest and previous valid scores are searched across the whole series, not just the
        // view, skipping indices beyond the candle count.
        for (i in scores.length() - 1 downTo 0) {
            if (i >= n || scores.isNull(i)) continue
            val score = scores.optDouble(i); if (score.isNaN()) continue
            latestScoreDayIdx = i; latestScore = score; break
        }
        var prevScore: Double? = null
        if (latestScore != null) {
            for (i in (latestScoreDayIdx - 1) downTo 0) {
                if (i >= n || scores.isNull(i)) continue
                val score = scores.optDouble(i); if (score.isNaN()) continue
                prevScore = score; break
            }
        }

        val curScore = latestScore
        val prevScoreVal = prevScore

        // 得分变化方向
        val direction = when {
            curScore == null -> "·"
            prevScoreVal == null -> "·"
            abs(curScore - prevScoreVal) < 1.5 -> "→横"
            curScore >= prevScoreVal -> "↑升"
            else -> "↓降"
        }

        // 价格位置（近 20 个交易日高低点）
        val lastClosePrice = ohlc.getJSONArray(n - 1).optDouble(1)
        // High and low come from closing prices of the last 20 rows, or fewer when the series is
        // shorter.
        var high20 = -1e9; var low20 = 1e9
        for (i in max(0, n - 20) until n) {
            val c = ohlc.getJSONArray(i).optDouble(1)
            if (c > high20) high20 = c
            if (c < low20) low20 = c
        }
        val rangePosStr = if (high20 > low20) {
            // For example, low 10, high 20 and close 18.5 give a ratio of 0.85, so the label is
            // 处近期高位. When all closes are equal the label is empty.
            val ratio = (lastClosePrice - low20) / (high20 - low20)
            when {
                ratio >= 0.80 -> "处近期高位"
                ratio <= 0.20 -> "处近期低位"
                else -> "处中位"
            }
        } else ""

        // 方向/位置建议
        val advice = when {
            curScore == null -> "·"
            direction == "↑升" && rangePosStr.contains("高") -> "高位走强·防追高"
            direction.contains("降") && rangePosStr.contains("高") -> "高位回落·防回调"
            direction == "→横" && rangePosStr.contains("高") -> "高位横盘·区间网格·防追高"
            direction == "↑升" && rangePosStr.contains("低") -> "低位回升·低吸机会·可关注"
            direction.contains("降") && rangePosStr.contains("低") -> "低位走弱·先规避"
            direction == "→横" && rangePosStr.contains("低") -> "低位横盘·区间网格·逢低关注"
            direction == "↑升" -> "震荡上行·逢低关注"
            direction.contains("降") -> "回落整理·先观望"
            direction == "→横" -> "区间震荡·适合网格·逢低高抛"
            else -> "方向/位置看趋势"
        }

        // The summary line takes its score-band colour, or the neutral text colour when no score
        // exists.
        val scoreTextColor = curScore?.let { scoreColor(it) } ?: textColor
        val scoreText = "评分${format0(curScore)} $direction $rangePosStr"
        val scoreBottom = scoreTop + scoreHeight
        textPaint.textSize = 20f
        textPaint.color = scoreTextColor
        canvas.drawText(scoreText, 10f, scoreBottom - 44f, textPaint)

        // 第二行：方向/位置措辞
        textPaint.textSize = 16f
        textPaint.color = textColor
        canvas.drawText("方向位置：$advice", 10f, scoreBottom - 16f, textPaint)

        // 免责声明
        textPaint.textSize = 12f
        textPaint.color = Color.rgb(170, 178, 188)
        val disc = "（客观历史状态·非投资建议）"
        val discW = textPaint.measureText(disc)
        canvas.drawText(disc, W - discW - 6f, scoreBottom - 2f, textPaint)
    }

    /**
     * Shows a whole number, or -- when there is no score.
     */
    private fun format0(v: Double?): String = when {
        v == null -> "--"
        else -> "%.0f".format(v)
    }

    /**
     * Maps lo to the bottom of the price area and hi to 14% below its top, leaving the top strip
     * for the legend text at y 26 and 52.
     */
    private fun priceY(priceH: Float, lo: Float, hi: Float, v: Float): Float =
        priceH - (v - lo) / (hi - lo) * priceH * 0.86f

    private fun volumeMax(): Float {
        // A missing or non-numeric volume counts as 0.
        var m = 0f; for (i in 0 until vols.length()) m = max(m, vols.optDouble(i, 0.0).toFloat()); return m
    }

    /**
     * Null and non-positive values are skipped without restarting the path, so the line joins
     * across such gaps with a straight segment.
     */
    private fun drawMA(s: Int, e: Int, canvas: Canvas, itemW: Float, offsetX: Float, priceH: Float, lo: Float, hi: Float, arr: JSONArray, color: Int) {
        linePaint.color = color
        val path = Path(); var started = false
        for (i in s..e) {
            if (arr.isNull(i)) continue
            val v = arr.optDouble(i).toFloat()
            if (v <= 0) continue
            val px2 = px(itemW, offsetX, i)
            val py = priceY(priceH, lo, hi, v)
            if (!started) { path.moveTo(px2, py); started = true } else path.lineTo(px2, py)
        }
        canvas.drawPath(path, linePaint)
    }

    /**
     * Matching is by substring in the order listed, and the first four colours match the legend;
     * unmatched names share the T0 colour.
     */
    private fun strategyBuyColor(strategy: String): Int = when {
        strategy.contains("超跌") -> Color.rgb(240, 120, 90)
        strategy.contains("趋势") -> Color.rgb(240, 170, 50)
        strategy.contains("网格") -> Color.rgb(66, 133, 244)
        strategy.contains("缠论") -> Color.rgb(150, 110, 220)
        strategy.contains("T0") -> Color.rgb(0, 168, 160)
        else -> Color.rgb(0, 168, 160)
    }

    private fun sellColor(strategy: String): Int =
        if (strategy.contains("止损")) downColor else upColor

    /**
     * Every sell uses one shape. Buy names are matched in order, so a name containing both 超跌 and
     * 共振 gets triangleUp.
     */
    private fun signalShape(strategy: String, isBuy: Boolean): String {
        if (!isBuy) return "sellCircle"
        val s = strategy
        return when {
            s.contains("超跌") -> "triangleUp"
            s.contains("趋势启动") -> "square"
            s.contains("通道突破") -> "diamond"
            s.contains("深跌反转") -> "ring"
            s.contains("共振") -> "diamond"
            s.contains("T0") || s.contains("动态") || s.contains("做T") -> "triangleUp"
            s.contains("缠论买") -> "circle"
            else -> "circle"
        }
    }

    private fun drawSignals(n: Int, canvas: Canvas, itemW: Float, offsetX: Float, priceH: Float, lo: Float, hi: Float, arr: JSONArray, isBuy: Boolean) {
        for (i in 0 until arr.length()) {
            val sig: JSONArray = arr.getJSONArray(i); val idx = sig.optInt(0)
            // Entries whose candle index falls outside the series are skipped.
            if (idx < 0 || idx >= n) continue
            val strategy = if (sig.length() > 2) sig.optString(2) else ""

            val rowData: JSONArray = ohlc.getJSONArray(idx)
            // Buy markers are anchored to the row's low and sell markers to its high.
            val priceValue = (if (isBuy) rowData.optDouble(3) else rowData.optDouble(2)).toFloat()
            val px2 = px(itemW, offsetX, idx)
            // Buy markers sit at 0.993 × the row's low and sell markers at 1.015 × its high.
            // Example: 20.00 puts a buy marker at 19.86.
            val py = priceY(priceH, lo, hi, priceValue * if (isBuy) 0.993f else 1.015f)
            val shape = signalShape(strategy, isBuy)

            candlePaint.style = Paint.Style.FILL
            // Sells whose strategy mentions 止损 take the falling-candle colour, others the rising
            // one.
            candlePaint.color = if (isBuy) strategyBuyColor(strategy)
            else if (strategy.contains("止损")) downColor else upColor

            // Half-extent of every marker in pixels.
            val size = 9f
            when (shape) {
                "triangleUp" -> {
                    val path = Path().apply {
                        moveTo(px2, py - size); lineTo(px2 - size, py + size); lineTo(px2 + size, py + size); close()
                    }
                    canvas.drawPath(path, candlePaint)
                }
                "square" -> canvas.drawRect(RectF(px2 - size + 2, py - size + 2, px2 + size - 2, py + size - 2), candlePaint)
                "diamond" -> {
                    val path = Path().apply {
                        moveTo(px2, py - size); lineTo(px2 + size * 0.8f, py); lineTo(px2, py + size); lineTo(px2 - size * 0.8f, py); close()
                    }
                    canvas.drawPath(path, candlePaint)
                }
                "ring" -> {
                    // The ring is stroked, then the paint goes back to FILL for later markers.
                    candlePaint.style = Paint.Style.STROKE; candlePaint.strokeWidth = 3f
                    canvas.drawCircle(px2, py, size, candlePaint); candlePaint.style = Paint.Style.FILL
                }
                "sellCircle" -> {
                    // 卖点用空心圆圈 + 中间横线
                    candlePaint.style = Paint.Style.STROKE; candlePaint.strokeWidth = 4f
                    canvas.drawCircle(px2, py, size, candlePaint)
                    canvas.drawLine(px2 - size * 0.6f, py, px2 + size * 0.6f, py, candlePaint)
                    candlePaint.style = Paint.Style.FILL
                }
                else -> canvas.drawCircle(px2, py, size, candlePaint)
            }
        }
    }

    /**
     * The bands are at 75, 60 and 45. For example, a score of 60 is mid and 44.9 is bad.
     */
    private fun scoreColor(score: Double): Int = when {
        score >= 75 -> scoreGoodColor
        score >= 60 -> scoreMidColor
        score >= 45 -> scoreWarnColor
        else -> scoreBadColor
    }

    /**
     * Clamps the score to 0–100 and keeps 6 px of margin at top and bottom. With scoreTop 740 and
     * height 260: 100 maps to 746, 50 to 870 and 0 to 994.
     */
    private fun scoreY(scoreTop: Float, scoreHeight: Float, score: Double): Float {
        val ratio = (score.coerceIn(0.0, 100.0) / 100.0).toFloat()
        return scoreTop + (1f - ratio) * (scoreHeight - 12f) + 6f
    }

    private fun drawStrategyLegend(canvas: Canvas, w: Float, scoreTop: Float) {
        val items = listOf(
            "超跌反弹" to Color.rgb(240, 120, 90),
            "趋势启动" to Color.rgb(240, 170, 50),
            "网格交易" to Color.rgb(66, 133, 244),
            "缠论买点" to Color.rgb(150, 110, 220)
        )
        textPaint.textSize = 20f
        var right = w - 8f
        val y = 52f
        // Items are laid out right to left from the end of the list. The loop stops at the first
        // item whose left edge would fall left of 110 px, and earlier items in the list are then
        // omitted.
        for ((label, color) in items.reversed()) {
            val textW = textPaint.measureText(label)
            val requiredW = textW + 14f + 6f
            val left = right - requiredW
            if (left < 110f) break

            val cx = right - 16f
            candlePaint.color = color
            candlePaint.style = Paint.Style.FILL
            canvas.drawCircle(cx, y, 6f, candlePaint)

            textPaint.color = textColor
            // The x expression reduces to left, so each label starts at its slot's left edge with
            // its dot centred 16 px in from the right.
            canvas.drawText(label, 14f + left + 6f - 30f + 10f, y + 4f, textPaint)
            right = left
        }

        textPaint.textSize = 20f
        val note = "以上为历史行情与策略信号标签，非投资建议"
        val w2 = textPaint.measureText(note)
        // The note is centred just below the band's top line, and only when it fits the width.
        if (w2 < w) {
            canvas.drawText(note, w / 2f - w2 / 2f, scoreTop + 14f, textPaint)
        }
    }

    /**
     * Recomputes the range from the current zoom and viewStart without clamping. The end uses
     * floor, so for viewStart 10.5 with 25 visible this returns (10, 34), one less than
     * drawChart's 35. No rows gives (0, 0).
     */
    fun visibleRange(): Pair<Int, Int> {
        val n = ohlc.length(); if (n <= 0) return 0 to 0
        val baseW = width.toFloat() / n
        val itemW = baseW * zoom
        val visible = (width / itemW).coerceAtLeast(minVisibleCandles)
        val s = max(0, floor(viewStart).toInt())
        val e = min(n - 1, floor(viewStart + visible).toInt() - 1)
        return s to e
    }

    /**
     * Empties every series and turns on error mode, so the next draw shows the failure message
     * until setData clears it.
     */
    fun showError() { dates = JSONArray(); ohlc = JSONArray(); vols = JSONArray(); ma5 = JSONArray(); ma20 = JSONArray(); ma60 = JSONArray(); buy = JSONArray(); sell = JSONArray(); scores = JSONArray(); grades = JSONArray(); errMode = true; invalidate() }

    private fun drawEmpty(canvas: Canvas) {
        // The message starts 130 px left of the centre and sits on the vertical middle.
        textPaint.textSize = 26f; textPaint.color = if (errMode) Color.rgb(205, 108, 96) else textColor
        canvas.drawText(if (errMode) "K线加载失败，请稍后重试" else "暂无历史行情数据", width / 2f - 130f, height / 2f, textPaint)
    }

    /**
     * Centre x of candle i. With itemW 40 and offsetX 420, candle 11 is at 440 + 20 - 420 = 40.
     */
    private fun px(itemW: Float, offsetX: Float, i: Int): Float =
        i * itemW + itemW / 2 - offsetX
}
