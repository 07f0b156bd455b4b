/*
 * Loads quarterly financial data off the main thread and gives the same quarter labels to three
 * trend charts. Their container is hidden when no quarters come back.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Context
import android.view.View
import com.fendavel.xingyu.model.WatchItem
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.ui.charts.FinTrendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉季度数据渲染三张技术图表（营收/净利润 bar + 净利率 line），无数据整块隐藏。 */
internal suspend fun CoroutineScope.renderTechCharts(
    chartBox: View,
    chart1: FinTrendView,
    chart2: FinTrendView,
    chart3: FinTrendView,
    ctx: Context,
    item: WatchItem
) {
    val (deep, _) = withContext(Dispatchers.IO) { ApiService.fetchFinDeep(ctx, item.code) }
    // A null response and an empty quarter list both end up as an empty list here, so either case
    // hides the chart box.
    val qs = deep?.quarterly ?: emptyList()
    if (qs.isEmpty()) { chartBox.visibility = View.GONE; return }
    // The box has to be made visible again explicitly, because an earlier call may have hidden it.
    chartBox.visibility = View.VISIBLE
    val labels = qs.map { it.label }
    chart1.setLabels(labels); chart1.setBars(qs.map { it.rev }); chart1.setBarName("单季营收（亿）"); chart1.setUnit("亿"); chart1.invalidate()
    // Using the same labels as chart1 keeps bar i in every chart on the same quarter. Only this
    // chart turns on setBarBySign.
    chart2.setLabels(labels); chart2.setBars(qs.map { it.np });  chart2.setBarBySign(true); chart2.setBarName("单季净利润（亿）"); chart2.setUnit("亿"); chart2.invalidate()
    chart3.setLabels(labels); chart3.setLine(qs.map { it.nm });  chart3.setLineName("净利率"); chart3.invalidate()
}
