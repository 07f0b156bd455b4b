/*
 * Shows a report of intraday spread results that ApiService returns, as one RecyclerView. Its
 * first item is either a summary header or an empty or error message, and one row per detail entry
 * follows it. onCreate builds the whole view tree in code, then load() fetches the data on a
 * background thread and passes the result to the adapter on the UI thread. The adapter holds the
 * record, the reversed detail list and the error text. On each bind it clears a reusable vertical
 * LinearLayout and fills it through buildHeader, buildEmpty or buildRow, which rely on small dp,
 * formatting and bar helpers.
 */
package com.fendavel.xingyu.ui

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.T0Bucket
import com.fendavel.xingyu.model.T0Detail
import com.fendavel.xingyu.model.T0Record
import com.fendavel.xingyu.network.ApiService

/**
 * 盯盘账单：汇总和逐笔展示每条提示当天的差价结果。
 */
class T0RecordActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var adapter: RecordAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        // load must run after buildUi, because its callback uses adapter, which is lateinit and
        // only assigned inside buildUi.
        load()
    }

    private fun buildUi(): View {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.bg_app)) }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(12), dp(16), dp(2))
            addView(TextView(this@T0RecordActivity).apply { text = "‹ 返回"; textSize = 16f; setTextColor(getColor(R.color.text_secondary)); setPadding(dp(12),dp(8),dp(12),dp(8)); setOnClickListener { finish() } })
            addView(TextView(this@T0RecordActivity).apply { text = "盯盘账单"; textSize = 16f; setTextColor(getColor(R.color.text_light)) }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(6) })
        })
        recycler = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            setBackgroundColor(getColor(R.color.bg_app)); isVerticalScrollBarEnabled = false
            // With clipToPadding off, items scroll through the padding, and the 40dp bottom
            // padding leaves space under the last row.
            clipToPadding = false; setPadding(dp(22), dp(4), dp(22), dp(40))
        }
        adapter = RecordAdapter(); recycler.adapter = adapter
        // Height 0 with weight 1 gives the list all the vertical space left below the title bar.
        root.addView(recycler, LinearLayout.LayoutParams(-1, 0, 1f))
        return root
    }

    /**
     * The fetch runs off the main thread. pair.first is the record, possibly null, and pair.second
     * is the error text. Both go to submit on the UI thread, because notifyDataSetChanged must be
     * called there.
     */
    private fun load() { Thread { val pair = ApiService.fetchT0Record(this); runOnUiThread { adapter.submit(pair.first, pair.second) } }.start() }

    // ---- UI 构建 ----
    private fun buildEmpty(b: LinearLayout, e: String?) {
        // The 90dp top padding pushes the message down, since this is the only item when no record
        // exists.
        b.setPadding(0, dp(90), 0, 0)
        // A null error falls back to the default no-alerts headline; otherwise the error string
        // itself is shown.
        b.addView(TextView(this).apply { text = e ?: "这段时间还没攒到提示"; textSize = 16f; setTextColor(getColor(R.color.text_secondary)); gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
        b.addView(TextView(this).apply { text = "等我们发出第一条提示，这里就会开始记账。"; textSize = 12f; setTextColor(getColor(R.color.text_light)); gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
    }

    private fun buildHeader(b: LinearLayout, rec: T0Record, rowCount: Int) {
        b.setPadding(0, 0, 0, 0)
        val s = rec.summary
        val sub = StringBuilder()
        // The subtitle joins the start date and the stock count with " · " only when both are
        // present. When both are missing, an empty TextView is still added.
        if (rec.watchSince.isNotBlank()) sub.append("${fmtDate(rec.watchSince)} 开始盯盘")
        if (rec.watchStocks.isNotEmpty()) { if (sub.isNotEmpty()) sub.append(" · "); sub.append("${rec.watchStocks.size} 只票") }
        b.addView(tv(sub.toString(), 12.5f, R.color.text_light), mlp(0, 0))
        // Zero or positive cum is red and negative is green; signed turns 1.5 into "+1.50", so the
        // text reads "+1.50%".
        b.addView(tv("${signed(s.cum)}%", 52f, if (s.cum >= 0) R.color.red else R.color.green).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.CENTER; includeFontPadding = false }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(22) })
        b.addView(tv("累计差价收益", 12f, R.color.text_secondary).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(9) })
        b.addView(tv("${s.total} 次提示 · 做成 ${s.done} 次", 14f, R.color.text_secondary).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(24) })
        // rate is a percentage on a 0–100 scale, which bar converts to a fraction.
        b.addView(bar(s.rate), LinearLayout.LayoutParams(-1, dp(5)).apply { topMargin = dp(11) })
        b.addView(tv("做成 ${"%.1f".format(s.rate)}%", 12f, R.color.brand_gold_text).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

        // Each breakdown (side, month, stock) appears only when its list is non-empty. Month and
        // stock get a caption line, but side rows do not.
        if (rec.bySide.isNotEmpty()) { b.addView(div(), mlp(26,0)); for (x in rec.bySide) b.addView(bucketRow(sideLabel(x.name), x), mlp(12,0)) }
        if (rec.byMonth.isNotEmpty()) { b.addView(div(), mlp(24,0)); b.addView(tv("按月", 11.5f, R.color.text_light), mlp(14,0)); for (x in rec.byMonth) b.addView(bucketRow(monthLabel(x.name), x), mlp(10,0)) }
        if (rec.byStock.isNotEmpty()) { b.addView(div(), mlp(24,0)); b.addView(tv("按票", 11.5f, R.color.text_light), mlp(14,0)); for (x in rec.byStock) b.addView(bucketRow(x.name, x), mlp(10,0)) }

        b.addView(div(), mlp(26, 0))
        // The rule text is filled from summary.grid and summary.netPer, so its numbers follow
        // whatever the server sends.
        b.addView(tv("算法：提示发出后，当天摸到 ${"%.1f".format(s.grid)}% 差价就算做成，每笔净落 ${"%.2f".format(s.netPer)}%（已扣万分之一手续费，买卖各一次）；没摸到就算没做成，底仓不动、不记盈亏。只算当天，不留到第二天。", 12f, R.color.text_light).apply { setLineSpacing(dp(4).toFloat(), 1.5f) }, mlp(12, 0))
        b.addView(div(), mlp(22,0))
        // rowCount is rows.size from the adapter, so it matches the number of detail items listed
        // below the header.
        b.addView(tv("逐笔明细 · $rowCount 笔", 14f, R.color.text_primary).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }, mlp(18,4))
    }

    private fun bucketRow(name: String, b: T0Bucket) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // The name takes the leftover width by weight. The count/rate column wraps its text, and
        // the amount column is fixed at 70dp so amounts line up across rows.
        addView(TextView(this@T0RecordActivity).apply { text = name; textSize = 14f; setTextColor(getColor(R.color.text_primary)) }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(TextView(this@T0RecordActivity).apply { text = "${b.n}次 · ${"%.1f".format(b.rate)}%"; textSize = 12f; setTextColor(getColor(R.color.text_light)); gravity = Gravity.END }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(12) })
        addView(TextView(this@T0RecordActivity).apply { text = "${signed(b.cum)}%"; textSize = 14f; setTextColor(getColor(if (b.cum >= 0) R.color.red else R.color.green_text)); gravity = Gravity.END; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }, LinearLayout.LayoutParams(dp(70), -2))
    }

    private fun buildRow(b: LinearLayout, d: T0Detail) {
        // A row stacks three lines: time, name and side; price move and outcome; then the day's
        // range and space. A divider ends the row.
        b.setPadding(0, dp(13), 0, dp(13))
        b.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@T0RecordActivity).apply { text = "${fmtShort(d.date)} ${d.time}"; textSize = 12f; setTextColor(getColor(R.color.text_light)) }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(10) })
            addView(TextView(this@T0RecordActivity).apply { text = d.name; textSize = 14f; setTextColor(getColor(R.color.text_primary)); typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(this@T0RecordActivity).apply { text = sideLabel(d.side); textSize = 12f; setTextColor(getColor(R.color.text_secondary)) })
        })
        b.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@T0RecordActivity).apply { text = "${price(d.p0)} → ${price(d.tgt)}"; textSize = 12f; setTextColor(getColor(R.color.text_secondary)) }, LinearLayout.LayoutParams(0, -2, 1f))
            // Completed rows show the net return in red. Missed rows show a fixed zero label,
            // because a miss books no profit or loss.
            if (d.done) {
                addView(TextView(this@T0RecordActivity).apply { text = "做成 ${signed(d.ret)}%"; textSize = 12f; setTextColor(getColor(R.color.red)); typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) })
            } else {
                addView(TextView(this@T0RecordActivity).apply { text = "没摸到 · 记 0"; textSize = 12f; setTextColor(getColor(R.color.text_light)) })
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) })
        b.addView(TextView(this).apply { text = "当天 ${price(d.lw)} ~ ${price(d.hi)}，可用空间 ${"%.1f".format(d.space)}%"; textSize = 12f; setTextColor(getColor(R.color.text_light)) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        b.addView(div(), LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(12) })
    }

    private fun bar(rate: Double): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // frac is clamped to at least 0.02 so that a zero or negative rate still shows a sliver,
        // and to at most 1. For example, rate 37.5 gives 0.375 gold and 0.625 grey.
        val h = dp(5); val frac = (rate / 100.0).toFloat().coerceIn(0.02f, 1f)
        val gold = GradientDrawable().apply { setColor(getColor(R.color.brand_gold)); cornerRadius = h / 2f }
        val rest = GradientDrawable().apply { setColor(getColor(R.color.divider)); cornerRadius = h / 2f }
        // Both segments have 0 base width, so weights frac and 1 - frac split the whole bar width
        // between them.
        addView(View(this@T0RecordActivity).apply { background = gold }, LinearLayout.LayoutParams(0, h, frac))
        addView(View(this@T0RecordActivity).apply { background = rest }, LinearLayout.LayoutParams(0, h, 1f - frac))
    }

    /**
     * The full-width 1dp params set here are replaced whenever a caller passes its own params to
     * addView.
     */
    private fun div() = View(this).apply { setBackgroundColor(getColor(R.color.divider)); layoutParams = LinearLayout.LayoutParams(-1, dp(1)) }
    private fun tv(text: String, sp: Float, colorRes: Int) = TextView(this).apply { this.text = text; textSize = sp; setTextColor(getColor(colorRes)) }
    private fun mlp(top: Int, bottom: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top); bottomMargin = dp(bottom) }
    /**
     * The result is truncated, not rounded: with density 2.75, dp(5) is 13.75 and becomes 13
     * pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Any side other than exactly "SELL", including lowercase or empty, gets the buy-side label.
     */
    private fun sideLabel(s: String) = if (s == "SELL") "逢高减仓" else "逢低关注"
    /**
     * It expects dash-separated parts: month "03" and day "05" give "3月5日". Fewer than three
     * parts, or a non-numeric month or day, throws inside the try, and the raw string is returned.
     */
    private fun fmtDate(d: String): String = try { val p = d.split("-"); "${p[1].toInt()}月${p[2].toInt()}日" } catch (e: Exception) { d }
    /**
     * Only the month loses its leading zero; month "03" and day "05" give "3-05". The day is not
     * parsed, so only a bad month or missing parts trigger the fallback.
     */
    private fun fmtShort(d: String): String = try { val p = d.split("-"); "${p[1].toInt()}-${p[2]}" } catch (e: Exception) { d }
    /**
     * It needs at least two dash-separated parts with a numeric second part; "11" becomes "11 月".
     */
    private fun monthLabel(m: String): String = try { val p = m.split("-"); "${p[1].toInt()} 月" } catch (e: Exception) { m }
    private fun price(v: Double) = "%.3f".format(v)
    /**
     * The sign is always printed, so zero shows as "+0.00".
     */
    private fun signed(v: Double) = "%+.2f".format(v)

    inner class RecordAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var rec: T0Record? = null
        private var rows: List<T0Detail> = emptyList()
        private var err: String? = null
        // 明细按倒序显示，最新的在前
        fun submit(r: T0Record?, e: String?) { rec = r; rows = r?.detail?.reversed() ?: emptyList(); err = e; notifyDataSetChanged() }
        // There is always at least one item: position 0 is the header when a record exists, and
        // the empty or error message otherwise. Detail rows start at position 1.
        override fun getItemCount(): Int = if (rec == null) 1 else 1 + rows.size
        override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LinearLayout(this@T0RecordActivity).apply { orientation = LinearLayout.VERTICAL; layoutParams = RecyclerView.LayoutParams(-1, -2) }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // removeAllViews is needed because a recycled holder still has the previous bind's
            // children; without it, content would pile up.
            val b = holder.itemView as LinearLayout; b.removeAllViews()
            if (position == 0) { val r = rec; if (r == null) buildEmpty(b, err) else buildHeader(b, r, rows.size) }
            else buildRow(b, rows[position - 1])
        }
    }
}
