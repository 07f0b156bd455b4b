/*
 * Shows a portfolio board of holdings. onCreate binds the overview and list views, then calls
 * load. load fetches quotes, diagnostics and a summary one after another on a background thread,
 * and hands all three to render on the UI thread. render fills the overview card, then adds one
 * card per quote item, built by buildHoldingCard with the diagnostic whose code matches, or a
 * single tip when there are no items. The refresh button reruns the same load path.
 */
package com.fendavel.xingyu.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.PortfolioDiag
import com.fendavel.xingyu.model.PortfolioHolding
import com.fendavel.xingyu.model.PortfolioQuotes
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.util.Diag
import kotlin.concurrent.thread

class PortfolioBoardActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var loading: View
    private lateinit var ovPnl: TextView
    private lateinit var ovState: TextView
    private lateinit var ovStat1: TextView
    private lateinit var ovStat2: TextView
    private lateinit var ovStat3: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        Diag.ping(this, "PF.onCreate")
        super.onCreate(savedInstanceState)
        Diag.ping(this, "PF.superDone")
        setContentView(R.layout.activity_portfolio_board)
        Diag.ping(this, "PF.inflateDone")

        container = findViewById(R.id.holding_container)
        loading = findViewById(R.id.pf_loading)
        ovPnl = findViewById(R.id.ov_pnl)
        // 总览卡与总盈亏大字改用软件渲染
        findViewById<View>(R.id.ov_card)
            .setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        ovPnl.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        ovState = findViewById(R.id.ov_trade_state)
        ovStat1 = findViewById(R.id.ov_stat1)
        ovStat2 = findViewById(R.id.ov_stat2)
        ovStat3 = findViewById(R.id.ov_stat3)

        findViewById<TextView>(R.id.pf_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.pf_refresh).setOnClickListener { load() }
        Diag.ping(this, "PF.bound")
        load()
    }

    private fun setLoading(on: Boolean) {
        loading.visibility = if (on) View.VISIBLE else View.GONE
    }

    /**
     * Runs on the UI thread. The network calls sit inside thread so they stay off it, and views
     * are touched again only inside runOnUiThread.
     */
    private fun load() {
        Diag.ping(this, "PF.load.start")
        setLoading(true)
        thread {
            val (quotes, quoteErr) = ApiService.fetchPortfolioQuotes(this)
            val (diags, diagErr) = ApiService.fetchPortfolioDiag(this)
            // Indexes diagnostics by stock code so each card can look up its own; if two entries
            // share a code, the later one wins.
            val diagMap = diags.associateBy { it.code }
            // Only the summary payload is kept; its error value is discarded.
            val (watch, _) = ApiService.fetchPortfolioSummary(this)
            Diag.ping(this, "PF.calls.done")
            runOnUiThread {
                Diag.ping(this, "PF.render.start")
                setLoading(false)
                // The quote error takes precedence; the diagnostic error is passed only when
                // quotes reported none.
                render(quotes, diagMap, quoteErr ?: diagErr, watch)
                Diag.ping(this, "PF.render.done")
            }
        }
    }

    private fun render(
        q: PortfolioQuotes,
        diagMap: Map<String, PortfolioDiag>,
        err: String?,
        sum: Pair<Int, Pair<Int, Double>>
    ) {
        // Clearing first keeps a refresh from stacking a second set of cards; the list then fades
        // in over 280 ms.
        container.removeAllViews()
        container.alpha = 0f
        container.animate().alpha(1f).setDuration(280).start()

        // 总览卡数值
        val pnl = q.totalPnlPct
        ovPnl.text = signed(pnl)
        ovPnl.setTextColor(
            ContextCompat.getColor(this, if (pnl >= 0) R.color.pf_up else R.color.pf_down)
        )
        ovState.text = if (q.isTrading) "交易中" else "休市/收盘"
        ovStat1.text = q.count.toString()
        // 当日涨跌：有仓位权重 → 按权重加权；无任何仓位 → 等权平均
        val withPct = q.items.filter { it.positionPct > 0 }
        // This is weighted by position, only over items with a positive weight. For example, A at
        // +2% with weight 30 and B at -1% with weight 10 gives (60 - 10) / 40 = +1.25.
        val dayChange = if (withPct.isNotEmpty()) {
            withPct.sumOf { it.changePct * it.positionPct } / withPct.sumOf { it.positionPct }
        } else {
            // An empty list yields 0.0 here because average() of no values is NaN.
            q.items.map { it.changePct }.let { if (it.isEmpty()) 0.0 else it.average() }
        }
        ovStat2.text = signed(dayChange)
        ovStat2.setTextColor(
            ContextCompat.getColor(this, if (dayChange >= 0) R.color.pf_up else R.color.pf_down)
        )
        // 已录成本/总数：汇总数据有值时用汇总，否则按行情条目统计
        val added = sum.first
        val costStats = sum.second
        // The summary count is used as the total only when it is positive; zero falls back to the
        // number of quote items.
        val total = if (added > 0) added else q.count
        // When the summary reports added > 0, both numbers come from it, e.g. 8 added and 5
        // costed shows "5/8". Otherwise both are counted from the quote items.
        val costDone = if (added > 0) costStats.first else q.items.count { it.costPrice > 0 }
        ovStat3.text = "$costDone/$total"

        if (q.items.isEmpty()) {
            val tip = TextView(this).apply {
                // Only the login error text is shown; any other error falls through to the
                // summary-based or no-holdings message.
                text = err?.takeIf { it == "请先登录" } ?: if (added > 0)
                    "已添加 $added 只盯盘，暂无实时行情" else
                    "还没有持仓记录\n去「股票搜索/自选」录入成本后即可查看"
                setTextColor(ContextCompat.getColor(this@PortfolioBoardActivity, R.color.text_secondary))
                textSize = 16f
                gravity = android.view.Gravity.CENTER
            }
            container.addView(tip, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(120)))
            return
        }

        // Holdings without a diagnostic get null, which buildDiagText and the grade chip render as
        // placeholder text.
        q.items.forEach { h -> container.addView(buildHoldingCard(h, diagMap[h.code])) }
    }

    /**
     * Inflated against container with attachToRoot false, so it takes the container's layout
     * params while render does the adding.
     */
    private fun buildHoldingCard(h: PortfolioHolding, diag: PortfolioDiag?): View {
        val view = LayoutInflater.from(this)
            .inflate(R.layout.item_holding_card, container, false)

        view.findViewById<TextView>(R.id.hc_name).text = h.name.ifBlank { h.code }
        view.findViewById<TextView>(R.id.hc_code).text = h.code

        // 当日涨跌色：上涨用 pf_up，下跌用 pf_down
        val chgColor = if (h.changePct >= 0) R.color.pf_up else R.color.pf_down
        view.findViewById<TextView>(R.id.hc_price).text =
            if (h.price > 0) fmt(h.price) else "--"
        view.findViewById<TextView>(R.id.hc_change).apply {
            text = "${signed(h.changePct)}%　${signed(h.changeAmt)}"
            setTextColor(ContextCompat.getColor(this@PortfolioBoardActivity, chgColor))
        }

        // 持仓盈亏：为负用 pf_down，否则 pf_up
        val pnlColor = if ((h.pnlPct ?: 0.0) < 0) R.color.pf_down else R.color.pf_up
        view.findViewById<TextView>(R.id.hc_pnl).apply {
            setTextColor(ContextCompat.getColor(this@PortfolioBoardActivity, pnlColor))
            text = buildPnlText(h)
        }

        // 仓位占比：限定在 0–100，进度条按父视图宽度等比填充
        val weightPct = h.positionPct.coerceIn(0.0, 100.0)
        view.findViewById<TextView>(R.id.hc_pos_pct).text = String.format("%.0f%%", weightPct)
        view.findViewById<View>(R.id.hc_pos_fill).apply {
            // A zero weight leaves the fill at its layout width.
            if (weightPct > 0) {
                // Posted so the parent has been laid out and has a width. For example, a 300 px
                // track at 25% gives a 75 px fill.
                post {
                    val p = parent as View
                    val full = p.width
                    val lp = layoutParams
                    lp.width = (full * weightPct / 100f).toInt()
                    requestLayout()
                }
            }
        }

        // 健康诊断
        view.findViewById<TextView>(R.id.hc_diag).text = buildDiagText(h, diag)
        view.findViewById<TextView>(R.id.hc_grade_chip).text =
            diag?.grade?.toString() ?: "--"

        view.setOnClickListener {
            // A blank name falls back to the code for the detail title, the same as the card
            // header.
            StockDetailActivity.launch(this, h.code, h.name.ifBlank { h.code })
        }
        return view
    }

    private fun buildPnlText(h: PortfolioHolding): String {
        // A null amount or a null percent each show "--" on their own.
        val amt = h.pnlAmt?.let { signed(it) } ?: "--"
        val pct = h.pnlPct?.let { "${signed(it)}%" } ?: "--"
        return "浮动盈亏 $amt　($pct)"
    }

    private fun buildDiagText(h: PortfolioHolding, diag: PortfolioDiag?): String {
        if (diag == null) return "健康诊断：暂无评分数据"
        val score = "${diag.score}分(${diag.grade}级)"
        // ifBlank turns a whitespace-only label into an empty one, so no separator dot is
        // appended.
        val label = diag.label.ifBlank { "" }
        val labelPart = if (label.isNotEmpty()) "·$label" else ""
        return "健康诊断 $score$labelPart　5日${signed(diag.chg5d)}%　20日${signed(diag.chg20d)}%"
    }

    /**
     * Zero formats as "+0.00"; negatives keep the minus sign that %.2f adds.
     */
    private fun signed(v: Double): String =
        String.format(if (v >= 0) "+%.2f" else "%.2f", v)

    private fun fmt(v: Double): String = String.format("%.2f", v)

    /**
     * Converts dp to pixels, truncating; for example, 120 at density 2.75 gives 330.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
