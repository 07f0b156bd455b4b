/*
 * Shows the watchlist tab: a RecyclerView of the cached watch items, a header summarizing board
 * quotes, price-alert marks, an alert center and a per-stock detail dialog. reload refreshes the
 * repo and then calls loadQuotes, which submits the cached list and then fetches the board to fill
 * in prices. After that, refreshAlerts marks the codes that have alerts. Board items are kept in
 * boards, keyed by code, so the detail dialog can reuse them without another fetch. Network calls
 * switch to IO inside one main-thread scope that is cancelled with the view.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.WatchBoardItem
import com.fendavel.xingyu.model.WatchItem
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.network.WatchlistRepo
import com.fendavel.xingyu.ui.PriceAlertDialog
import com.fendavel.xingyu.ui.SearchActivity
import com.fendavel.xingyu.ui.StockDetailActivity
import com.fendavel.xingyu.ui.charts.FinTrendView
import com.fendavel.xingyu.util.AppCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 关注 Tab：自选股看板（价格/涨跌/PE/PB/ROE/年内涨幅/AI 标签）+ 到价提醒 + 技术位置详情。
 */
class WatchFragment : Fragment() {

    /**
     * Cancelled in onDestroyView, so a pending load never writes to views from a released layout.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + AppCoroutine.handler)
    /**
     * Set in onViewCreated; any access before that throws.
     */
    internal lateinit var adapter: QuoteAdapter
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var emptyView: TextView
    /**
     * Empty until the first successful board load, and left unchanged when a load fails. Until
     * then, the detail dialog shows only name and code.
     */
    private var boards: Map<String, WatchBoardItem> = emptyMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_watch, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipe = view.findViewById(R.id.watch_swipe)
        emptyView = view.findViewById(R.id.watch_empty)
        adapter = QuoteAdapter(
            emptyList(),
            onClick = { StockDetailActivity.launch(requireContext(), it.code, it.name.ifBlank { it.code }) },
            onDelete = { scope.launch { deleteWatchItem(it) } },
            onEditCost = { showEditCost(it) },
            onBell = { PriceAlertDialog.show(requireContext(), scope, it.code, it.name) { scope.launch { refreshAlerts() } } },
            onTech = { showTechPosition(it) },
        )
        view.findViewById<RecyclerView>(R.id.watch_list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@WatchFragment.adapter
        }
        swipe.setOnRefreshListener { reload() }
        view.findViewById<View>(R.id.watch_add_btn).setOnClickListener {
            startActivity(Intent(requireContext(), SearchActivity::class.java))
        }
        view.findViewById<View>(R.id.watch_alert_btn).setOnClickListener { showAlertCenter() }
    }

    // 回到本页（含从搜索页加完自选回来、切回本 Tab）都重拉一次
    override fun onResume() { super.onResume(); if (!isHidden) reload() }
    override fun onHiddenChanged(hidden: Boolean) { super.onHiddenChanged(hidden); if (!hidden) reload() }

    /**
     * Quotes load first and alerts after, one after the other in a single coroutine.
     */
    private fun reload() { scope.launch { reloadWatchQuotes(); refreshAlerts() } }

    /** 用缓存的自选列表刷新卡片，再拉看板行情填价格与表头 */
    internal suspend fun loadQuotes() {
        val list = WatchlistRepo.cached()
        // The cards are submitted before the board fetch, so names appear even if prices fail to
        // load.
        adapter.submit(list)
        emptyView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // With no items there is nothing to quote, so the spinner stops, the header resets and no
        // network call is made.
        if (list.isEmpty()) {
            swipe.isRefreshing = false
            view?.run {
                findViewById<TextView>(R.id.watch_head_label).text = "自选股"
                findViewById<TextView>(R.id.watch_head_num).text = "--"
                findViewById<TextView>(R.id.watch_head_sub).text = ""
            }
            return
        }
        val (board, err) = withContext(Dispatchers.IO) { fetchBoard() }
        swipe.isRefreshing = false
        // A failed board fetch keeps the previous boards and header, and only a toast reports it.
        if (board == null) { toast(err ?: "看板加载失败"); return }
        // If two board items share a code, the later one wins.
        boards = board.items.associateBy { it.code }
        adapter.updateBoard(boards)
        val v = view ?: return
        v.findViewById<TextView>(R.id.watch_head_label).text =
            "自选股 · ${if (board.isTrading) "盘中" else "收盘"} ${board.marketTime}".trim()
        v.findViewById<TextView>(R.id.watch_head_num).text = "${board.count} 只"
        // The average is shown with an explicit sign; for example, 1.234 shows +1.23%.
        v.findViewById<TextView>(R.id.watch_head_sub).text =
            "上涨 ${board.up} · 下跌 ${board.down} · 平盘 ${board.flat} · 平均 %+.2f%%".format(board.avgChangePct)
    }

    internal suspend fun reloadWatchQuotes() {
        withContext(Dispatchers.IO) {
            WatchlistRepo.refresh(requireContext())
        }
        // Runs only after the IO refresh returns, back on the caller's dispatcher.
        loadQuotes()
    }

    /**
     * Same repo call as reloadWatchQuotes, but without the IO switch or the quote reload.
     */
    private suspend fun refreshWatchlist() = WatchlistRepo.refresh(requireContext())

    /**
     * requireContext throws if the fragment is not attached, so call only while attached.
     * Also hands the alerted codes to the list, so the 🔔 marks follow the server.
     */
    internal suspend fun refreshAlerts() = withContext(Dispatchers.IO) { ApiService.fetchPriceAlerts(requireContext()) }
        .also { (list, _) -> adapter.setAlertSet(list.map { it.code }.toSet()) }

    /**
     * Runs on the caller's dispatcher; unlike deleteWatchItem, this function does not switch to
     * Dispatchers.IO.
     */
    internal suspend fun fetchBoard() = ApiService.fetchWatchBoard(requireContext())

    internal suspend fun deleteWatchItem(item: WatchItem) {
        val (deleted, err) = withContext(Dispatchers.IO) {
            WatchlistRepo.remove(requireContext(), item.code)
        }
        // Uses the repo's error text when present, else a generic message; reloads only on success.
        toast(if (deleted) "已删除" else err ?: "删除失败")
        if (deleted) loadQuotes()
    }

    /**
     * Both values go to the repo as given, nulls included; quotes reload only after a successful
     * update.
     */
    internal suspend fun editCostWatch(item: WatchItem, costV: Double?, pctV: Double?) {
        val (updated, err) = withContext(Dispatchers.IO) {
            WatchlistRepo.updateCost(requireContext(), item.code, costV, pctV)
        }
        toast(if (updated) "已更新" else err ?: "更新失败")
        if (updated) loadQuotes()
    }

    private fun showEditCost(item: WatchItem) {
        val ctx = requireContext()
        fun input(h: String, v: Double) = EditText(ctx).apply {
            hint = h
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            // Only positive values are prefilled, so a zero cost or position shows the hint
            // instead.
            if (v > 0) setText(v.toString())
        }
        val costEt = input("成本价，如 10.50", item.costPrice)
        val pctEt = input("仓位 %，如 30", item.positionPct)
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(12), dp(24), 0)
            addView(costEt); addView(pctEt)
        }
        AlertDialog.Builder(ctx)
            .setTitle("改成本/仓位 · ${item.name.ifBlank { item.code }}")
            .setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val cost = costEt.text.toString().trim().toDoubleOrNull()
                // Blank or non-numeric input parses to null; for example, "10.5" gives 10.5 and ""
                // gives null.
                val pct = pctEt.text.toString().trim().toDoubleOrNull()
                scope.launch { editCostWatch(item, cost, pct) }
            }
            .show()
    }

    /** 提醒中心：列出全部到价提醒，勾选多条一起取消；也可进到价提醒页按股票管理 */
    private fun showAlertCenter() {
        val ctx = requireContext()
        scope.launch {
            val (alerts, err) = withContext(Dispatchers.IO) { fetchAlertCenterAlerts(ctx) }
            // A failed fetch with nothing to show ends in a toast and no dialog. An empty list
            // without an error still opens the dialog, with a hint.
            if (alerts.isEmpty() && err != null) { toast(err); return@launch }
            // Holds the selected alert ids in tap order.
            val picked = LinkedHashSet<Int>()
            val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
            if (alerts.isEmpty()) list.addView(TextView(ctx).apply {
                text = "还没有到价提醒，点卡片上的 🔔 设置"; textSize = 14f; setTextColor(col(R.color.text_secondary))
            })
            alerts.forEach { a ->
                val row = layoutInflater.inflate(R.layout.item_alert_entry, list, false)
                row.findViewById<TextView>(R.id.entry_title).text = "${a.name.ifBlank { a.code }}  ${a.code}"
                val type = when {
                    // A note containing T0解套 takes precedence over the direction, and any
                    // direction other than above is shown as 跌破.
                    a.note.contains("T0解套") -> "T0解套"
                    a.direction == "above" -> "突破"
                    else -> "跌破"
                }
                row.findViewById<TextView>(R.id.entry_sub).text = "$type · 目标价 ${"%.2f".format(a.targetPrice)}"
                val rm = row.findViewById<TextView>(R.id.entry_remove)
                rm.setOnClickListener {
                    // Tapping toggles the selection: add returns false for an id already present,
                    // which is then removed.
                    if (!picked.add(a.id)) picked.remove(a.id)
                    val on = a.id in picked
                    rm.text = if (on) "已选" else "删除"
                    // Dims the row while it is selected.
                    row.alpha = if (on) 0.45f else 1f
                }
                list.addView(row)
            }
            // The positive button deletes only when something is selected, and the delete runs
            // after the dialog has closed.
            AlertDialog.Builder(ctx)
                .setTitle("提醒中心")
                .setView(ScrollView(ctx).apply { addView(list) })
                .setNegativeButton("关闭", null)
                .setNeutralButton("按股票管理") { _, _ -> openAlertPage() }
                .setPositiveButton("取消所选") { _, _ ->
                    if (picked.isNotEmpty()) scope.launch { deleteAlerts(picked.toList(), this@WatchFragment, ctx) }
                }
                .show()
        }
    }

    /** 到价提醒页（AlertFragment）压在本页所在的容器上，返回键回到关注页 */
    private fun openAlertPage() {
        // The container id comes from this fragment's parent view, so that parent must have an id.
        // Hiding instead of replacing keeps this view alive, and the back-stack entry brings it
        // back.
        parentFragmentManager.beginTransaction().hide(this)
            .add((requireView().parent as View).id, AlertFragment()).addToBackStack(null).commit()
    }

    /** 技术位置：看板数据 + 三张财务图 + AI 分段 + 公告 */
    private fun showTechPosition(item: WatchItem) {
        val ctx = requireContext()
        val v = layoutInflater.inflate(R.layout.dialog_watch_detail, null)
        // The return type is inferred at each call site, so a wrong type there fails only at
        // runtime.
        fun <T : View> f(id: Int): T = v.findViewById(id)
        f<TextView>(R.id.d_name).text = item.name.ifBlank { item.code }
        f<TextView>(R.id.d_code).text = item.code
        // Board data comes from the last loadQuotes. A missing or zero-priced entry skips the
        // whole price, AI and technical section.
        val b = boards[item.code]
        if (b != null && b.price > 0) {
            // Changes within ±0.005 count as flat; for example, 0.004 is flat and 0.006 is up.
            val c = col(if (b.changePct > 0.005) R.color.color_up else if (b.changePct < -0.005) R.color.color_down else R.color.color_flat)
            f<TextView>(R.id.d_price).apply { text = "%.2f".format(b.price); setTextColor(c) }
            f<TextView>(R.id.d_chg).apply { text = "%+.2f%%".format(b.changePct); setTextColor(c) }
            // The AI box appears only when both the label and the text are present.
            if (b.aiLabel.isNotBlank() && b.aiText.isNotBlank()) {
                f<View>(R.id.d_ai_box).visibility = View.VISIBLE
                f<TextView>(R.id.d_ai_tag).text = b.aiLabel
                f<TextView>(R.id.d_ai_text).text = mdBold(b.aiText)
            }
            fun bullets(box: Int, list: Int, lines: List<String>) {
                // An empty list leaves its section hidden.
                if (lines.isEmpty()) return
                f<View>(box).visibility = View.VISIBLE
                lines.forEach { s ->
                    f<LinearLayout>(list).addView(TextView(ctx).apply {
                        text = mdBold("· $s"); textSize = 13f; setTextColor(col(R.color.text_primary)); setPadding(0, dp(4), 0, 0)
                    })
                }
            }
            bullets(R.id.d_bull_box, R.id.d_bull_list, b.aiBull)
            bullets(R.id.d_bear_box, R.id.d_bear_list, b.aiBear)
            if (b.aiRisk.isNotBlank()) { f<View>(R.id.d_risk_box).visibility = View.VISIBLE; f<TextView>(R.id.d_risk).text = mdBold(b.aiRisk) }
            val pct = { x: Double? -> x?.let { "%+.1f%%".format(it) } }
            val px = { x: Double? -> x?.let { "%.2f".format(it) } }
            // Rows whose value is null are skipped, so a stock missing a metric shows fewer rows.
            listOf(
                "20日均线" to px(b.ma20), "60日均线" to px(b.ma60), "距20日线" to pct(b.distMa20),
                "60日最高" to px(b.high60), "60日最低" to px(b.low60),
                "距60日高点" to pct(b.distHigh), "距60日低点" to pct(b.distLow),
                "5日涨跌" to pct(b.chg5d), "20日涨跌" to pct(b.chg20d), "量比" to px(b.volumeRatio),
            ).forEach { (k, value) ->
                if (value == null) return@forEach
                f<LinearLayout>(R.id.d_tech_list).addView(LinearLayout(ctx).apply {
                    setPadding(0, dp(4), 0, 0)
                    // Giving the label weight 1 with zero width pushes the value to the right
                    // edge.
                    addView(TextView(ctx).apply { text = k; textSize = 13f; setTextColor(col(R.color.text_secondary)) },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(TextView(ctx).apply { text = value; textSize = 13f; setTextColor(col(R.color.text_primary)) })
                })
            }
        }
        // The dialog shows right away. The three launches below fill in the charts, AI blocks and
        // announcements later, independently of each other.
        AlertDialog.Builder(ctx).setView(v).setPositiveButton("关闭", null).show()
        scope.launch { renderTechCharts(f(R.id.d_chart_box), f<FinTrendView>(R.id.d_chart1), f(R.id.d_chart2), f(R.id.d_chart3), ctx, item) }
        scope.launch { ShowTechPositionBlocks(f(R.id.d_ai_block_box), f(R.id.d_ai_block_list), this@WatchFragment, ctx, item).show() }
        scope.launch { ShowTechPositionAnnouncements(f(R.id.d_ann_box), f(R.id.d_ann_count), f(R.id.d_ann_list), ctx, this@WatchFragment, item).show() }
    }

    /**
     * Uses context instead of requireContext, so a message after detach is dropped instead of
     * throwing.
     */
    internal fun toast(msg: String) { context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() } }
    internal fun col(@ColorRes id: Int): Int = ContextCompat.getColor(requireContext(), id)
    /**
     * Rounds to the nearest pixel; for example, density 1.75 turns 2 into 3.5, and adding 0.5
     * gives 4.
     */
    internal fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    /** AI 分段语气 → 颜色：good 涨色 / risk 跌色 / warn 警示色 / 其余金色 */
    internal fun toneColor(tone: String): Int = col(when (tone) {
        "good" -> R.color.color_up
        "risk" -> R.color.color_down
        "warn" -> R.color.color_warning
        else -> R.color.brand_gold_text
    })

    /** 把 **加粗** 标记转成粗体 */
    internal fun mdBold(s: String): CharSequence {
        val out = SpannableStringBuilder()
        // Splitting on ** makes the odd-indexed pieces the bold ones. For example, "a **b** c"
        // gives "a ", "b", " c" with only "b" bold, and an unclosed "**b" is bold to the end.
        s.split("**").forEachIndexed { i, part ->
            val start = out.length
            out.append(part)
            if (i % 2 == 1) out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return out
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops pending board, alert and detail loads before the views they hold are
        // released.
        scope.cancel()
    }
}
