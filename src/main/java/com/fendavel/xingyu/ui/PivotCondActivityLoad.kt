package com.fendavel.xingyu.ui

import com.fendavel.xingyu.network.ApiService

import org.json.JSONObject

/** 主请求加载；网络异常时返回带 _net_error 标记的对象。 */
internal fun PivotCondActivity.fetchPivotJson(): JSONObject = try {
    ApiService.fetchPivotParam(this, lastCode)
} catch (_: Exception) {
    // Callers check _net_error to tell a network failure from a server reply.
    JSONObject().put("_net_error", true)
}
