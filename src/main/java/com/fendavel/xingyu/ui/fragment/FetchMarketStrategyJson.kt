/*
 * Wraps the strategy call so any Exception yields an empty JSONObject, whose opt lookups then
 * return their defaults.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Context
import com.fendavel.xingyu.network.ApiService
import org.json.JSONObject

/** 拉取每日大盘策略 JSON，失败时返回空对象（见 [applyTodayStrategy]）。 */
internal suspend fun fetchMarketStrategyJson(context: Context): JSONObject =
    try {
        ApiService.fetchMarketStrategy(context)
    } catch (_: Exception) {
        JSONObject()
    }
