/*
 * Shows trading signals for every stock in the watchlist. It fetches the watchlist and then each
 * stock's signals on the IO dispatcher, one stock at a time. It merges them, collapses runs of
 * same-direction signals per stock, sorts them newest first and shows them in a RecyclerView with
 * bull, bear and total counts. All results land on the main thread through one fragment-owned
 * scope, which is cancelled in onDestroy. The views must be bound in onViewCreated before the
 * first load starts, because loading writes to those lateinit views.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.Signal
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.ui.SignalAdapter
import com.fendavel.xingyu.ui.StockDetailActivity
import com.fendavel.xingyu.util.AppCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 信号 Tab：拉取自选股 → 逐只 fetchSignals → 展示卡片流。
 */
class SignalFragment : Fragment() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Main means code after each
     * withContext returns to the UI thread, so it can touch views.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + AppCoroutine.handler)
    private lateinit var rv: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var emptyView: TextView
    private lateinit var adapter: SignalAdapter
    /**
     * This is the same list object handed to SignalAdapter. Loads clear and refill it in place
     * rather than replacing it, then call notifyDataSetChanged.
     */
    private val allSignals = mutableListOf<Signal>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_signal, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rv = view.findViewById(R.id.signal_list)
        swipe = view.findViewById(R.id.signal_swipe)
        emptyView = view.findViewById(R.id.signal_empty)
        // The detail screen falls back to the code as its title when the name is blank. A failure
        // to start it is shown as a toast instead of being thrown.
        adapter = SignalAdapter(allSignals) { s ->
            try {
                val i = Intent(requireContext(), StockDetailActivity::class.java)
                    .putExtra("code", s.code)
                    .putExtra("name", s.name.takeIf { it.isNotBlank() } ?: s.code)
                startActivity(i)
            } catch (e: Exception) {
                toast("无法打开详情: ${e.message}")
            }
        }
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter
        // A pull gesture already shows the refresh spinner, so only the first load asks to turn it
        // on.
        swipe.setOnRefreshListener { loadWatchlistSignals(false) }
        swipe.setColorSchemeResources(android.R.color.holo_red_light)
        loadWatchlistSignals(true)
    }

    /** 汇总自选股买卖信号，按日期新到旧，展示卡片流 */
    private fun loadWatchlistSignals(showSpinner: Boolean) {
        if (showSpinner) swipe.isRefreshing = true
        scope.launch {
            val (wl, wlErr) = withContext(Dispatchers.IO) { ApiService.fetchWatchlist(requireContext()) }
            // An empty list covers both a failed request and an empty watchlist. The error text
            // wins when present, and only errors raise a toast.
            if (wl.isEmpty()) {
                swipe.isRefreshing = false
                emptyView.visibility = View.VISIBLE
                emptyView.text = wlErr ?: "暂无自选股"
                if (wlErr != null) toast(wlErr)
                return@launch
            }
            val merged = mutableListOf<Signal>()
            // Stocks are fetched one after another. The error part of each result is ignored, so a
            // failing stock just adds nothing.
            for (w in wl) {
                val (sigs, _) = withContext(Dispatchers.IO) {
                    ApiService.fetchSignals(requireContext(), w.code, 30)
                }
                merged.addAll(sigs)
                Log.i("StarYu", "自选 ${w.code} 拉到 ${sigs.size} 条信号")
            }
            if (merged.size > 1) {
                // The dedupe pass only merges adjacent entries, so each code's signals must be
                // contiguous and ordered newest to oldest first.
                merged.sortWith(compareBy<Signal> { it.code }.thenByDescending { it.signalDate })
            }
            // 同一标的连续方向相同的信号只保留一条，再按日期新到旧排
            val deduped = dedupeConsecutiveSignals(merged).sortedByDescending { it.signalDate }
            swipe.isRefreshing = false
            allSignals.clear()
            allSignals.addAll(deduped)
            adapter.notifyDataSetChanged()
            // The merged list is empty exactly when the deduped list is empty, so either one can
            // be tested.
            emptyView.visibility = if (merged.isNotEmpty()) View.GONE else View.VISIBLE
            if (merged.isEmpty()) emptyView.text = "自选股近期暂无信号，下拉刷新"
            updateStats(deduped)
        }
    }

    /**
     * 同一标的、策略、且多空方向相同且时间连续的信号仅保留一条（取最早一条）。
     * 一旦中间出现「反转」（与上条方向不同），即开启新的一段信号。
     */
    private fun dedupeConsecutiveSignals(signals: List<Signal>): List<Signal> {
        if (signals.isEmpty()) return signals
        val out = mutableListOf<Signal>()
        var lastKey: String? = null
        var group = mutableListOf<Signal>()
        for (s in signals) {
            val direction = directionKey(s)
            // Only adjacent entries share a group; the list is sorted by code, then date, so another
            // code's signals never fall in between.
            val k = "${s.code}|${s.signalType}|${s.strategy}|$direction"
            if (k != lastKey && group.isNotEmpty()) {
                // Dates are compared as strings, and a null date counts as "", so a signal with no
                // date becomes the one kept.
                out.add(group.minByOrNull { it.signalDate ?: "" } ?: group.first())
                group = mutableListOf()
            }
            group.add(s)
            lastKey = k
        }
        if (group.isNotEmpty()) {
            out.add(group.minByOrNull { it.signalDate ?: "" } ?: group.first())
        }
        return out
    }

    private fun directionKey(s: Signal): String {
        // The strategy is used only when signalType is null or blank.
        val t = s.signalType?.takeIf { it.isNotBlank() } ?: s.strategy ?: ""
        val buyKw = listOf("启动", "反弹", "反转", "买点", "买入", "低吸", "加仓", "买", "多头")
        val sellKw = listOf("止损", "止盈", "卖出", "卖点", "高抛", "减仓", "离场", "卖")
        return when {
            // Buy words are checked first, so text containing both buy and sell words counts as
            // bull. Text with neither also counts as bull.
            buyKw.any { t.contains(it) } -> "bull"
            sellKw.any { t.contains(it) } -> "bear"
            else -> "bull"
        }
    }

    private fun updateStats(list: List<Signal>) {
        // These counts use SignalAdapter.isBull, not directionKey, so they can differ from the
        // grouping. Bear is simply everything that is not bull.
        val bull = list.count { SignalAdapter.isBull(it.signalType, it.strategy) }
        val bear = list.size - bull
        // `view` is null once the view is destroyed, so late results skip these updates silently.
        view?.findViewById<TextView>(R.id.sig_stat_bull)?.text = bull.toString()
        view?.findViewById<TextView>(R.id.sig_stat_bear)?.text = bear.toString()
        view?.findViewById<TextView>(R.id.sig_stat_total)?.text = list.size.toString()
    }

    private fun toast(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
