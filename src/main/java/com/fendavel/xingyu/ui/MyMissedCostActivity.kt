/*
 * Shows how much more a stock gained by following the day-trade prompts than by simply holding it.
 * The result is one overall figure plus one card per stock, all taken from the history curve
 * returned by ApiService.fetchDayTradeOpportunity. load resets the header to placeholders, clears
 * the cards, fetches on IO inside lifecycleScope and hands the result and error to render. The
 * refresh button runs the same load.
 */
package com.fendavel.xingyu.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.DayTradeOppResult
import com.fendavel.xingyu.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 我的错过成本：同一段时间里，跟着提示做T（wz）比一直拿着不动（pv）多出来的涨幅，
 * 合计与每只票各一行（[ApiService.fetchDayTradeOpportunity] 的 history_curve）。
 */
class MyMissedCostActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var total: TextView
    private lateinit var totalNote: TextView
    private lateinit var disclaimer: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_missed_cost)
        container = findViewById(R.id.mc_container)
        total = findViewById(R.id.mc_total)
        totalNote = findViewById(R.id.mc_total_note)
        disclaimer = findViewById(R.id.mc_disclaimer)
        findViewById<View>(R.id.mc_back).setOnClickListener { finish() }
        findViewById<View>(R.id.mc_refresh).setOnClickListener { load() }
        load()
    }

    /**
     * Resets the total, note and card list before each fetch, so a refresh shows "正在算…" until
     * render replaces it.
     */
    private fun load() {
        total.text = "--"
        totalNote.text = "正在算…"
        container.removeAllViews()
        lifecycleScope.launch {
            val (res, err) = withContext(Dispatchers.IO) { ApiService.fetchDayTradeOpportunity(this@MyMissedCostActivity) }
            render(res, err)
        }
    }

    private fun render(res: DayTradeOppResult?, err: String?) {
        val h = res?.historyCurve
        // The layout's disclaimer text is replaced only when the server sends a non-blank one.
        if (res != null && res.disclaimer.isNotBlank()) disclaimer.text = res.disclaimer
        // A null result, a missing history curve and an empty stock list all take this path. A
        // non-null error shows as "暂时没取到：…", and otherwise the hint asks the user to add stocks.
        if (h == null || h.stocks.isEmpty()) {
            total.text = "--"
            totalNote.text = err?.let { "暂时没取到：$it" } ?: "自选里还没有票，加几只之后就能算出错过了多少。"
            return
        }
        // With wzPnl 5.30 and pvPnl 2.10 this is +3.20 and shows "+3.20%" in color_up. A result of
        // -1.50 shows "-1.50%" in color_down. Exactly zero counts as up.
        val missed = h.wzPnl - h.pvPnl
        total.text = "%+.2f%%".format(missed)
        total.setTextColor(getColor(if (missed >= 0) R.color.color_up else R.color.color_down))
        totalNote.text = "${h.period}（${h.days} 个交易日）跟着提示做T ${"%+.2f".format(h.wzPnl)}%，一直拿着 ${"%+.2f".format(h.pvPnl)}%。${h.capitalNote}"
        h.stocks.forEach { s ->
            container.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setBackgroundResource(R.drawable.bg_card); setPadding(dp(18), dp(14), dp(18), dp(14))
                addView(LinearLayout(this@MyMissedCostActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    addView(tv("${s.name}  ${s.code}", 15f, R.color.text_primary, true), LinearLayout.LayoutParams(0, -2, 1f))
                    // The per-stock figure is wp minus pp. For example, wp 1.20 and pp 3.00 gives
                    // "错过 -1.80%" in color_down.
                    addView(tv("错过 ${"%+.2f".format(s.wp - s.pp)}%", 14f, if (s.wp >= s.pp) R.color.color_up else R.color.color_down, true))
                })
                addView(tv("做T ${"%+.2f".format(s.wp)}% · 拿着 ${"%+.2f".format(s.pp)}%", 12.5f, R.color.text_secondary),
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
    }

    /**
     * Unlike the rounding dp in other screens, this truncates: 18dp at density 2.75 is 49.5 and
     * becomes 49px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
