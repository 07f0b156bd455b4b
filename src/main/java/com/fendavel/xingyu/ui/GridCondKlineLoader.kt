/*
 * Fetches K-line JSON for a code from ApiService.
 */
package com.fendavel.xingyu.ui

import com.fendavel.xingyu.network.ApiService
import org.json.JSONObject

/** 拉取 K 线数据 */
suspend fun GridCondActivity.loadKline(code: String): JSONObject =
    try {
        ApiService.fetchKline(this@loadKline, code, 60)
    } catch (e: Exception) {
        // Failures yield an empty object with no error flag.
        JSONObject()
    }
