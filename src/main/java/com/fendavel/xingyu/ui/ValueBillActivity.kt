/*
 * Value bill screen: it loads a ValueBill and draws a summary card, one card per stock, and a
 * footer. load passes the container, a loading message, the fetch call and render to loadInto, and
 * the refresh button reuses that same path. render always clears the container first. An error or
 * an empty item list shows a hint instead of any cards.
 */
package com.fendavel.xingyu.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.BillItem
import com.fendavel.xingyu.model.ValueBill
import com.fendavel.xingyu.network.ApiService

/**
 * 价值账单：自选股每只票收到的提醒、之后的走势，和卖出提醒帮你躲开的下跌（[ApiService.fetchValueBill]）。
 */
class ValueBillActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_value_bill)
        container = findViewById(R.id.bill_container)
        findViewById<View>(R.id.bill_back).setOnClickListener { finish() }
        findViewById<View>(R.id.bill_refresh).setOnClickListener { load() }
        load()
    }

    private fun load() {
        // render receives the fetched bill together with an error string, which may be null.
        loadInto(container, "正在算账…", { ApiService.fetchValueBill(this) }, ::render)
    }

    private fun render(vb: ValueBill, err: String?) {
        // Clearing first keeps a refresh from stacking a second copy of the bill.
        container.removeAllViews()
        // An error and an empty bill both lead to the hint, and the error text is passed along to
        // be shown.
        if (err != null || vb.items.isEmpty()) {
            emptyHint(container, err, "账单还是空的", "先在自选里加几只票，有提醒后这里就开始记账。", "点右上角刷新再试一次")
            return
        }
        container.addView(card().apply {
            addView(tv("${vb.stockCount} 只票 · ${vb.signalCount} 次提醒", 13f, R.color.text_secondary))
            addView(tv("方向说中 ${vb.directionWins} 次 · ${vb.directionWinRate}", 20f, R.color.color_up, true), mlp(6, 0))
            // The clauses are added only when their counts are positive. With soldCount 4,
            // dodgeCount 3, avg 2.5 and bigDodgeCount 0 the text is "卖出提醒 4 次，之后确实又跌了 3 次，平均躲开
            // 2.50 个点。".
            addView(tv("卖出提醒 ${vb.soldCount} 次，之后确实又跌了 ${vb.dodgeCount} 次" +
                (if (vb.dodgeCount > 0) "，平均躲开 ${"%.2f".format(vb.avgDodgePct)} 个点" else "") +
                (if (vb.bigDodgeCount > 0) "；其中 ${vb.bigDodgeCount} 次是 10 个点以上的大跌" else "") + "。", 13f, R.color.text_primary), mlp(8, 0))
            if (vb.avoidanceNote.isNotBlank()) addView(tv(vb.avoidanceNote, 11.5f, R.color.text_light), mlp(6, 0))
        }, mlp(0, 12))
        vb.items.forEach { container.addView(itemCard(it), mlp(0, 12)) }
        // A blank disclaimer falls back to the default text. The generation time goes on a new
        // line only when it is present.
        container.addView(tv(vb.disclaimer.ifBlank { "仅供参考，不构成投资建议，不荐股。" } +
            (if (vb.generatedAt.isNotBlank()) "\n生成于 ${vb.generatedAt}" else ""), 10.5f, R.color.text_light).apply { gravity = Gravity.CENTER }, mlp(4, 0))
    }

    // 一只票：名称、成本与仓位，下面逐条列出提醒和之后的结果。
    private fun itemCard(it: BillItem) = card().apply {
        addView(tv("${it.name}  ${it.code}", 15f, R.color.text_primary, true))
        // The cost line appears only for a positive cost. The position is printed with no
        // decimals, so 33.3 shows "33%".
        if (it.costPrice > 0) addView(tv("成本 ${"%.2f".format(it.costPrice)} · 仓位 ${"%.0f".format(it.positionPct)}%", 12f, R.color.text_light), mlp(4, 0))
        if (it.signals.isEmpty()) addView(tv("这段时间没有提醒", 12.5f, R.color.text_light), mlp(8, 0))
        it.signals.forEach { s ->
            addView(LinearLayout(this@ValueBillActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                // Weight 1 lets the signal text take the remaining width, which pushes the result
                // to the right edge.
                addView(tv("${s.date} ${s.type} ${"%.2f".format(s.signalPrice)}", 12.5f, R.color.text_secondary), LinearLayout.LayoutParams(0, -2, 1f))
                val g = s.gain
                // A null gain means the signal is still being tracked. Otherwise the colour
                // follows directionWin, not the sign of the gain.
                if (g == null) addView(tv("跟踪中", 12f, R.color.text_light))
                else addView(tv("${s.outcome ?: ""} ${"%+.2f".format(g)}%", 13f, if (s.directionWin) R.color.color_up else R.color.color_down, true))
            }, mlp(8, 0))
        }
    }
}
