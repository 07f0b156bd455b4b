/*
 * Adds a draggable floating avatar button to every resumed activity except those whose class names
 * match an exclusion list, and opens the chat screen when the button is tapped. The object is
 * registered as lifecycle callbacks, and only onActivityResumed acts; the other callbacks do
 * nothing. The bubble goes straight onto the window's decor view and is tagged so that a later
 * resume finds it instead of adding another. Each bubble's touch listener moves it while it is
 * dragged and lets plain taps through to its click listener.
 */
package com.fendavel.xingyu

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import com.fendavel.xingyu.ui.ChatActivity

object StarBubbleFloater : Application.ActivityLifecycleCallbacks {
    private const val TAG_BUBBLE = "global_star_bubble"

    /**
     * Matching is a case-sensitive substring test on the fully qualified class name, so any
     * activity containing "Trial" anywhere in its name is skipped too, as are finishing or
     * destroyed ones.
     */
    private fun shouldShow(activity: Activity): Boolean {
        val cls = activity.javaClass.name
        if (cls.contains("ChatActivity", ignoreCase = false)) return false
        if (cls.contains("LoginActivity", ignoreCase = false)) return false
        if (cls.contains("Trial", ignoreCase = false)) return false
        if (cls.contains("HealthCheckActivity", ignoreCase = false)) return false
        return !activity.isFinishing && !activity.isDestroyed
    }

    override fun onActivityResumed(activity: Activity) {
        if (!shouldShow(activity)) return
        runCatching {
            val root = activity.window?.decorView as? ViewGroup ?: return
            // Re-resuming the same activity keeps the existing bubble and whatever position it was
            // dragged to.
            if (root.findViewWithTag<View>(TAG_BUBBLE) != null) return
            val bubble = makeBubble(activity)
            bubble.tag = TAG_BUBBLE
            val lp = FrameLayout.LayoutParams(dp(activity, 56), dp(activity, 56), 0).apply {
                // Example at density 2 with a 1080-wide root: 1080 - 112 - 36 = 932. Before
                // layout, width is 0, is raised to 1, and the negative result is clamped to 0,
                // leaving the bubble at the left edge until the posted fix runs.
                leftMargin = (root.width.coerceAtLeast(1) - dp(activity, 56) - dp(activity, 18)).coerceAtLeast(0)
                topMargin = (root.height.coerceAtLeast(1) - dp(activity, 56) - dp(activity, 96)).coerceAtLeast(0)
            }
            root.addView(bubble, lp)
            // decorView 可能在 onActivityResumed 后仍在 layout 中，尺寸为 0；post 再修正一次，避免头像被挤到错误边缘。
            root.post {
                runCatching {
                    // The activity may have been torn down, and the bubble detached, before this
                    // runnable runs.
                    if (!bubble.isAttachedToWindow) return@runCatching
                    val w = root.width
                    val h = root.height
                    if (w > 0 && h > 0) {
                        val params = bubble.layoutParams as? FrameLayout.LayoutParams ?: return@runCatching
                        params.leftMargin = (w - dp(activity, 56) - dp(activity, 18)).coerceAtLeast(0)
                        params.topMargin = (h - dp(activity, 56) - dp(activity, 96)).coerceAtLeast(0)
                        bubble.layoutParams = params
                    }
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private fun makeBubble(activity: Activity): ImageButton {
        return ImageButton(activity).apply {
            id = View.generateViewId()
            contentDescription = "找心语聊聊"
            setImageResource(R.drawable.star_avatar)
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            elevation = 12f
            setPadding(dp(activity, 0), dp(activity, 0), dp(activity, 0), dp(activity, 0))
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            stateListAnimator = null
            // Per-bubble state held by the listener closure; dx/dy store the raw screen position
            // of the press, not an offset.
            var dx = 0f
            var dy = 0f
            var dragging = false
            setOnTouchListener { v, ev ->
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        dx = ev.rawX
                        dy = ev.rawY
                        dragging = false
                        // Returning false lets the button's own handling see the press, so tap
                        // detection still works.
                        false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Once the finger moves more than 12 dp from the press point, dragging
                        // stays on until UP or CANCEL. At density 3 the threshold is 36 px.
                        if (kotlin.math.hypot(ev.rawX - dx, ev.rawY - dy) > dp2f(activity, 12)) dragging = true
                        if (dragging) {
                            val parent = v.parent as? ViewGroup ?: return@setOnTouchListener true
                            val maxX = parent.width
                            val maxY = parent.height
                            // Centres the bubble under the finger, using raw screen coordinates as
                            // the margins.
                            val targetLeft = (ev.rawX - v.width / 2f).toInt()
                            val targetTop = (ev.rawY - v.height / 2f).toInt()
                            // coerceAtLeast(0) keeps the upper bound from falling below 0, because
                            // coerceIn throws when max < min, as with a parent narrower than the
                            // bubble.
                            val clampedLeft = targetLeft.coerceIn(0, (maxX - v.width).coerceAtLeast(0))
                            val clampedTop = targetTop.coerceIn(0, (maxY - v.height).coerceAtLeast(0))
                            val lp = v.layoutParams as? FrameLayout.LayoutParams ?: return@setOnTouchListener true
                            lp.leftMargin = clampedLeft
                            lp.topMargin = clampedTop
                            v.layoutParams = lp
                            true
                        } else false
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // The flag is cleared on CANCEL as well, so the next gesture starts fresh.
                        val wasDragging = dragging
                        dragging = false
                        // 拖动结束时吞掉事件，避免触发点击；普通点按交给 onClick
                        wasDragging
                    }
                    else -> false
                }
            }
            setOnClickListener {
                // A failed launch is ignored, and the press animation still plays.
                runCatching { activity.startActivity(Intent(activity, ChatActivity::class.java)) }
                // Shrinks to 86% over 90 ms, then springs back over 180 ms.
                it.animate().scaleX(0.86f).scaleY(0.86f).setDuration(90)
                    .withEndAction { it.animate().scaleX(1f).scaleY(1f).setDuration(180).start() }
                    .start()
            }
            // After a 900 ms delay, fades to 72% opacity over 1.4 s and back, repeating forever.
            AlphaAnimation(1f, 0.72f).apply {
                duration = 1400
                startOffset = 900
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            }.let { startAnimation(it) }
        }
    }

    /**
     * Truncates toward zero. For example, 56 dp at density 2.625 is 147 px.
     */
    private fun dp(activity: Activity, v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()
    /**
     * Built from the truncated int, so the result is always a whole number of pixels.
     */
    private fun dp2f(activity: Activity, v: Int): Float = dp(activity, v).toFloat()
}
