/*
 * Builds the home screen: it wires the fixed entry cards, then fills several sections from
 * separate network loads on a main-thread coroutine scope. refreshAll rebuilds the strategy card
 * and starts the overview, momentum, rescue-gap and daily-note loads. Each load switches to IO for
 * its fetch and comes back to Main to update views, and a swipe refresh repeats them all. Every
 * load re-reads view after its fetch, because the scope lives until onDestroy and can outlast the
 * view. Tools that need a stock first open the search screen in pick mode, then continue in
 * onActivityResult, keyed by request code.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fendavel.xingyu.R
import com.fendavel.xingyu.access.AccessGate
import com.fendavel.xingyu.model.Signal
import com.fendavel.xingyu.model.WatchItem
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.network.WatchlistRepo
import com.fendavel.xingyu.sales.SalesGuide
import com.fendavel.xingyu.ui.GridCondActivity
import com.fendavel.xingyu.ui.MarketStrategyActivity
import com.fendavel.xingyu.ui.PivotCondActivity
import com.fendavel.xingyu.ui.SearchActivity
import com.fendavel.xingyu.ui.T0RecordActivity
import com.fendavel.xingyu.ui.XyBindActivity
import com.fendavel.xingyu.ui.charts.ChanlunView
import com.fendavel.xingyu.ui.pair.HomeNewcomerGuide
import com.fendavel.xingyu.ui.pair.HomePair
import com.fendavel.xingyu.util.AppCoroutine
import com.fendavel.xingyu.util.SpeakHelper
import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.util.Calendar

/**
 * 首页：问候、今日大盘策略、自选概览、持仓动量与解套差距、每日点评，以及各功能入口。
 */
class HomeFragment : Fragment() {

    /**
     * SupervisorJob keeps one failed load from cancelling the other launches. The scope is
     * cancelled only in onDestroy, not together with the view.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + AppCoroutine.handler)
    private var guide: HomeNewcomerGuide? = null
    /**
     * Both are plain (Boolean) -> Unit callbacks. momentumSwitch runs when the fragment is shown
     * again, and momentumToggle runs when the more panel opens or closes.
     */
    private val momentumSwitch: (Boolean) -> Unit = MomentumSwitchRefresher(this)
    private val momentumToggle: (Boolean) -> Unit = MomentumToggleRefresher(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()

        // A missing id is skipped silently because of the safe call, so a layout without a given
        // card still works.
        fun click(id: Int, action: () -> Unit) = view.findViewById<View>(id)?.setOnClickListener { action() }
        click(R.id.home_health_check_card, HealthCheckLauncher(this))
        click(R.id.home_screener_card, ScreenerLauncher(this))
        click(R.id.home_portfolio_card, OpenPortfolioBoardAction(this))
        click(R.id.home_market_entry, OpenMarketStrategyAction(ctx))
        click(R.id.home_search_card) { startActivity(Intent(ctx, SearchActivity::class.java)) }
        click(R.id.home_grid_card) { startActivity(Intent(ctx, GridCondActivity::class.java)) }
        click(R.id.home_t0_record_card) { startActivity(Intent(ctx, T0RecordActivity::class.java)) }
        click(R.id.home_xingyao_entry) { startActivity(Intent(ctx, XyBindActivity::class.java)) }
        // 需要股票代码的页面：先用搜索页选股
        click(R.id.home_t0_card) { pickStock(REQ_T0) }
        click(R.id.home_chanlun_card) { pickStock(REQ_CHANLUN) }
        // Switches tabs through the activity's bottom navigation instead of starting a new screen.
        // It does nothing if the activity has no such view.
        click(R.id.home_review_banner) {
            activity?.findViewById<BottomNavigationView>(R.id.bottom_nav)?.selectedItemId = R.id.nav_review
        }

        // 更多工具：展开/收起时顺带刷新动量
        val panel = view.findViewById<View>(R.id.home_more_panel)
        click(R.id.home_more_toggle) {
            // Anything other than VISIBLE, including INVISIBLE, counts as collapsed, so the tap
            // expands the panel.
            val expand = panel.visibility != View.VISIBLE
            panel.visibility = if (expand) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.home_more_arrow)?.rotation = if (expand) 90f else 0f
            momentumToggle(expand)
        }

        // Only loadOverview turns the spinner off, so the indicator stops when that load finishes,
        // whatever the other loads are doing.
        view.findViewById<SwipeRefreshLayout>(R.id.home_swipe).setOnRefreshListener { refreshAll() }

        greetByTier()
        refreshAll()

        // 新手引导只出现一次
        if (!HomePair.isGuideDone(ctx)) {
            // The root view must be a FrameLayout, or this cast throws. The callback clears the
            // field so that onDestroyView does not release a guide that has already finished.
            guide = HomeNewcomerGuide(ctx).also { g -> g.attach(view as FrameLayout) { guide = null } }
        }
    }

    /**
     * Returns without doing anything once the view is gone, for example when a late callback calls
     * it.
     */
    private fun refreshAll() {
        val v = view ?: return
        v.findViewById<ViewGroup>(R.id.home_dynamic_slot)?.let { slot ->
            slot.removeAllViews()
            slot.addView(makeTodayStrategyCard())
        }
        // The four loads are launched independently and can finish in any order.
        loadOverview()
        loadMomentum()
        loadRescueGap()
        loadDailyNote()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only showing the fragment triggers the momentum callback; hiding it does not.
        if (!hidden) momentumSwitch(true)
    }

    /** 按会员档位问候；播报失败时由 [GreetBubbleCallback] 改为气泡。 */
    private fun greetByTier() {
        val ctx = requireContext()
        // Hours 0–11 get the morning greeting, 12–17 the afternoon one and 18–23 the evening one.
        // For example, 12:05 shows 下午好.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        view?.findViewById<TextView>(R.id.home_greeting)?.text =
            when { hour < 12 -> "早上好"; hour < 18 -> "下午好"; else -> "晚上好" } + " ⭐"
        // The callback may arrive off the main thread, hence runOnUiThread below. The fragment may
        // also be detached by then, hence the isAdded check.
        SalesGuide.fetchTier(ctx) { tier, info ->
            val t = AccessGate.tier(info, AccessGate.loggedIn(ctx))
            // Falls back to the guest intro when openScript returns null for this tier.
            val text = SalesGuide.openScript(tier, info) ?: SalesGuide.guestIntro()
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                view?.findViewById<TextView>(R.id.home_subtitle)?.text = "${t.label} · ${t.desc}"
                SpeakHelper.speak(ctx, text, GreetBubbleCallback(this, text))
            }
        }
    }

    /** 今日策略卡：仓位（按分数着色）、等级、描述；点卡片看大盘策略，点链接看每日参考。 */
    private fun makeTodayStrategyCard(): View {
        val ctx = requireContext()
        val dp = DensityScaler(resources.displayMetrics.density)
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(16f), dp(14f), dp(16f), dp(14f))
            val open = OpenMarketStrategyAction(ctx)
            setOnClickListener { open() }
        }
        card.addView(TextView(ctx).apply {
            text = "今日大盘策略"; textSize = 14f; setTextColor(col(R.color.text_secondary))
        })
        val posTv = TextView(ctx).apply {
            text = "加载中…"; textSize = 22f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(col(R.color.text_primary)); setPadding(0, dp(6f), 0, 0)
        }
        val gradeTv = TextView(ctx).apply { textSize = 13f; setTextColor(col(R.color.text_secondary)) }
        val descTv = TextView(ctx).apply {
            // Starts hidden. applyTodayStrategy receives this view together with the others and
            // fills them in after its fetch.
            textSize = 13f; setTextColor(col(R.color.text_light)); visibility = View.GONE
            setPadding(0, dp(4f), 0, 0)
        }
        val report = TextView(ctx).apply {
            text = "每日参考报告 ›"; textSize = 13f; setTextColor(col(R.color.brand_gold_text))
            gravity = Gravity.END; setPadding(0, dp(8f), 0, 0)
            val open = OpenDailyReportAction(ctx)
            setOnClickListener { open() }
        }
        card.addView(posTv); card.addView(gradeTv); card.addView(descTv); card.addView(report)
        // The card is returned and added right away showing 加载中…, and this launch fills it in
        // later. The three colors are resolved now, while the fragment is attached, and handed
        // over as ints.
        scope.launch {
            applyTodayStrategy(posTv, col(R.color.color_up), col(R.color.dc_gold), col(R.color.color_down),
                gradeTv, descTv, ctx)
        }
        return card
    }

    /** 自选概览：只数、合计仓位、近 30 天信号条数。 */
    private fun loadOverview() {
        scope.launch {
            // The refresh result is ignored. The section always renders whatever the repo cache
            // holds afterwards, so a failed refresh shows the previous list.
            withContext(Dispatchers.IO) { refreshWatchlist() }
            val v = view ?: return@launch
            val list = WatchlistRepo.cached()
            // Stops the swipe spinner here, before the per-item signal fetches, so those fetches
            // do not keep the indicator running.
            v.findViewById<SwipeRefreshLayout>(R.id.home_swipe).isRefreshing = false
            val countTv = v.findViewById<TextView>(R.id.home_watch_count)
            val posTv = v.findViewById<TextView>(R.id.home_pos_pct)
            val healthTv = v.findViewById<TextView>(R.id.home_health)
            if (list.isEmpty()) {
                countTv.text = "自选 0 只"
                posTv.text = "仓位 --"
                healthTv.text = "暂无自选股"
                return@launch
            }
            countTv.text = "自选 ${list.size} 只"
            // Sums the stored position percentages and rounds to a whole number. For example, 30.4
            // and 25 show 仓位 55%.
            posTv.text = "仓位 %.0f%%".format(list.sumOf { it.positionPct })
            var total = 0
            // Fetches each item's signals one after another, each on IO, and counts only the
            // signal list; the error text in second is ignored. The total appears only after the
            // last fetch, so a long list delays it.
            for (item in list) total += withContext(Dispatchers.IO) { fetchWatchSignals(item) }.first.size
            healthTv.text = "信号 $total 条"
        }
    }

    /** 拉取远端关注列表（见 HomeFragment.loadOverview）。 */
    internal suspend fun refreshWatchlist(): Boolean =
        WatchlistRepo.refresh(requireContext())

    /** 拉取关注标的的信号（见 HomeFragment.loadOverview）。 */
    internal suspend fun fetchWatchSignals(item: WatchItem): Pair<List<Signal>, String?> =
        ApiService.fetchSignals(requireContext(), item.code, 30)

    /** 持仓动量：今日涨跌只数与平均涨跌幅，放在「更多」面板顶部。 */
    internal fun loadMomentum() {
        scope.launch {
            val (q, err) = withContext(Dispatchers.IO) { fetchMomentumQuotes() }
            val panel = view?.findViewById<LinearLayout>(R.id.home_more_panel) ?: return@launch
            // Removing the previous block before adding the new one at index 0 keeps a single
            // momentum block at the top across refreshes.
            panel.findViewById<View>(R.id.fact_block)?.let { panel.removeView(it) }
            val items = q.items
            // With no quotes, the number slot shows the error text or a placeholder. Otherwise it
            // shows the plain mean of changePct; for example, 1.5 and -0.5 give +0.50%.
            val num = when {
                items.isEmpty() -> err ?: "暂无持仓行情"
                else -> "%+.2f%%".format(items.sumOf { it.changePct } / items.size)
            }
            // Items with exactly zero change count as neither up nor down.
            val up = items.count { it.changePct > 0 }; val down = items.count { it.changePct < 0 }
            panel.addView(factBlock("今日动量 · $up 涨 $down 跌", num), 0)
        }
    }

    /** 拉取组合实时行情（见 HomeFragment.loadMomentum）。 */
    internal suspend fun fetchMomentumQuotes() =
        ApiService.fetchPortfolioQuotes(requireContext())

    private fun factBlock(label: String, num: String): View {
        val ctx = requireContext()
        return LinearLayout(ctx).apply {
            // This fixed id is what loadMomentum looks up to remove the old block.
            id = R.id.fact_block; orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
            addView(TextView(ctx).apply {
                id = R.id.fact_label; text = label; textSize = 13f; setTextColor(col(R.color.text_secondary))
            })
            addView(TextView(ctx).apply {
                id = R.id.fact_num; text = num; textSize = 20f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(col(R.color.text_primary))
            })
        }
    }

    /** 解套差距：被套最深的持仓涨回成本还需的涨幅。 */
    private fun loadRescueGap() {
        scope.launch {
            val (q, _) = withContext(Dispatchers.IO) { fetchRescueQuotes(requireContext()) }
            val card = view?.findViewById<View>(R.id.home_rescue_card) ?: return@launch
            // Keeps only holdings that have a positive price below a positive cost. This also
            // rules out division by zero below.
            val trapped = q.items.filter { it.costPrice > 0 && it.price > 0 && it.price < it.costPrice }
            // The smallest price/cost ratio marks the deepest loss; for example, 8/10 is picked
            // over 9/10.
            val h = trapped.minByOrNull { it.price / it.costPrice }
            card.visibility = if (h == null) View.GONE else View.VISIBLE
            if (h == null) return@launch
            // The rise needed to get back to cost is cost/price − 1. For example, cost 10 and
            // price 8 need 25.00%, even though the loss is 20%.
            card.findViewById<TextView>(R.id.gap_num).text = "%.2f%%".format((h.costPrice / h.price - 1) * 100)
            card.findViewById<TextView>(R.id.gap_sub).text =
                "${h.name.ifBlank { h.code }} 现价 %.2f · 成本 %.2f（共 ${trapped.size} 只被套）".format(h.price, h.costPrice)
            // 填充比例 = 现价 / 成本，差距越小越满
            val bar = card.findViewById<View>(R.id.gap_bar)
            val track = bar.parent as View
            // Posted so that the track has been laid out and its width is known. The bar's direct
            // parent is taken as the track, and the fill is price/cost of its width, e.g. 80% for
            // price 8 and cost 10.
            track.post { bar.layoutParams = bar.layoutParams.apply { width = (track.width * h.price / h.costPrice).toInt() } }
        }
    }

    /** 每日点评：标题、摘要、日期，「查看全文」弹窗。 */
    private fun loadDailyNote() {
        scope.launch {
            // Only the first element of the returned pair is used. A null result or a null first
            // element both hide the section.
            val note = withContext(Dispatchers.IO) { fetchDailyNote(requireContext()) }?.first
            val v = view ?: return@launch
            val box = v.findViewById<View>(R.id.home_daily_note)
            if (note == null) { box.visibility = View.GONE; return@launch }
            box.visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.daily_note_title).text = note.title
            // Bodies longer than 80 characters are cut to 80 plus an ellipsis; a body of exactly
            // 80 shows unchanged.
            v.findViewById<TextView>(R.id.daily_note_excerpt).text =
                if (note.body.length > 80) note.body.take(80) + "…" else note.body
            v.findViewById<TextView>(R.id.daily_note_date).text = note.date
            v.findViewById<View>(R.id.daily_note_more).setOnClickListener {
                // The full body and the disclaimer appear only in this dialog, not on the card.
                AlertDialog.Builder(requireContext()).setTitle(note.title)
                    .setMessage(note.body + "\n\n" + note.disclaimer).setPositiveButton("知道了", null).show()
            }
        }
    }

    private fun pickStock(req: Int) {
        // select_mode asks the search screen to return a pick. The result arrives in
        // onActivityResult under req.
        startActivityForResult(Intent(requireContext(), SearchActivity::class.java).putExtra("select_mode", true), req)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code, including a cancel, ends here.
        if (resultCode != RESULT_PICKED) return
        val code = data?.getStringExtra("result_code").orEmpty()
        if (code.isBlank()) return
        // A blank name falls back to the code, so the dialog title is never empty.
        val name = data?.getStringExtra("result_name").orEmpty().ifBlank { code }
        when (requestCode) {
            // The T0 card continues into PivotCondActivity with the picked code.
            REQ_T0 -> PivotCondActivity.launch(requireContext(), code)
            REQ_CHANLUN -> showChanlun(code, name)
        }
    }

    /** 缠论图：弹窗内放 ChanlunView，数据来自 /api/chanlun-chart。 */
    private fun showChanlun(code: String, name: String) {
        val ctx = requireContext()
        val chart = ChanlunView(ctx)
        // The dialog opens at once with an empty chart, and the data is filled in when the fetch
        // returns.
        val dialog = AlertDialog.Builder(ctx).setTitle("$name · 缠论结构").setView(chart)
            .setNegativeButton("关闭", null).show()
        scope.launch {
            val json = withContext(Dispatchers.IO) {
                // Any fetch failure becomes an empty JSONObject, so the chart gets empty data
                // instead of the coroutine failing.
                runCatching { ApiService.fetchChanlun(ctx, code) }.getOrDefault(JSONObject())
            }
            // Skips the update if the user has already closed the dialog.
            if (dialog.isShowing) chart.setData(json)
        }
    }

    /**
     * requireContext throws when the fragment is detached, so call this only while attached.
     */
    private fun col(id: Int) = ContextCompat.getColor(requireContext(), id)
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    override fun onDestroyView() {
        // Releases a guide that is still on screen when the view goes away; guide is already null
        // once the guide has finished.
        guide?.releaseGuide()
        guide = null
        super.onDestroyView()
    }

    /**
     * Cancelling here stops any load still running, and nothing launches on this scope afterwards.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    private companion object {
        /**
         * The two request codes must stay distinct so that onActivityResult can route the pick.
         */
        const val REQ_T0 = 2101
        const val REQ_CHANLUN = 2102
        /** 搜索页选股返回的 resultCode（同 AlertFragment） */
        const val RESULT_PICKED = 2001
    }
}
