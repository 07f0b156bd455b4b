/*
 * Fills the announcement section for one watch item. show() fetches the item's announcements by
 * code on Dispatchers.IO. It then either hides annBox when there are none, or writes a count into
 * annCount and rebuilds annList. Announcements with level 3 or higher count as important and get a
 * larger gold marker and a primary-color title. At most the first 8 are listed, and any remainder
 * is summed up in one trailing note.
 */
package com.fendavel.xingyu.ui.fragment

import android.view.View
import android.widget.TextView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.WatchItem
import com.fendavel.xingyu.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renders the announcement section (annBox / annCount / annList). */
internal class ShowTechPositionAnnouncements(
    private val annBox: View,
    private val annCount: TextView,
    private val annList: android.widget.LinearLayout,
    private val ctx: android.content.Context,
    private val fragment: WatchFragment,
    private val item: WatchItem,
) {
/** Loads the item's announcements off the main thread; shows up to 8 (level >= 3 highlighted) and a note on the rest. */
suspend fun show() {
    val ann = withContext(Dispatchers.IO) { ApiService.fetchAnns(ctx, item.code) }.first
    if (ann.isEmpty()) {
        annBox.visibility = View.GONE
    } else {
        annBox.visibility = View.VISIBLE
        val imp = ann.count { it.level >= 3 }
        // For 12 announcements with 2 important, the label reads 共 12 条 · 重要 2 条. With none
        // important it is just 共 12 条.
        annCount.text = (if (imp > 0) "共 ${ann.size} 条 · 重要 $imp" else "共 ${ann.size}") + " 条"
        val shown = ann.take(8)
        // daily counts those cut off by take(8). 12 announcements give 8 rows and daily 4, while 5
        // give 5 rows and daily 0.
        val daily = ann.size - shown.size
        annList.removeAllViews()
        shown.forEachIndexed { i, a ->
            val row = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                // The marker sits in a fixed 10dp column nudged down 3dp.
                addView(TextView(ctx).apply {
                    text = if (a.level >= 3) "●" else "·"
                    setTextColor(fragment.col(if (a.level >= 3) R.color.brand_gold_text else R.color.text_light))
                    textSize = if (a.level >= 3) 8f else 12f
                }, android.widget.LinearLayout.LayoutParams(fragment.dp(10), android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = fragment.dp(3) })
                val col = android.widget.LinearLayout(ctx).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    addView(TextView(ctx).apply {
                        text = a.title
                        setTextColor(fragment.col(if (a.level >= 3) R.color.text_primary else R.color.text_secondary))
                        textSize = 12f; setLineSpacing(fragment.dp(2).toFloat(), 1f)
                    })
                    addView(TextView(ctx).apply {
                        // Shows the date alone, or the date plus " · " and the category when cat
                        // is non-empty.
                        text = a.date + if (a.cat.isNotEmpty()) " · " + a.cat else ""
                        setTextColor(fragment.col(R.color.text_light)); textSize = 12f
                    }, android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = fragment.dp(2) })
                }
                // Zero width with weight 1 lets the text column fill whatever the marker column
                // leaves.
                addView(col, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = fragment.dp(4) })
            }
            // Rows are spaced 11dp apart. The final row drops its margin only when no trailing
            // note follows it.
            annList.addView(row, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = if (i == shown.size - 1 && daily <= 0) 0 else fragment.dp(11) })
        }
        // The note gives the hidden count with a fixed description, and is left out when
        // everything fits.
        if (daily > 0) {
            annList.addView(TextView(ctx).apply {
                text = "另有 $daily 条日常公告，内容多为会议通知和定期报告"
                setTextColor(fragment.col(R.color.text_light)); textSize = 12f
            }, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = fragment.dp(1) })
        }
    }
}
}
