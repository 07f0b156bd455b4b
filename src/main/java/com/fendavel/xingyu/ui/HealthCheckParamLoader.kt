/*
 * Fetches health-check JSON for a code from ApiService.
 */
package com.fendavel.xingyu.ui

import com.fendavel.xingyu.network.ApiService
import org.json.JSONObject

/** 拉取健康检查数据 */
suspend fun HealthCheckActivity.loadCheck(code: String): JSONObject =
    try {
        ApiService.fetchHealthCheck(this@loadCheck, code)
    } catch (e: Exception) {
        // Failures yield an object holding only _net_error = true.
        JSONObject().put("_net_error", true)
    }
