/*
 * Shows the market strategy: a position headline coloured by score, a grade-and-score line, and an
 * optional description and disclaimer. The data comes from ApiService.fetchMarketStrategy on an IO
 * thread. The activity owns a main-thread coroutine scope that it cancels in onDestroy. The
 * spinner's visibility doubles as an in-flight flag, so refresh taps during a load do nothing. Any
 * failure while fetching turns into an empty JSON object, which render shows as the retry message.
 */
package com.fendavel.xingyu.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.fendavel.xingyu.R
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.util.AppCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 大盘策略页：展示 /api/market_strategy 的仓位建议、综合评分与说明。
 */
class MarketStrategyActivity : AppCompatActivity() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and
     * AppCoroutine.handler receives uncaught exceptions. The scope is cancelled in onDestroy so a
     * late reply does not touch a dead view.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + AppCoroutine.handler)
    private lateinit var loading: ProgressBar
    private lateinit var bodyBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        // R.id.ms_refresh is the id handed to topBar in buildUi, so the view exists once
        // setContentView has run.
        findViewById<View>(R.id.ms_refresh).setOnClickListener { load() }
        load()
    }

    private fun load() {
        // A visible spinner means a load is still running, so this tap is ignored rather than
        // starting a second request.
        if (loading.visibility == View.VISIBLE) return
        loading.visibility = View.VISIBLE
        scope.launch {
            val d = withContext(Dispatchers.IO) {
                // Any exception from the fetch becomes an empty JSONObject. The page then always
                // gets something to render instead of crashing.
                runCatching { ApiService.fetchMarketStrategy(this@MarketStrategyActivity) }.getOrDefault(JSONObject())
            }
            loading.visibility = View.GONE
            render(d)
        }
    }

    private fun render(d: JSONObject) {
        bodyBox.removeAllViews()
        // A missing "position" object or "text" key gives an empty string, and a blank position is
        // the only trigger for the retry message.
        val pos = d.optJSONObject("position")?.optString("text", "").orEmpty()
        if (pos.isBlank()) { bodyBox.addView(line("暂时拿不到大盘策略，点右上角刷新重试", 15f, R.color.text_secondary)); return }
        val score = d.optDouble("score", 0.0)
        // Scores of 70 and up use color_up, 45 to below 70 use dc_gold, and anything lower uses
        // color_down. A missing score defaults to 0.0 and so falls to color_down.
        val color = when { score >= 70 -> R.color.color_up; score >= 45 -> R.color.dc_gold; else -> R.color.color_down }
        bodyBox.addView(line(pos, 26f, color).apply { setTypeface(typeface, Typeface.BOLD) })
        // toInt() truncates. A score of 69.8 therefore shows "综合 69 分" in gold, while 70.0 shows
        // 70 in color_up.
        bodyBox.addView(line("${d.optString("grade")} · 综合 ${score.toInt()} 分", 15f, R.color.text_primary))
        d.optString("description").takeIf { it.isNotBlank() }?.let { bodyBox.addView(line(it, 15f, R.color.text_secondary)) }
        d.optString("disclaimer").takeIf { it.isNotBlank() }?.let { bodyBox.addView(line(it, 12f, R.color.text_light)) }
    }

    private fun line(s: String, size: Float, color: Int) = TextView(this).apply {
        text = s; textSize = size; setTextColor(getColor(color)); setLineSpacing(0f, 1.3f)
        setPadding(0, dp(10), 0, 0)
    }

    private fun buildUi(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.bg_app))
        addView(topBar("大盘策略", R.id.ms_back, R.id.ms_refresh))
        loading = ProgressBar(this@MarketStrategyActivity).apply { id = R.id.ms_loading; visibility = View.GONE }
        addView(loading, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), dp(8), dp(16), dp(8)) })
        bodyBox = LinearLayout(this@MarketStrategyActivity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(16))
        }
        addView(ScrollView(this@MarketStrategyActivity).apply { addView(bodyBox) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    companion object {
        /**
         * Entry point for other screens. It only needs a Context and passes no extras.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, MarketStrategyActivity::class.java))
        }
    }
}
