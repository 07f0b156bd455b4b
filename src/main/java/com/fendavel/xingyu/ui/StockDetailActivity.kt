/*
 * Stock detail screen for the code passed in the intent, with the layout built in code. onCreate
 * reads the code and name, builds the view tree, which also assigns the lateinit fields, then
 * wires the buttons by id and calls doLoad. doLoad fetches the quote, the K-line data and the
 * signals one after another on the IO dispatcher, then renders all three on the main thread. A
 * visible progress bar marks a load in progress and blocks a second one. addWatch adds the stock
 * to the watchlist and toasts the result. The scope is cancelled in onDestroy.
 */
package com.fendavel.xingyu.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.fendavel.xingyu.R
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.network.WatchlistRepo
import com.fendavel.xingyu.util.AppCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 个股详情：行情、K 线（均线、买卖点、评分）、近期信号；加自选、一键体检。
 */
class StockDetailActivity : AppCompatActivity() {

    /**
     * With SupervisorJob, one failed child coroutine does not cancel the scope, so later refreshes
     * and adds still run. Uncaught exceptions from launched coroutines go to AppCoroutine.handler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + AppCoroutine.handler)
    private lateinit var loading: ProgressBar
    private lateinit var quoteView: TextView
    private lateinit var kline: KLineView
    private lateinit var signalBox: LinearLayout
    private var code = ""; private var name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        code = intent.getStringExtra(EXTRA_CODE) ?: ""
        // A missing or blank name falls back to the code, so the title and quote line always have
        // text.
        name = intent.getStringExtra(EXTRA_NAME)?.takeIf { it.isNotBlank() } ?: code
        // buildUi must run before the findViewById calls and before doLoad, because it creates the
        // views with these ids and assigns loading, quoteView, kline and signalBox.
        setContentView(buildUi())
        findViewById<View>(R.id.sd_refresh).setOnClickListener { doLoad() }
        findViewById<View>(R.id.sd_watch_btn).setOnClickListener { addWatch() }
        findViewById<View>(R.id.sd_health_btn).setOnClickListener {
            // The health check screen receives the code under the same EXTRA_CODE key.
            startActivity(Intent(this, HealthCheckActivity::class.java).putExtra(EXTRA_CODE, code))
        }
        doLoad()
    }

    private fun doLoad() {
        // A visible progress bar means a load is already running, so a repeated refresh tap is
        // ignored.
        if (loading.visibility == View.VISIBLE) return
        // A blank code returns before the progress bar is shown, so the guard above does not block
        // later calls.
        if (code.isBlank()) { toast("缺少股票代码"); return }
        loading.visibility = View.VISIBLE
        scope.launch {
            // The three requests run in sequence, not in parallel, so the wait is their sum. The
            // views are touched only after all three return.
            val q = withContext(Dispatchers.IO) { ApiService.fetchQuote(this@StockDetailActivity, code) }
            val k = withContext(Dispatchers.IO) { ApiService.fetchKline(this@StockDetailActivity, code) }
            val (sigs, err) = withContext(Dispatchers.IO) { ApiService.fetchSignals(this@StockDetailActivity, code) }
            loading.visibility = View.GONE
            renderQuote(q)
            // The chart gets data only when the response has an "ohlc" array; otherwise it shows
            // its error state.
            if (k.optJSONArray("ohlc") != null) kline.setData(k) else kline.showError()
            // Old rows are cleared first so a refresh does not add duplicate signals.
            signalBox.removeAllViews()
            // err is shown only when the list is empty, and the default text is used when err is
            // null.
            if (sigs.isEmpty()) signalBox.addView(line(err ?: "近 30 日暂无信号", getColor(R.color.text_light)))
            for (s in sigs) {
                // With days=5 and gain 2.3 the suffix is "  5日 +2.30%". Null days prints 0, and a
                // null gain adds nothing.
                val gain = s.gain?.let { String.format("  %d日 %+.2f%%", s.days ?: 0, it) } ?: ""
                // Uses the same direction rule as the signal cards.
                val c = if (SignalAdapter.isBull(s.signalType, s.strategy)) R.color.color_up else R.color.color_down
                signalBox.addView(line("${s.signalDate}  ${s.signalType}  ${String.format("%.2f", s.signalPrice)}$gain", getColor(c)))
            }
        }
    }

    private fun renderQuote(q: org.json.JSONObject) {
        // Without current_price the whole quote counts as unavailable, and the fallback text
        // points to the refresh button.
        if (!q.has("current_price")) {
            quoteView.text = "$name $code\n行情暂不可用，点右上角刷新"; quoteView.setTextColor(getColor(R.color.text_secondary)); return
        }
        val pct = q.optDouble("change_pct", 0.0)
        // The server's name is used first, then the intent name. Price 12.5 with pct -1.234 gives
        // "12.50  -1.23%".
        quoteView.text = String.format("%s %s\n%.2f  %+.2f%%", q.optString("name").ifBlank { name }, code, q.optDouble("current_price"), pct)
        // A missing change_pct defaults to 0 and shows the flat colour.
        quoteView.setTextColor(getColor(when { pct > 0 -> R.color.color_up; pct < 0 -> R.color.color_down; else -> R.color.color_flat }))
    }

    private fun addWatch() {
        scope.launch {
            // Adds the stock with cost and position both 0.0. When it fails without a message, the
            // toast falls back to "添加失败".
            val (ok, msg) = withContext(Dispatchers.IO) { WatchlistRepo.add(this@StockDetailActivity, code, name, 0.0, 0.0) }
            toast(if (ok) "已加入自选" else msg ?: "添加失败")
        }
    }

    private fun line(s: String, color: Int) = TextView(this).apply {
        text = s; textSize = 14f; setTextColor(color); setPadding(0, dp(4), 0, dp(4))
    }

    private fun button(label: String, viewId: Int) = TextView(this).apply {
        // The id lets onCreate find this button later with findViewById.
        text = label; textSize = 15f; gravity = Gravity.CENTER; id = viewId
        setTextColor(getColor(R.color.white)); setBackgroundResource(R.drawable.bg_btn_primary)
        setPadding(0, dp(12), 0, dp(12))
    }

    private fun buildUi(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.bg_app))
        // 顶栏：返回｜名称｜刷新
        addView(topBar(name, R.id.sd_back, R.id.sd_refresh))
        // Starts GONE so the first doLoad passes the busy guard.
        loading = ProgressBar(this@StockDetailActivity).apply { id = R.id.sd_loading; visibility = View.GONE }
        addView(loading, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), dp(8), dp(16), dp(8)) })
        val body = LinearLayout(this@StockDetailActivity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(16))
        }
        quoteView = TextView(this@StockDetailActivity).apply {
            id = R.id.sd_quote; textSize = 18f; setTypeface(typeface, Typeface.BOLD); setPadding(0, dp(4), 0, dp(8))
        }
        body.addView(quoteView)
        kline = KLineView(this@StockDetailActivity).apply { id = R.id.sd_kline }
        // The chart has a fixed height of 380dp inside the scroll body.
        body.addView(kline, LinearLayout.LayoutParams(-1, dp(380)))
        body.addView(TextView(this@StockDetailActivity).apply {
            text = "近期信号"; textSize = 15f; setTextColor(getColor(R.color.text_primary))
            setTypeface(typeface, Typeface.BOLD); setPadding(0, dp(14), 0, dp(4))
        })
        signalBox = LinearLayout(this@StockDetailActivity).apply { orientation = LinearLayout.VERTICAL; id = R.id.sd_signals }
        body.addView(signalBox)
        body.addView(LinearLayout(this@StockDetailActivity).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(16), 0, 0)
            addView(button("＋ 加自选", R.id.sd_watch_btn), LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
            addView(button("一键体检", R.id.sd_health_btn), LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
        })
        // Height 0 with weight 1 makes the scroll area fill the space below the top bar and
        // progress bar.
        addView(ScrollView(this@StockDetailActivity).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Cancelling the scope stops pending loads from writing to views after the activity is
     * destroyed.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    companion object {
        const val EXTRA_CODE = "code"
        const val EXTRA_NAME = "name"
        fun launch(context: Context, code: String, name: String) {
            context.startActivity(Intent(context, StockDetailActivity::class.java)
                .putExtra(EXTRA_CODE, code).putExtra(EXTRA_NAME, name))
        }
    }
}
