package com.fendavel.xingyu.ui

import androidx.lifecycle.lifecycleScope

import com.fendavel.xingyu.network.ApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** 每 30 秒轮询一次分时数据 */
fun PivotCondActivity.pollTimeShare(chart: TimeShareChartView, code: String) = lifecycleScope.launch {
    // The loop ends only when lifecycleScope is cancelled, when the activity is destroyed.
    while (true) {
        val m = fetchTimeShare(code)
        // Failed or non-ok responses are skipped, so the chart keeps its last data.
        if (!m.optBoolean("_net_error") && m.optBoolean("ok", false)) {
            try { chart.setData(m) } catch (_: Exception) { }
        }
        delay(30_000L)
    }
}

private suspend fun PivotCondActivity.fetchTimeShare(code: String): JSONObject = withContext(Dispatchers.IO) {
    // Any exception becomes a flag object, so one failed request never ends polling.
    try { ApiService.fetchPivotTimeshare(this@fetchTimeShare, code) } catch (_: Exception) { JSONObject().put("_net_error", true) }
}
