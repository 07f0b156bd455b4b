/*
 * Fetches the market strategy on the IO dispatcher, then fills the position, grade and description
 * views, skipping any view whose field is blank; the grade falls back into the position view.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Context
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉取后更新仓位、等级与描述文案（见 HomeFragment.makeTodayStrategyCard）。 */
internal suspend fun applyTodayStrategy(
    posTv: TextView,
    red: Int,
    gold: Int,
    green: Int,
    gradeTv: TextView,
    descTv: TextView,
    context: Context
) {
    val json = withContext(Dispatchers.IO) { fetchMarketStrategyJson(context) }
    val pos = json.optJSONObject("position")?.optString("text", "") ?: ""
    val score = json.optDouble("score", 0.0)
    val grade = json.optString("grade", "")
    val desc = json.optString("description", "")
    if (pos.isNotBlank()) {
        posTv.text = pos
        val color = when {
            // Score 70 or above is red, 45 up to 70 gold, else green; a missing score counts as
            // 0.0.
            score >= 70 -> red; score >= 45 -> gold; else -> green
        }
        posTv.setTextColor(color)
    } else if (grade.isNotBlank()) posTv.text = grade
    if (grade.isNotBlank()) gradeTv.text = "$grade · 综合 ${score.toInt()} 分"
    if (desc.isNotBlank()) { descTv.text = desc; descTv.visibility = View.VISIBLE }
}
