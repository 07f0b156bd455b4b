/*
 * Fills the AI-block section for one watch item. show() fetches the blocks on Dispatchers.IO, then
 * either hides aiBlockBox when there are none or rebuilds aiBlockList. Each block becomes two
 * children of the list: a tinted tag row and a body text. Colors, sizes and bold-markdown handling
 * come from WatchFragment helpers. Only the fetch leaves the caller's context, so show() must run
 * in a coroutine that is allowed to touch views.
 */
package com.fendavel.xingyu.ui.fragment

import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.fendavel.xingyu.model.WatchItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renders the AI-block section (aiBlockBox / aiBlockList). */
internal class ShowTechPositionBlocks(
    private val aiBlockBox: View,
    private val aiBlockList: android.widget.LinearLayout,
    private val fragment: WatchFragment,
    private val ctx: android.content.Context,
    private val item: WatchItem,
) {
    /** Loads the blocks off the main thread and shows each as a color-tagged label row plus body text. */
    suspend fun show() {
        // Only the first component of fetchTechBlocks' result is used. The view work below resumes on
        // the caller's dispatcher once the IO call returns.
        val blocks = withContext(Dispatchers.IO) { fetchTechBlocks(ctx, item) }.first
        if (blocks.isEmpty()) {
            aiBlockBox.visibility = View.GONE
        } else {
            aiBlockBox.visibility = View.VISIBLE
            // Clearing first keeps a repeated call from stacking duplicate rows.
            aiBlockList.removeAllViews()
            blocks.forEachIndexed { i, b ->
                val tint = fragment.toneColor(b.tone)
                // color-tagged tag row (colored bar + label)
                val tag = android.widget.LinearLayout(ctx).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // The tag row starts with a 3dp by 12dp bar painted in the block's tint, with
                    // the label placed 7dp after it.
                    addView(View(ctx).apply { setBackgroundColor(tint) },
                        android.widget.LinearLayout.LayoutParams(fragment.dp(3), fragment.dp(12)))
                    addView(TextView(ctx).apply {
                        text = b.tag; setTextColor(tint); textSize = 12f
                        setTypeface(null, android.graphics.Typeface.BOLD)
                    }, android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { marginStart = fragment.dp(7) })
                }
                aiBlockList.addView(tag, android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = fragment.dp(6) })
                // Each body text gets 16dp below it, except the last, which gets 0 so the list
                // ends flush. With three blocks the margins are 16, 16, 0.
                aiBlockList.addView(TextView(ctx).apply {
                    text = fragment.mdBold(b.body); textSize = 14f; setLineSpacing(fragment.dp(4).toFloat(), 1f)
                }, android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = if (i == blocks.size - 1) 0 else fragment.dp(16) })
            }
        }
    }
}
