/*
 * Runs a step-by-step spotlight tour over a host screen. attach builds a full-screen overlay
 * holding a dimming mask with a cut-out, a tip bubble and a top bar, then shows the first step.
 * Each render looks up the step's target by id in the host, scrolls the first ScrollView found so
 * the target sits in view, and calls updateLayout. updateLayout turns window positions into mask
 * coordinates, cuts the hole and places the bubble above or below it. Scroll callbacks and delayed
 * posts rerun updateLayout while content moves, and finish or releaseGuide tear down the overlay
 * and the speech engine.
 */
package com.fendavel.xingyu.ui.pair

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.fendavel.xingyu.R

import java.util.Locale

/**
 * 首页新手引导：遮罩镂空 + 气泡，依次指向首页控件
 * （home_portfolio_card / home_health_check_card / home_screener_card /
 * home_review_banner）。
 *
 * 使用：
 *   val guide = HomeNewcomerGuide(this)
 *   guide.attach(rootView as ViewGroup) { didAction -> /* 已完成 */ }
 */
class HomeNewcomerGuide(private val ctx: Context) : TextToSpeech.OnInitListener {

    /**
     * One tour step. The title and description go into the bubble, the description is also spoken,
     * and targetId is looked up in the host.
     */
    private data class Step(val title: String, val desc: String, val targetId: Int)

    private var steps: List<Step> = emptyList()
    /**
     * Index into steps. next advances it, and render finishes the tour once it falls outside 0
     * until steps.size.
     */
    private var idx = 0
    /**
     * Falls back to the overlay itself when the id is not found, so the hole then spans the whole
     * mask.
     */
    private var target: View? = null
    private var overlayRoot: FrameLayout? = null
    private var maskView: SpotlightMask? = null
    private var bubble: FrameLayout? = null
    private var tvBubbleTitle: TextView? = null
    private var tvBubbleDesc: TextView? = null
    private var llDots: LinearLayout? = null
    private var btnNext: TextView? = null
    private var btnSound: TextView? = null
    private var btnSkip: TextView? = null
    /**
     * With no ScrollView found, nothing is scrolled and the hole tracks the target only where it
     * already sits.
     */
    private var scroll: ScrollView? = null
    private var scrollListener: View.OnScrollChangeListener? = null
    private var tts: TextToSpeech? = null
    /**
     * voiceOn is the user's switch. voiceReady is set only by onInit, and speak needs both to be
     * true.
     */
    private var voiceOn = false
    private var voiceReady = false
    private var onFinished: ((Boolean) -> Unit)? = null

    /** 把遮罩层贴到 host 上，全屏遮住并开始引导。结束时以 didAction 回调 onFinished */
    fun attach(host: ViewGroup, onFinished: (Boolean) -> Unit) {
        this.onFinished = onFinished
        // Must be set before attachTopBar runs, because the sound chip reads voiceOn once when it
        // is built.
        voiceOn = true  // 默认开语音
        // The engine initialises asynchronously and reports through onInit. Until then speak stays
        // silent, so the first step may appear without being read.
        tts = TextToSpeech(ctx, this)
        initSteps()
        scroll = findScrollView(host)

        val mask = SpotlightMask(ctx).also {
            it.onTargetChanged = { v -> onTargetChanged(v) }
        }
        maskView = mask
        val bub = buildBubble()
        bubble = bub
        val topBar = attachTopBar()

        val root = FrameLayout(ctx).apply {
            addView(mask, FrameLayout.LayoutParams(-1, -1))
            addView(bub)
            // 顶栏固定在右上角
            val topParams = FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP).apply {
                topMargin = dp(24); rightMargin = dp(16)
            }
            addView(topBar, topParams)
        }
        overlayRoot = root
        // The overlay is added after the host's existing children, so it draws over them at full
        // size.
        host.addView(root, FrameLayout.LayoutParams(-1, -1))
        root.alpha = 0f
        root.animate().alpha(1f).setDuration(280).start()

        render()
        // Posted so the first step is placed again after the pending layout pass, once the mask
        // has its size; a host without a ScrollView gets no other rerun.
        root.post { updateLayout() }
    }

    private fun initSteps() {
        steps = mutableListOf(
            Step("持仓看板", "你的账户持仓在这里总览，一眼看清仓位与健康度（签约投顾可解锁诊断）。", R.id.home_portfolio_card),
            Step("健康体检", "报上你关心的股票名，比如“体检 茅台”，小星星帮你做一次风险健康体检（签约解锁）。", R.id.home_health_check_card),
            Step("量化信号", "基于历史数据的量化信号在这里列队，仅供参考、不构成买卖建议（签约后可见全量信号）。", R.id.home_screener_card),
            Step("复盘分析", "行情与信号表现在这里复盘，用数据说话，让你心里有数，纯历史复盘免费。", R.id.home_review_banner)
        )
    }

    /**
     * Walks the tree depth-first and returns the first ScrollView in pre-order. It does not
     * descend into a matched ScrollView, and later matches never replace the first.
     */
    private fun findScrollView(root: ViewGroup): ScrollView? {
        var found: ScrollView? = null
        fun walk(v: View) {
            if (v is ScrollView) { if (found == null) found = v; return }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found
    }

    // —— 构建气泡 ——
    private fun buildBubble(): FrameLayout {
        val frame = FrameLayout(ctx).apply { setPadding(dp(12), dp(10), dp(12), dp(10)) }
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_guide_bubble)
            setPadding(dp(16), dp(14), dp(16), dp(12))
        }
        tvBubbleTitle = TextView(ctx).apply {
            setTextColor(color(R.color.text_primary)); textSize = 16f; setTypeface(null, Typeface.BOLD)
        }
        tvBubbleDesc = TextView(ctx).apply {
            setTextColor(color(R.color.text_secondary)); textSize = 14f; setLineSpacing(0f, 1.3f)
        }
        card.addView(tvBubbleTitle, LinearLayout.LayoutParams(-1, -2))
        card.addView(tvBubbleDesc, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })

        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        llDots = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        btnNext = TextView(ctx).apply {
            text = "下一步 →"
            setTextColor(color(R.color.text_primary)); textSize = 14f; gravity = Gravity.CENTER; setTypeface(null, Typeface.BOLD)
            setBackgroundResource(R.drawable.bg_guide_gold)
            setPadding(dp(16), dp(8), dp(16), dp(8)); setOnClickListener { next() }
        }
        // Weight 1 gives the dots all the remaining width, which keeps the button at the right
        // end.
        row.addView(llDots, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(btnNext, LinearLayout.LayoutParams(-2, -2))
        card.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        frame.addView(card)
        return frame
    }

    private fun render() {
        val total = steps.size
        // Also covers an empty step list, which finishes the tour at once with didAction false.
        if (idx < 0 || idx >= total) { finish(false); return }
        val s = steps[idx]
        tvBubbleTitle?.text = "⭐ ${s.title}"
        tvBubbleDesc?.text = s.desc
        // The last step relabels the button, because next then finishes instead of advancing.
        btnNext?.text = if (idx == steps.size - 1) "完成，开始使用 ✓" else "下一步 →"
        renderDots()

        // Looks the id up in the overlay's parent, which is the host passed to attach, so a view
        // outside the host is never targeted.
        val t = (overlayRoot?.parent as? ViewGroup)?.findViewById<View>(s.targetId)
        target = t ?: overlayRoot // 兜底全屏
        scrollToTarget()
        updateLayout()
        speak(s.desc)
    }

    /** 滚动使当前步骤目标进入视口，并在滚动时刷新气泡/箭头位置 */
    private fun scrollToTarget() {
        val sv = scroll ?: return
        val t = target ?: return
        // 清旧的监听
        if (scrollListener != null) sv.setOnScrollChangeListener(null)
        // Every scroll movement reruns updateLayout, so the hole and bubble follow the target.
        scrollListener = View.OnScrollChangeListener { _, _, _, _, _ -> updateLayout() }
        sv.setOnScrollChangeListener(scrollListener)
        // Posted so the positions are read after the pending layout pass.
        sv.post {
            val svLoc = IntArray(2); sv.getLocationInWindow(svLoc)
            val svTop = svLoc[1]; val svH = sv.height
            val tLoc = IntArray(2); t.getLocationInWindow(tLoc)
            val tTop = tLoc[1] - svTop   // 目标在 ScrollView 视口内的 top
            // 目标落在视口 18%~62% 之外时才滚动
            val visibleTop = svH * 0.18f
            val visibleBot = svH * 0.62f
            if (tTop < visibleTop || tTop > visibleBot) {
                // tTop is taken from the viewport, so the current scrollY is added to make an
                // absolute position. Example: with svH 2000 the band runs from 360 to 1240. A
                // target at tTop 1500 with height 300, at scrollY 0, lies outside it, so want =
                // 1500 - 666 + 300 = 1134, and want never drops below 0.
                val want = (sv.scrollY + tTop - svH / 3 + t.height).coerceAtLeast(0)
                sv.smoothScrollTo(0, want)
            }
            // 滚动期间再延迟刷新两次位置
            sv.postDelayed({ updateLayout() }, 60)
            sv.postDelayed({ updateLayout() }, 300)
        }
    }

    private fun onTargetChanged(v: View) { updateLayout() }

    /**
     * Both the target and the mask are located in window coordinates, so subtracting gives the
     * target's place inside the mask whatever its parents are. The method returns early without a
     * mask or target.
     */
    private fun updateLayout() {
        val mask = maskView ?: return
        val tgt = target ?: return
        val tLoc = IntArray(2); tgt.getLocationInWindow(tLoc)
        val rootLoc = IntArray(2); mask.getLocationInWindow(rootLoc)
        val x = tLoc[0] - rootLoc[0]; val y = tLoc[1] - rootLoc[1]
        val w = tgt.width; val h = tgt.height
        mask.setHole(RectF(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat()))

        val b = bubble ?: return
        // Example at density 3: a 1080 px mask gives 907, which lies inside the 720 to 1020 clamp,
        // while a narrow mask still gets 720.
        val bubbleW = (mask.width * 0.84f).toInt().coerceIn(dp(240), dp(340))
        val below = y + h + dp(14)
        // The width is exact and the height unconstrained, so measuredHeight is the wrapped text
        // height used for placement.
        b.measure(View.MeasureSpec.makeMeasureSpec(bubbleW, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val bubbleH = b.measuredHeight
        // 气泡放目标下 14；放不下放上
        var bubbleTop = below
        // Example at density 3: mask height 2000, y 1400, h 300 and bubble 400 give below = 1742.
        // Since 1742 + 400 + 72 > 2000, the bubble moves above to 1400 - 400 - 42 = 958.
        if (bubbleTop + bubbleH + dp(24) > mask.height) {
            bubbleTop = (y - bubbleH - dp(14)).coerceAtLeast(dp(10))
        }
        // When the bubble fits on neither side, its bottom is pinned 24 dp above the mask's
        // bottom, but its top stays at least 10 dp down.
        if (bubbleTop + bubbleH + dp(24) > mask.height) bubbleTop = (mask.height - bubbleH - dp(24)).coerceAtLeast(dp(10))
        var bubbleLeft = (mask.width - bubbleW) / 2
        if (bubbleLeft < dp(8)) bubbleLeft = dp(8)

        b.measure(View.MeasureSpec.makeMeasureSpec(bubbleW, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // The margins below place the bubble, so no translation is left on it: one set against
        // the old layout position would add the move a second time.
        b.translationX = 0f
        b.translationY = 0f
        val lp = FrameLayout.LayoutParams(bubbleW, -2).apply {
            leftMargin = bubbleLeft; topMargin = bubbleTop.coerceAtLeast(0)
        }
        b.layoutParams = lp
        b.requestLayout()
        // The direction is "down" only while the bubble stayed below the target, and "up"
        // otherwise, so the arrow leaves the hole on the bubble's side.
        mask.setArrow(bubbleLeft + bubbleW / 2, bubbleTop, if (bubbleTop >= below) "down" else "up")
    }

    /**
     * Rebuilds every dot on each render. The current step gets a 20 dp pill and the others get 7
     * dp dots, all 7 dp tall with 3 dp on each side.
     */
    private fun renderDots() {
        llDots?.removeAllViews()
        for (i in steps.indices) {
            val on = i == idx
            val v = View(ctx).apply {
                setBackgroundResource(if (on) R.drawable.dot_on else R.drawable.dot_off)
            }
            val params = LinearLayout.LayoutParams(if (on) dp(20) else dp(7), dp(7)).apply {
                marginStart = dp(3); marginEnd = dp(3)
            }
            llDots?.addView(v, params)
        }
    }

    private fun next() {
        if (idx < steps.size - 1) { idx++; render() } else finish(false)
    }

    /** 释放 TTS、scroll 监听与浮层 */
    fun releaseGuide() {
        // Removes the overlay at once, with no fade and without calling onFinished or
        // HomePair.markGuideDone. Any exception still leaves overlayRoot null.
        try {
            scroll?.let {
                if (scrollListener != null) it.setOnScrollChangeListener(null)
                scrollListener = null
            }
            tts?.stop(); tts?.shutdown(); tts = null
            overlayRoot?.let { (it.parent as? ViewGroup)?.removeView(it) }
            overlayRoot = null
        } catch (_: Exception) { overlayRoot = null }
    }

    private fun finish(didAction: Boolean) {
        tts?.stop(); tts?.shutdown(); tts = null
        // As in releaseGuide, the scroll listener goes too, so scrolling no longer reruns layout.
        scroll?.setOnScrollChangeListener(null); scrollListener = null
        // Runs on every finish path, skip and completion alike, before the fade starts.
        HomePair.markGuideDone(ctx)
        // When overlayRoot is already null, the ?. chain does nothing, so neither the removal nor
        // onFinished runs.
        overlayRoot?.animate()?.alpha(0f)?.setDuration(200)?.withEndAction {
            (overlayRoot?.parent as? ViewGroup)?.removeView(overlayRoot)
            overlayRoot = null
            // onFinished runs only after the overlay is detached, 200 ms after the fade begins.
            onFinished?.invoke(didAction)
        }?.start()
    }

    // —— 顶栏：语音开关 + 跳过 ——
    fun attachTopBar(): LinearLayout {
        val bar = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        btnSound = TextView(ctx).apply {
            text = if (voiceOn) "🔊" else "🔇"; gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_sound_chip); setPadding(dp(10), dp(6), dp(10), dp(6))
            setOnClickListener { toggleSound() }
        }
        btnSkip = TextView(ctx).apply {
            text = "跳过"; setTextColor(Color.WHITE); textSize = 14f
            // Skip ends the tour through the same path as completion, with didAction false.
            setPadding(dp(10), dp(6), dp(10), dp(6)); setOnClickListener { finish(false) }
        }
        bar.addView(btnSound); bar.addView(btnSkip, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(10) })
        return bar
    }

    private fun toggleSound() {
        voiceOn = !voiceOn
        HomePair.setVoiceOn(ctx, voiceOn)
        btnSound?.text = if (voiceOn) "🔊" else "🔇"
        if (voiceOn) {
            // Turning voice off shuts the engine down, so turning it back on builds a new one.
            // voiceReady keeps the value from the last onInit.
            if (tts == null) tts = TextToSpeech(ctx, this)
            speak("语音已开启")
        } else { tts?.stop(); tts?.shutdown(); tts = null }
    }

    // —— TTS ——
    private fun speak(text: String) {
        if (!voiceOn || !voiceReady) return
        val r = tts?.setLanguage(Locale.CHINA)
        // setLanguage is applied on every call. Missing or unsupported Chinese data makes speak
        // return without speaking.
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) return
        // Markup tags become spaces before speaking. QUEUE_FLUSH drops any unfinished utterance,
        // so a new step cuts off the previous one.
        tts?.speak(text.replace(Regex("<[^>]+>"), " "), TextToSpeech.QUEUE_FLUSH, null, "guide")
    }
    /**
     * Any status other than SUCCESS keeps speak silent.
     */
    override fun onInit(status: Int) { voiceReady = (status == TextToSpeech.SUCCESS) }

    // —— 镂空遮罩视图 ——
    private inner class SpotlightMask(c: Context) : View(c) {
        private val shade = Paint().apply { color = 0x99211C14.toInt() }
        /**
         * CLEAR zeroes the pixels it covers, which makes the shade transparent inside the hole.
         */
        private val erase = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp(3).toFloat(); color = Color.rgb(240, 170, 50) }
        private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp(10).toFloat(); color = Color.argb(70, 255, 220, 130) }
        private val arrowStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp(3).toFloat(); color = Color.argb(230, 250, 230, 190) }
        var onTargetChanged: ((View) -> Unit)? = null
        private var hole: RectF? = null
        private var holeW = 0; private var holeH = 0
        private var arrowX = 0f; private var arrowY = 0f
        private var arrowDir = "down"

        init { setLayerType(LAYER_TYPE_SOFTWARE, null) } // CLEAR 混合模式需要软件层

        fun setHole(r: RectF) {
            hole = r; holeW = r.width().toInt(); holeH = r.height().toInt()
            // Only a non-empty rectangle is padded by 6 dp on every side. A zero-sized one gets no
            // cut-out in onDraw, but the arrow is still drawn.
            if (holeW > 0 && holeH > 0) {
                val pad = dp(6).toFloat()
                hole = RectF(r.left - pad, r.top - pad, r.right + pad, r.bottom + pad)
                holeW = hole!!.width().toInt(); holeH = hole?.height()?.toInt() ?: 0
            }
            postInvalidate()
        }
        fun setArrow(x: Int, y: Int, dir: String) {
            arrowX = x.toFloat(); arrowY = y.toFloat(); arrowDir = dir; postInvalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val W = width.toFloat(); val H = height.toFloat(); val h = hole
            canvas.drawRect(0f, 0f, W, H, shade)
            // The order matters: the shade is cleared first, then the glow and ring are stroked
            // over the cleared edge.
            if (h != null && holeW > 0 && holeH > 0) {
                canvas.drawRoundRect(h, dp(14).toFloat(), dp(14).toFloat(), erase)
                canvas.drawRoundRect(h, dp(14).toFloat(), dp(14).toFloat(), glow)
                canvas.drawRoundRect(h, dp(14).toFloat(), dp(14).toFloat(), ring)
            }
            // 镂空边缘的指示箭头，位于镂空水平中心
            if (h != null) {
                val bx = h.centerX(); val by = h.centerY()
                val loc = IntArray(2)
                getLocationInWindow(loc)
                val dirDown = arrowDir == "down"
                // 简短指向线
                val len = dp(26)
                // The line starts 4 dp outside the hole's centre edge and runs 40% of 26 dp. The
                // head is 50% of 26 dp.
                if (dirDown) {
                    // 从镂空下沿向下
                    drawArrowLine(canvas, bx, h.bottom + dp(4), bx, h.bottom + dp(4) + len * 0.4f)
                    drawArrowHead(canvas, bx, h.bottom + dp(4), -90, len * 0.5f)
                } else {
                    // 从镂空上沿向上
                    drawArrowLine(canvas, bx, h.top - dp(4), bx, h.top - dp(4) - len * 0.4f)
                    drawArrowHead(canvas, bx, h.top - dp(4), 90, len * 0.5f)
                }
            }
        }

        private fun drawArrowLine(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
            c.drawLine(x1, y1, x2, y2, arrowStroke)
        }
        /**
         * Draws a closed triangle with its apex at (cx, cy) and two corners size away at angleDeg
         * ± 25 degrees. Because screen y grows downward, -90 puts the corners above the apex and
         * 90 puts them below.
         */
        private fun drawArrowHead(c: Canvas, cx: Float, cy: Float, angleDeg: Int, size: Float) {
            val a1 = Math.toRadians((angleDeg - 25).toDouble())
            val a2 = Math.toRadians((angleDeg + 25).toDouble())
            val p1x = (cx + size * Math.cos(a1)).toFloat(); val p1y = (cy + size * Math.sin(a1)).toFloat()
            val p2x = (cx + size * Math.cos(a2)).toFloat(); val p2y = (cy + size * Math.sin(a2)).toFloat()
            val path = Path(); path.moveTo(cx, cy); path.lineTo(p1x, p1y); path.lineTo(p2x, p2y); path.close()
            c.drawPath(path, arrowStroke)
        }
    }

    // —— 工具 ——
    private fun color(c: Int) = ContextCompat.getColor(ctx, c)
    /**
     * Rounds to the nearest pixel. At density 3, dp(14) = 14 × 3 + 0.5 = 42.5, which truncates to
     * 42.
     */
    private fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()
}
