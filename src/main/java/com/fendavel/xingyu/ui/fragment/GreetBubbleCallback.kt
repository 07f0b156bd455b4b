/*
 * Callback that adds a speech bubble with the given text to the home container, but only when auto
 * speech is off and the fragment is still attached with a view.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.fendavel.xingyu.R
import com.fendavel.xingyu.util.SpeakHelper

/** 首页问候气泡（见 HomeFragment.greetByTier）使用的回调：仅在未自动播报时插入一次气泡。 */
internal class GreetBubbleCallback(
    private val fragment: HomeFragment,
    private val text: String
) : (Boolean) -> Unit {
    override fun invoke(autoSpeaking: Boolean) {
        if (autoSpeaking || !fragment.isAdded) return
        val root = fragment.view?.findViewById<LinearLayout>(R.id.home_container) ?: return
        // The tag check keeps repeated invocations from stacking a second bubble.
        if (root.findViewWithTag<View>("home_sales_bubble") != null) return
        val ctx: Context = fragment.requireContext()
        val bubble = SpeakHelper.buildBubble(ctx, text)
        bubble.tag = "home_sales_bubble"
        // 插入到容器索引 1 的位置
        root.addView(bubble, 1)
    }
}
