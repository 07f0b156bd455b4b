/*
 * Builds a read-only review page entirely in code inside one vertical container, with nothing
 * taken from the layout except the container, the swipe wrapper and a refresh button.
 * onViewCreated resolves colors into fields, hooks both refresh controls to load(), shows a
 * placeholder and starts the first fetch. load() runs four network calls in parallel on a
 * background thread, then posts either showError or renderReview back to the UI thread.
 * renderReview guards renderReviewInner, which clears the container and appends every section in a
 * fixed order through the tv/lp/dp/sectionTitle helpers. It also stores the strategy in lastDs so
 * the read-aloud button can speak whatever was last drawn.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.DailyStrategy
import com.fendavel.xingyu.model.DsPlan
import com.fendavel.xingyu.model.MembershipInfo
import com.fendavel.xingyu.model.ReviewV2
import com.fendavel.xingyu.model.ValueBill
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.ui.LedgerActivity
import kotlin.concurrent.thread

/**
 * 「复盘」页：只读，明确免责（仅供参考、不构成投资建议、不荐股）。
 *
 * 内容依次为：朗读按钮、每日快讯、明日操作预案、命中率、真实账本入口、价值账本、页脚免责。
 *
 * 行为：
 *   - 调 [ApiService.fetchDailyStrategy] + [ApiService.fetchReviewV2] + [ApiService.fetchValueBill]
 *     + [ApiService.fetchMembership] 拿数据；
 *   - 进页自动拉一次，下拉或点刷新按钮重新拉；
 *   - [renderReview] 外面包一层防护，某一块渲染出错时显示提示，而不是整页空白。
 */
class ReviewFragment : Fragment() {

	/**
	 * Root column of the page; showLoading, showError and renderReviewInner each remove all its
	 * children before adding their own, so only one state is ever on screen.
	 */
	private lateinit var container: LinearLayout
	private lateinit var swipe: SwipeRefreshLayout

	/**
	 * Colors stay 0 until onViewCreated resolves them, so any view built before that point would
	 * get a transparent text color.
	 */
	private var gold = 0
	private var upRed = 0
	private var downGreen = 0
	private var cFlat = 0
	private var cPrimary = 0
	private var cSecondary = 0
	private var cLight = 0

	/**
	 * Set only by renderReviewInner and read only by readAloudText; stays null until the first
	 * successful render, which makes read-aloud produce nothing before then.
	 */
	private var lastDs: com.fendavel.xingyu.model.DailyStrategy? = null

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
	): View = inflater.inflate(R.layout.fragment_review, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		this.container = view.findViewById(R.id.review_container)
		this.swipe = view.findViewById(R.id.review_swipe)

		// Resolved before showLoading below, which already uses cSecondary for its placeholder
		// text.
		gold = ContextCompat.getColor(requireContext(), R.color.dc_gold)
		upRed = ContextCompat.getColor(requireContext(), R.color.color_up)
		downGreen = ContextCompat.getColor(requireContext(), R.color.color_down)
		cFlat = ContextCompat.getColor(requireContext(), R.color.color_flat)
		cPrimary = ContextCompat.getColor(requireContext(), R.color.text_primary)
		cSecondary = ContextCompat.getColor(requireContext(), R.color.text_secondary)
		cLight = ContextCompat.getColor(requireContext(), R.color.text_light)

		// The button and the pull gesture both call the same load(), so a tap during an in-flight
		// fetch starts a second, independent fetch.
		view.findViewById<View>(R.id.review_refresh).setOnClickListener { load() }
		swipe.setColorSchemeResources(
			com.google.android.material.R.color.design_default_color_primary
		)
		swipe.setOnRefreshListener { load() }

		// The placeholder is shown only on first entry; later refreshes leave the current page in
		// place until the new result replaces it.
		showLoading()
		load()
		Log.i(
			"XingyuReview",
			"onViewCreated 完成 container=$container 根view可见=${view.visibility == View.VISIBLE}"
		)
	}

	/**
	 * 后台并发拉四路数据（快讯、复盘、价值账本、会员信息），拿齐后回主线程渲染。
	 * 快讯或复盘任一路没拿到就报网络不顺；两路都带错误信息时显示错误。
	 */
	private fun load() {
		// Stops the pull spinner straight away instead of when data arrives; the only sign of
		// progress after a pull is the page being redrawn.
		swipe.isRefreshing = false

		// The application context is captured on the main thread so the worker never has to call
		// requireContext, which throws once the fragment is detached.
		val appCtx = requireContext().applicationContext
		thread {
			// Four threads let all calls run at once; because get() is called in sequence, the
			// total wait equals the slowest call rather than their sum.
			val pool = java.util.concurrent.Executors.newFixedThreadPool(4)
			val dsFut = pool.submit(java.util.concurrent.Callable { ApiService.fetchDailyStrategy(appCtx) })
			val rvFut = pool.submit(java.util.concurrent.Callable { ApiService.fetchReviewV2(appCtx) })
			val vbFut = pool.submit(java.util.concurrent.Callable { ApiService.fetchValueBill(appCtx) })
			// 会员信息：用于价值账本里的签约参考价，拿不到时降级为默认文案。
			val memFut = pool.submit(java.util.concurrent.Callable { ApiService.fetchMembership(appCtx) })

			// 逐路取结果，失败记为 null。
			val dsRes: Pair<DailyStrategy, String?>? = try { dsFut.get() } catch (e: Exception) { null }
			// get() wraps any exception from the call in ExecutionException; every failure,
			// whatever its cause, is flattened to null here.
			val rvRes: Pair<ReviewV2, String?>? = try { rvFut.get() } catch (e: Exception) { null }
			val vbRes: Pair<ValueBill?, String?>? = try { vbFut.get() } catch (e: Exception) { null }
			val memRes: Pair<MembershipInfo?, String?>? = try { memFut.get() } catch (e: Exception) { null }
			// Shut down only after every get() has returned, so no submitted call is cut off.
			pool.shutdown()

			// 快讯或复盘任一路没拿到，就判为网络不顺。
			if (dsRes == null || rvRes == null) {
				// Only the strategy and review calls are required; a failed value-bill or
				// membership call still lets the page render.
				activity?.runOnUiThread { showError("网络不太顺，下拉再试一下") } ; return@thread
			}

			val (ds, dsErr) = dsRes
			val (rv, rvErr) = rvRes
			// A missing result becomes a (null, null) pair, so renderValueBill receives null and
			// draws its placeholder card.
			val (vb, _) = vbRes ?: (null to null)
			val (mem, _) = memRes ?: (null to null)

			// activity is null if the fragment was detached while the calls ran; in that case the
			// fetched data is dropped.
			val act = activity
			if (act == null) {
				android.util.Log.e("XingyuReview", "activity 为 null，无法渲染复盘页（数据已到手）")
				return@thread
			}
			act.runOnUiThread {
				// The error page is shown only when both required calls carry an error text; if
				// just one does, the page renders with what came back. Equal texts are shown once
				// ("timeout"); different ones are joined ("timeout / 500").
				if (dsErr != null && rvErr != null) {
					showError(dsErr + (if (rvErr == dsErr) "" else " / $rvErr"))
				} else {
					renderReview(ds, rv, vb, mem)
				}
			}
		}
	}

	private fun showLoading() {
		// Clears first so a previous error or page never sits under the placeholder.
		container.removeAllViews()
		container.addView(
			tv("正在帮你捋今天的盘…", 14f, cSecondary, gravity = Gravity.CENTER),
			lp(30, 12)
		)
	}

	private fun showError(msg: String) {
		// Posted from the fetch thread; a page detached by then has nothing to show it on.
		if (!isAdded) return
		container.removeAllViews()
		container.addView(
			tv("暂时没写出来：$msg\n（点右上角 ⟳ 或下拉再试）", 13f, cFlat, gravity = Gravity.CENTER),
			lp(24, 10)
		)
	}

	/**
	 * 把 DailyStrategy + ReviewV2 渲染成整页。
	 *	  外面包一层 runCatching —— 某一段出错时显示提示，而不是把整页弄成空白。
	 */
	private fun renderReview(ds: DailyStrategy, rv: ReviewV2, vb: ValueBill?, mem: MembershipInfo?) {
		// Any exception from any section lands here; the partly built page is discarded and
		// replaced by a single message.
		runCatching { renderReviewInner(ds, rv, vb, mem) }.onFailure {
			android.util.Log.e("XingyuReview", "renderReview 渲染异常", it)
			// Wrapped again so a failure while drawing the message itself cannot escape onto the
			// UI thread.
			runCatching {
				container.removeAllViews()
				container.addView(
					tv("页面渲染出了点小状况：${it.message ?: it.javaClass.simpleName}\n（点右上角 ⟳ 或下拉再试）",
						13f, cFlat, gravity = Gravity.CENTER),
					lp(24, 10)
				)
			}
		}
	}

	private fun renderReviewInner(ds: DailyStrategy, rv: ReviewV2, vb: ValueBill?, mem: MembershipInfo?) {
		// Stored before building, so read-aloud still uses this data even if a later section
		// throws.
		lastDs = ds
		container.removeAllViews()

		// ══ 0. 朗读按钮：点一下把今日复盘的文字读出来 ══
		run {
			val btn = android.widget.Button(requireContext()).apply {
				text = "🔊 小星星读今天的盘给你听"
				textSize = 16f
				// Keeps the mixed emoji and Chinese label from being upper-cased by the button
				// style.
				isAllCaps = false
			}
			btn.setOnClickListener { speakAll() }
			container.addView(btn, lp(0, 4))
		}

		// ══ 1. 每日快讯 ══
		renderDailyBrief(ds)

		// 明日预案：每只票一张卡；没有预案时给一行提示。
		if (ds.plans.isNotEmpty()) {
			// One planCard per plan, in list order, each with a 12dp gap below it.
			sectionTitle("明日操作预案 · 你的每只票", "🛣")
			ds.plans.forEach { p -> container.addView(planCard(p), lp(0, 12)) }
		} else {
			container.addView(
				tv("今天的明日预案还没排上，稍后再来看看", 13f, cLight, false, Gravity.CENTER),
				lp(12, 8)
			)
		}

		// ══ 2. 命中率：近五天 / 近三十天 并排两张卡 ══
		sectionTitle("之前的小星星 · 说得准不准", "🎯")
		// Both cards have width 0 and weight 1, so they split the row evenly; the 8dp right margin
		// on the first is the gap between them.
		val row = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL }
		row.addView(hitCard(ds.weekHit),
			LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(8) })
		row.addView(hitCard(ds.monthHit),
			LinearLayout.LayoutParams(0, -2, 1f))
		container.addView(row, lp(0, 4))

		// ── 真实账本入口
		renderLedgerEntry()
		// ── 价值账本
		renderValueBill(vb, mem)

		// ── 页脚免责：disclaimer → baseNote → 默认文案
		val disc = ds.disclaimer.ifBlank { rv.baseNote }
			.ifBlank { "仅供参考，不构成投资建议，不荐股。" }
		// The footer text falls back from disclaimer to rv.baseNote, then to a fixed text, so it
		// is never blank.
		container.addView(tv(disc, 10.5f, cLight, false, Gravity.CENTER), lp(6, 6))
		Log.i("XingyuReview", "renderReviewInner 完成 childCount=${container.childCount}")
	}

	/** 把今日复盘编成一段文字交给 TTS 朗读。 */
	private fun speakAll() {
		val line = readAloudText()
		// Skips TTS when there is nothing to say, such as before the first render; the completion
		// callback passed below does nothing.
		if (line.isBlank()) return
		com.fendavel.xingyu.util.SpeakHelper.speak(requireContext(), line) { }
	}

	/** 朗读文本：问候→快讯→预案→命中率→免责。 */
	private fun readAloudText(): String {
		// Sections are appended only when non-blank, so missing fields leave no stray punctuation
		// apart from the separators written here.
		val ds = lastDs ?: return ""; val sb = StringBuilder()
		if (ds.greeting.isNotBlank()) sb.append(ds.greeting).append("，")
		// The bold markers that parseBrief uses for layout are removed so they are not read out.
		if (ds.brief.isNotBlank()) { sb.append(ds.brief.replace("**", "")).append("。") }
		// Every plan is spoken even when some of its fields are blank; blank fields simply add
		// nothing between the fixed words.
		ds.plans.forEach { p -> sb.append("${p.name}${p.stage}，现价${p.current}。${p.upPlan}${p.downPlan}。") }
		// Hit counts are spoken only for available buckets, matching the cards that show numbers
		// rather than the dot placeholder.
		ds.weekHit?.takeIf { it.available }?.let { sb.append("近五天命中${it.hit}次。") }
		ds.monthHit?.takeIf { it.available }?.let { sb.append("近三十天命中${it.hit}次。") }
		if (ds.disclaimer.isNotBlank()) sb.append("。").append(ds.disclaimer)
		return sb.toString()
	}

	// 每日快讯卡：问候 + 副标题 + 快讯正文（按段落和 ** 粗体拆开）。
	private fun renderDailyBrief(ds: DailyStrategy) {
		val wrap = LinearLayout(requireContext()).apply {
			orientation = LinearLayout.VERTICAL
			// Greeting, subtitle and brief share one card; a blank brief is replaced by a waiting
			// message instead of leaving the card short.
			setBackgroundResource(R.drawable.bg_ov_account)
			setPadding(dp(22), dp(20), dp(22), dp(20))
		}
		if (ds.greeting.isNotBlank()) {
			wrap.addView(tv(ds.greeting, 16f, gold, true), lp(0, 2))
		}
		wrap.addView(tv("今天的盘，小星星帮你捋了捋", 12f, cSecondary), lp(2, 8))
		if (ds.brief.isNotBlank()) {
			val briefWrap = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
			parseBrief(ds.brief, briefWrap)
			wrap.addView(briefWrap, lp(0, 2))
		} else {
			wrap.addView(
				tv("今天的盘后简析还在路上，稍后再来看", 13f, cSecondary),
				lp(0, 2)
			)
		}
		container.addView(wrap, lp(0, 16))
	}

	// 明日预案的单只票卡片：名称/阶段、现价与参考位、量能、涨跌两种预案、免责小字。
	private fun planCard(p: DsPlan): LinearLayout {
		// Returns a detached card; the caller adds it with its own margins, which replace the
		// layoutParams set here.
		return LinearLayout(requireContext()).apply {
			orientation = LinearLayout.VERTICAL
			setBackgroundResource(R.drawable.bg_glass_card)
			setPadding(dp(18), dp(14), dp(18), dp(14))
			layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT)

			// 顶行：名称（无名称时用代码） + 阶段标签
			addView(
				LinearLayout(context).apply {
					orientation = LinearLayout.HORIZONTAL
					gravity = Gravity.CENTER_VERTICAL
					// Weight 1 on the name lets it take the remaining width and pushes the stage
					// chip to the right edge.
					addView(
						tv(p.name.ifBlank { p.code }, 16f, cPrimary, true),
						LinearLayout.LayoutParams(0, -2, 1f)
					)
					// stageLabel is preferred over stage; when both are blank no chip is added at
					// all.
					val stageText = p.stageLabel.ifBlank { p.stage }
					if (stageText.isNotBlank()) {
						val stageChip = tv(
							stageText, 11f, gold, true, Gravity.CENTER
						).apply {
							setPadding(dp(10), dp(4), dp(10), dp(4))
							setBackgroundResource(R.drawable.bg_chip_neutral)
						}
						addView(stageChip)
					}
				},
				lp(0, 4)
			)

			// 现价 + 关键参考位
			if (p.current.isNotBlank() || p.refLine.isNotBlank()) {
				addView(
					tv("现价 ${p.current}  ·  ${p.refLine}", 11.5f, cLight),
					lp(0, 6)
				)
			}
			// Volume text, the rise plan and the fall plan are each skipped when blank, so a plan
			// with only a name gives a short card.
			if (p.volText.isNotBlank()) addView(tv(p.volText, 12f, cSecondary), lp(0, 4))

			// 涨了 / 跌了
			if (p.upPlan.isNotBlank()) {
				addView(tv("📈 涨了：", 13f, upRed, true), lp(4, 0))
				addView(tv(p.upPlan, 14f, cSecondary), lp(0, 4))
			}
			if (p.downPlan.isNotBlank()) {
				addView(tv("📉 跌了：", 13f, downGreen, true), lp(4, 0))
				addView(tv(p.downPlan, 14f, cSecondary), lp(0, 4))
			}
			addView(
				tv("仅供参考，不是让你一定照做；操作结合自己的风险承受力。", 10.5f, cLight),
				lp(0, 2)
			)
		}
	}

	// 命中率卡：标题 + 命中/总数（过半用涨色，否则跌色）+ 说明；数据不足时显示占位点。
	private fun hitCard(b: com.fendavel.xingyu.model.DsHitBucket?): LinearLayout {
		return LinearLayout(requireContext()).apply {
			orientation = LinearLayout.VERTICAL
			setBackgroundResource(R.drawable.bg_glass_card_deep)
			setPadding(dp(10), dp(16), dp(10), dp(14))
			gravity = Gravity.CENTER_HORIZONTAL

			// A null bucket gets the fallback title, and because available is then false, it also
			// gets the "数据太少" suffix.
			val title = b?.label ?: "复盘"
			val available = b != null && b.available
			val titleText = if (available) title else "${title}·数据太少"
			addView(
				tv(titleText, 12f, cSecondary, true, Gravity.CENTER),
				LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT)
			)

			// Numbers need available and total > 0; an available bucket with total 0 falls to the
			// dot placeholder while its title carries no suffix.
			if (b != null && b.available && b.total > 0) {
				// Integer test for hit/total ≥ 1/2 without division: 3/6 gives 6 == 6, so the rise
				// color; 2/5 gives 4 < 5, so the fall color.
				val gain = if (b.hit * 2 > b.total || b.hit * 2 == b.total) upRed else downGreen
				addView(
					tv("${b.hit} / ${b.total}", 26f, gain, true, Gravity.CENTER),
					LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) }
				)
				addView(
					tv("命中率", 11f, cLight, false, Gravity.CENTER),
					LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT)
				)
				if (b.text.isNotBlank()) {
					addView(
						tv(b.text, 11f, cLight, false, Gravity.CENTER),
						LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) }
					)
				}
			} else {
				addView(
					tv("·  ·  ·", 24f, cLight, true, Gravity.CENTER),
					LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) }
				)
			}
		}
	}

	// 真实账本入口：一行说明 + 跳转 LedgerActivity 的按钮。
	private fun renderLedgerEntry() {
		sectionTitle("系统发信号之后 · 后来真涨了吗", "📒")
		val card = LinearLayout(requireContext()).apply {
			orientation = LinearLayout.VERTICAL
			setBackgroundResource(R.drawable.bg_glass_card_deep)
			setPadding(dp(20), dp(18), dp(20), dp(18))
		}
		card.addView(
			tv("我们把每一次都记下来了，包括没走成的", 12.5f, cSecondary),
			lp(0, 12)
		)
		val btn = tv(
			"看看真实账本  ›", 14f, gold, true, Gravity.CENTER
		).apply {
			setBackgroundResource(R.drawable.bg_glass_card)
			setPadding(dp(10), dp(13), dp(10), dp(13))
			setOnClickListener {
				// Starting the activity is wrapped so a throw, for example from requireActivity
				// after detach, is swallowed and the tap does nothing.
				runCatching {
					startActivity(Intent(requireActivity(), LedgerActivity::class.java))
				}
			}
		}
		card.addView(btn, lp(0, 0))
		container.addView(card, lp(0, 6))
	}
	// 价值账本：卖出提醒后躲开的下跌统计 + 签约参考价。
	private fun renderValueBill(vb: ValueBill?, mem: MembershipInfo?) {
		sectionTitle("这一阵子 · 帮你盯出来的账", "🧾")

		val wrap = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }

		// 接口没给价值账本时按 0 处理
		val dodge = vb?.dodgeCount ?: 0
		// Missing values count as 0, so a null bill and a bill with no dodges both end in the
		// "还没攒够" branch.
		val avgPct = vb?.avgDodgePct ?: 0.0
		val bigCount = vb?.bigDodgeCount ?: 0
		val bigAvgPct = vb?.bigDodgePct ?: 0.0
		// Only the count decides whether numbers are shown; zero averages are left out of the
		// detail line further down.
		val hasData = dodge > 0

		// 上卡：卖出提醒之后确实又跌了的次数与幅度
		wrap.addView(
			LinearLayout(requireContext()).apply {
				orientation = LinearLayout.VERTICAL
				setBackgroundResource(R.drawable.bg_glass_card)
				setPadding(dp(20), dp(16), dp(20), dp(16))
				layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) }

				addView(tv("卖出提醒之后，确实又跌了的", 12f, cSecondary), lp(0, 0))

				if (hasData) {
					addView(
						tv("$dodge 次", 28f, gold, true),
						lp(2, 0)
					)
					// 均值行 + 大跌子集行
					val line2 = StringBuilder().apply {
						// Example: avgPct 5.234, 2 big dodges averaging 12.5 gives "平均躲开 5.23
						// 个点；其中 2 次是 10 个点以上的大跌，平均躲开 12.5 个点。"; when both averages are 0 the line
						// reads "明细还在统计中。".
						if (avgPct > 0) append("平均躲开 " + fmtPct(avgPct) + " 个点")
						if (bigCount > 0 && bigAvgPct > 0) {
							if (isNotEmpty()) append("；")
							append("其中 $bigCount 次是 10 个点以上的大跌，平均躲开 ${fmtPct(bigAvgPct)} 个点")
						}
						if (isBlank()) append("明细还在统计中。") else append("。")
					}.toString()
					addView(tv(line2, 12.5f, cPrimary), lp(2, 0))
				} else {
					// 数据不够时的灰态提示
					addView(tv("还没攒够", 22f, cLight, true), lp(2, 0))
					addView(
						tv("卖出提醒还在攒记录，等够数了再给你算这笔账。", 12f, cSecondary),
						lp(2, 0)
					)
				}
				// 免责说明
				addView(
					tv("只按你自选股的卖出提醒客观复盘，不是实际到账，不保证收益。",
						10.5f, cLight),
					lp(4, 0)
				)
			}
		)

		// 下卡：这笔账值不值 —— 签约参考价 + 说明
		run {
			// A null membership or a null price both become "", which selects the generic text
			// below.
			val rawMonthly = mem?.wealthMonthlyPrice?.trim().orEmpty()
			val rawDaily = mem?.wealthDailyPrice?.trim().orEmpty()
			// 月价折算成年价，月价不是数字时为 null
			val yearlyYuan = rawMonthly.toDoubleOrNull()
				?.let { String.format(java.util.Locale.US, "%.0f", it * 12) }

			// Yearly price is the monthly price times 12, rounded with %.0f: "29.9" gives 358.8,
			// shown as "359"; a monthly price that is not a number shows "--" while the raw
			// monthly text still appears.
			wrap.addView(
				LinearLayout(requireContext()).apply {
					orientation = LinearLayout.VERTICAL
					setBackgroundResource(R.drawable.bg_glass_card)
					setPadding(dp(20), dp(16), dp(20), dp(16))

					addView(tv("这笔账，你说值不值", 17f, cPrimary, true), lp(0, 0))

					// 签约参考价：有月价时给出年价和月价，有日价时再附上日价
					val refPriceText = if (rawMonthly.isNotBlank())
						"签约参考价 ¥${yearlyYuan ?: "--"}/年（${rawMonthly} 元/月）" +
							(if (rawDaily.isNotBlank()) "，摊到一天约 $rawDaily 元/天。" else "。")
					else "签约参考价按远帆券商会员口径执行，具体可咨询服务人员。"
					// A daily price is added only when a monthly price exists; a daily price on
					// its own is not shown.
					addView(
						tv(refPriceText, 13f, cPrimary, true),
						lp(4, 4)
					)

					// 这笔钱买的是什么
					addView(
						tv("这笔钱买的是每天有人帮你盯着这几只票、有动静就提醒你。" +
							"这是帮你参考，不是保证赚钱；投资有风险，量力而行。",
							11.5f, cLight),
						lp(0, 0)
					)
				}
			)
		}

		container.addView(wrap, lp(0, 4))
	}

	/**
	 * 把快讯按换行拆成段落，每段再按 "**" 拆开：奇数位是粗体、深色，偶数位是普通文字。
	 * 第一段不留上边距，之后每段上边距 9dp。
	 */
	private fun parseBrief(raw: String, col: LinearLayout) {
		// Blank lines are skipped and do not count as the first paragraph, so leading empty lines
		// never add a top margin.
		val paras = raw.split("\n")
		var firstAdded = false
		paras.forEach { p ->
			if (p.isBlank()) return@forEach
			val paraView = LinearLayout(requireContext()).apply {
				orientation = LinearLayout.VERTICAL
			}
			// 用 ** 拆
			val parts = p.split("**")
			// Even indexes are plain and odd ones bold: "A**B**C" gives A plain, B bold, C plain;
			// "**B**" splits to "", "B", "" and B is still bold because blank pieces are skipped
			// without shifting the index.
			parts.forEachIndexed { i, s ->
				val isBold = i % 2 == 1
				if (s.isBlank()) return@forEachIndexed
				paraView.addView(
					tv(s.trim(), 14f, if (isBold) cPrimary else cSecondary, isBold, Gravity.START),
					LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) }
				)
			}
			// A line made only of markers or spaces produces no pieces and is not added.
			if (paraView.childCount > 0) {
				col.addView(
					paraView,
					LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT).apply {
						topMargin = if (firstAdded) dp(9) else dp(0)
					}
				)
				firstAdded = true
			}
		}
	}

	// 分段标题：左侧一条竖线 + emoji + 标题文字。
	private fun sectionTitle(title: String, emoji: String) {
		val bar = LinearLayout(requireContext()).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
			val v = View(requireContext()).apply {
				setBackgroundResource(R.drawable.rs_gauge_fill)
			}
			// A 4×16dp bar drawn with the rs_gauge_fill drawable, followed by 8dp before the text.
			addView(v, LinearLayout.LayoutParams(dp(4), dp(16)).apply { rightMargin = dp(8) })
			addView(tv(emoji + "  " + title, 16f, cPrimary, true, Gravity.START))
		}
		container.addView(
			bar,
			LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT).apply {
				topMargin = dp(14); bottomMargin = dp(10)
			}
		)
	}

	// 百分点格式：≥10 保留一位小数，否则两位。
	private fun fmtPct(v: Double): String =
		if (v >= 10) String.format(java.util.Locale.US, "%.1f", v)
		else String.format(java.util.Locale.US, "%.2f", v)

	private fun fmtMoney(n: Double): String {
		// Values of 10000 and above are shown in 万 with two decimals, others as whole 元: 12345.0
		// gives "1.23万", -8.6 gives "-9元".
		val sign = if (n < 0) "-" else ""
		val a = kotlin.math.abs(n)
		return if (a >= 10000) sign + String.format(java.util.Locale.US, "%.2f", a / 10000) + "万"
		else sign + Math.round(a) + "元"
	}

	// 建一个 TextView：文字、字号、颜色、是否加粗、对齐方式。
	private fun tv(text: String, size: Float, color: Int, bold: Boolean = false,
	               gravity: Int = Gravity.START): TextView =
		TextView(requireContext()).apply {
			this.text = text
			textSize = size
			setTextColor(color)
			// Passing the current typeface keeps its font family and only adds bold.
			if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
			this.gravity = gravity
		}

	/**
	 * Both margins default to 8dp; every call in this page passes its own values.
	 */
	private fun lp(topDp: Int = 8, bottomDp: Int = 8) =
		LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT).apply {
			topMargin = dp(topDp); bottomMargin = dp(bottomDp)
		}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 9dp is 24.75 +
	 * 0.5, which gives 25.
	 */
	private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
}
