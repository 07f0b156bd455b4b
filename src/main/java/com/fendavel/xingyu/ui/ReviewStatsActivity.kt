/*
 * Shows signal review statistics. An overall card gives counts, win rate, profit rate, average
 * gain and drawdown, and target and stop hits. Grouped cards break the results down by strategy
 * and by quality, followed by a gain-distribution card and a generated-at footer. The data is
 * loaded once in onCreate through loadInto, which shows the loading row, fetches
 * ApiService.fetchReviewStats on IO and calls render. The helpers groups and line build the
 * repeated rows.
 */
package com.fendavel.xingyu.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.GroupStat
import com.fendavel.xingyu.model.ReviewStats
import com.fendavel.xingyu.network.ApiService

/**
 * 成交复盘统计：信号总数与说中率，按评级、按策略分组，以及涨跌分档（[ApiService.fetchReviewStats]）。
 */
class ReviewStatsActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_stats)
        container = findViewById(R.id.review_container)
        findViewById<View>(R.id.review_back).setOnClickListener { finish() }
        // ::render matches loadInto's (T, String?) callback, with T inferred as ReviewStats.
        loadInto(container, "正在统计…", { ApiService.fetchReviewStats(this) }, ::render)
    }

    private fun render(st: ReviewStats, err: String?) {
        // Removes the loading row that loadInto left in the container.
        container.removeAllViews()
        // An error or an overall total of zero shows the two-line hint and skips every card.
        if (err != null || st.overall.total == 0) {
            emptyHint(container, err, "还没有可统计的信号", "自选里有票、系统发出信号后，这里会算出说中率。", "稍后再进来看看")
            return
        }
        val o = st.overall
        container.addView(card().apply {
            addView(tv("共 ${o.total} 条信号 · 已出结果 ${o.tracked} 条", 13f, R.color.text_secondary))
            addView(tv("说中率 ${o.directionWinRate}", 26f, R.color.color_up, true), mlp(6, 0))
            addView(tv("说中 ${o.directionWins} 条 · 盈利率 ${o.profitRate}", 13f, R.color.text_primary), mlp(4, 0))
            addView(tv("平均最大浮盈 ${o.avgMaxGain} · 平均最大回撤 ${o.avgMaxLoss}", 12.5f, R.color.text_secondary), mlp(6, 0))
            addView(tv("摸到目标 ${o.hitTarget} 次 · 触及止损 ${o.hitStop} 次", 12.5f, R.color.text_secondary), mlp(4, 0))
            if (o.note.isNotBlank()) addView(tv(o.note, 11.5f, R.color.text_light), mlp(8, 0))
        }, mlp(0, 12))
        // The strategy group is added before the quality group, and groups adds nothing for an
        // empty list.
        groups("按策略", st.byStrategy)
        groups("按评级", st.byQuality)
        if (st.gainDist.isNotEmpty()) container.addView(card().apply {
            addView(tv("涨跌分档", 15f, R.color.text_primary, true))
            st.gainDist.forEach { addView(line(it.label, "${it.count} 条", ""), mlp(8, 0)) }
        }, mlp(0, 12))
        if (st.generatedAt.isNotBlank()) container.addView(tv("统计于 ${st.generatedAt}", 11f, R.color.text_light).apply { gravity = Gravity.CENTER }, mlp(4, 0))
    }

    private fun groups(title: String, list: List<GroupStat>) {
        if (list.isEmpty()) return
        container.addView(card().apply {
            addView(tv(title, 15f, R.color.text_primary, true))
            list.forEach { addView(line(it.name, "${it.count} 条 · 说中 ${it.winRate}", it.avgGain), mlp(8, 0)) }
        }, mlp(0, 12))
    }

    /**
     * Lays out three columns: a weighted name that takes the free width, a middle text, and a
     * right value fixed at 70dp. A right value such as "-2.3%" turns color_down; anything else,
     * including an empty string, uses color_up.
     */
    private fun line(name: String, mid: String, right: String) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(tv(name, 14f, R.color.text_primary), LinearLayout.LayoutParams(0, -2, 1f))
        addView(tv(mid, 12f, R.color.text_light))
        addView(tv(right, 13f, if (right.startsWith("-")) R.color.color_down else R.color.color_up, true).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(dp(70), -2))
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
