/*
 * Fetches a code's grid curve from ApiService.
 */
package com.fendavel.xingyu.ui

import com.fendavel.xingyu.model.GridCurve
import com.fendavel.xingyu.network.ApiService

/** 拉取网格曲线数据 */
suspend fun GridCondActivity.loadCurve(code: String): Pair<GridCurve?, String?> =
    try {
        ApiService.fetchGridCurve(this@loadCurve, code)
    } catch (e: Exception) {
        // Any exception becomes a null curve plus a user-facing retry message.
        Pair(null, "网络异常，请稍后再试")
    }
