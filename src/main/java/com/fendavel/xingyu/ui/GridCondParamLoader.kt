/*
 * Fetches a code's grid parameters as JSON.
 */
package com.fendavel.xingyu.ui

import com.fendavel.xingyu.network.ApiService
import org.json.JSONObject

/** 拉取网格参数：网络异常时返回带 _net_error 标记的对象 */
suspend fun GridCondActivity.loadParam(code: String): JSONObject =
    try {
        ApiService.fetchGridParam(this@loadParam, code)
    } catch (e: Exception) {
        // Failures yield an object holding only _net_error = true, for callers to check.
        JSONObject().put("_net_error", true)
    }
