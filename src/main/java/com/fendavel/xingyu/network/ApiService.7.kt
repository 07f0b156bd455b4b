package com.fendavel.xingyu.network

import android.content.Context
import android.util.Log
import com.fendavel.xingyu.model.FinPeriod
import com.fendavel.xingyu.model.FundPercentile
import com.fendavel.xingyu.model.FundQuote
import com.fendavel.xingyu.model.Fundamental
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

object ApiService {

    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /** 基本面数据：/api/stock/fundamental（行情、财报、PE 分位） */
    fun fetchFundamental(
        context: Context,
        code: String,
    ): Pair<Fundamental?, String?> {
        val json = getJson(context, "/api/stock/fundamental?code=$code")
        val quoteObj = json.optJSONObject("quote")
        val financeArr = json.optJSONArray("finance")

        // 既没有 quote 也没有 finance → 视为失败
        if (quoteObj == null && (financeArr == null || financeArr.length() == 0)) {
            val err =
                when {
                    // need_auth wins over any error text that is also present.
                    json.optBoolean("need_auth") -> "登录已过期，请重新登录"

                    json.has("error") -> json.optString("error", "基本面加载失败")

                    else -> "基本面加载失败"
                }
            return null to err
        }

        val quote =
            quoteObj?.let {
                FundQuote(
                    it.optDouble("price", 0.0),
                    it.optDouble("chg_pct", 0.0),
                    it.optDoubleOrNull2("pe_ttm"),
                    it.optDoubleOrNull2("pb"),
                    it.optDoubleOrNull2("total_mv_yi"),
                    it.optDoubleOrNull2("circ_mv_yi"),
                    it.optDoubleOrNull2("turnover"),
                    it.optDoubleOrNull2("volume_ratio"),
                    it.optString("quote_time", ""),
                )
            }

        val finance =
            mutableListOf<FinPeriod>().apply {
                if (financeArr != null) {
                    for (i in 0 until financeArr.length()) {
                        // Entries that are not objects are skipped, so the list can be shorter
                        // than the array.
                        val obj = financeArr.optJSONObject(i) ?: continue
                        add(
                            FinPeriod(
                                obj.optString("report_date", ""),
                                obj.optString("report_type", ""),
                                obj.optDoubleOrNull2("eps"),
                                obj.optDoubleOrNull2("bps"),
                                obj.optDoubleOrNull2("revenue"),
                                obj.optDoubleOrNull2("net_profit"),
                                obj.optDoubleOrNull2("revenue_yoy"),
                                obj.optDoubleOrNull2("net_profit_yoy"),
                                obj.optDoubleOrNull2("gross_margin"),
                                obj.optDoubleOrNull2("net_margin"),
                                obj.optDoubleOrNull2("roe"),
                                obj.optDoubleOrNull2("debt_ratio"),
                            ),
                        )
                    }
                }
            }

        val pctObj = json.optJSONObject("percentile")
        val percentile =
            pctObj?.let {
                FundPercentile(
                    it.optString("calc_date", ""),
                    it.optDoubleOrNull2("pe_percentile"),
                    it.optDoubleOrNull2("pe_current"),
                    it.optInt("lookback_days", 0),
                    it.optInt("sample_count", 0),
                )
            }

        val fundamental =
            Fundamental(
                json.optString("code", code),
                json.optString("name", ""),
                quote,
                finance,
                percentile,
                json.optBoolean("is_etf", false),
                json.optString("note", ""),
            )
        return fundamental to null
    }

    /** 拉取 XY 账号绑定状态 GET /api/xy/status */
    fun fetchXyStatus(context: Context): XyStatus {
        val json = getJson(context, "/api/xy/status")
        // An empty object is treated as a failed request and reported with the network message.
        if (json.length() == 0) {
            return XyStatus(
                ok = false,
                status = "error",
                error = "网络不太顺，稍后再试",
            )
        }
        return XyStatus(
            ok = json.optBoolean("ok", true),
            bound = json.optBoolean("bound"),
            masked = json.optString("masked"),
            status = json.optString("status"),
            lastMsg = json.optString("last_msg"),
            lastOkAt = json.optString("last_ok_at"),
            needBind = json.optBoolean("need_bind"),
            canUseDefault = json.optBoolean("can_use_default"),
            error = json.optString("error").ifBlank { null },
            quotaLeft = json.optJSONObject("quota")?.optInt("left", -2) ?: -2,
            quotaDaily = json.optJSONObject("quota")?.optInt("daily", 1) ?: 1,
            quotaUnlimited = json.optJSONObject("quota")?.optBoolean("unlimited", false) ?: false,
        )
    }

    /** 提交账号 POST /api/xy/bind。(ok, 文案) */
    fun bindXy(
        context: Context,
        xyUser: String,
        xyPwd: String,
    ): Pair<Boolean, String?> {
        val body =
            JSONObject()
                .put("xy_user", xyUser.trim())
                .put("xy_pwd", xyPwd)
        val req =
            Request
                .Builder()
                .url("https://server.example/api/xy/bind")
                .header("Authorization", authHeader(context))
                .post(body.toString().toRequestBody(JSON))
                .build()
        return try {
            ApiClient.getLong(context).newCall(req).execute().use { resp ->
                val txt = resp.body?.string() ?: "{}"
                val json =
                    try {
                        JSONObject(txt)
                    } catch (e: JSONException) {
                        JSONObject()
                    }
                // A missing body is read as "{}", and a body that is not JSON becomes an empty
                // object. Both land in the failure branch with the fallback text.
                if (json.optBoolean("ok")) {
                    true to json.optString("msg", "连接成功")
                } else {
                    // The message comes from error first, then msg, then the fixed text.
                    false to json.optString("error", json.optString("msg", "连接没成功"))
                }
            }
        } catch (e: IOException) {
            Log.w("StarYu", "星耀绑定网络异常")
            false to "网络不太顺，稍后再试"
        }
    }

    /** 解绑 POST /api/xy/unbind。(ok, 文案) */
    fun unbindXy(context: Context): Pair<Boolean, String?> {
        val req =
            Request
                .Builder()
                .url("https://server.example/api/xy/unbind")
                .header("Authorization", authHeader(context))
                .post(JSONObject().toString().toRequestBody(JSON))
                .build()
        return try {
            ApiClient.get(context).newCall(req).execute().use { resp ->
                val txt = resp.body?.string() ?: "{}"
                val json =
                    try {
                        JSONObject(txt)
                    } catch (e: JSONException) {
                        JSONObject()
                    }
                if (json.optBoolean("ok")) {
                    true to json.optString("msg", "已解除")
                } else {
                    // Unlike bind and verify, there is no msg fallback here: only error, then the
                    // fixed text.
                    false to json.optString("error", "解除没成功")
                }
            }
        } catch (e: IOException) {
            Log.w("StarYu", "星耀解绑网络异常")
            false to "网络不太顺，稍后再试"
        }
    }

    /** 校验账号 POST /api/xy/verify。(ok, 文案) */
    fun verifyXy(context: Context): Pair<Boolean, String?> {
        val req =
            Request
                .Builder()
                .url("https://server.example/api/xy/verify")
                .header("Authorization", authHeader(context))
                .post(JSONObject().toString().toRequestBody(JSON))
                .build()
        return try {
            ApiClient.getLong(context).newCall(req).execute().use { resp ->
                val txt = resp.body?.string() ?: "{}"
                val json =
                    try {
                        JSONObject(txt)
                    } catch (e: JSONException) {
                        JSONObject()
                    }
                if (json.optBoolean("ok")) {
                    true to json.optString("msg", "可用")
                } else {
                    false to json.optString("error", json.optString("msg", "校验没通过"))
                }
            }
        } catch (e: IOException) {
            Log.w("StarYu", "星耀校验网络异常")
            false to "网络不太顺，稍后再试"
        }
    }

    // ── 价格提醒 ──
    data class PriceAlert(
        val id: Int,
        val code: String,
        val name: String,
        val targetPrice: Double,
        val direction: String,
        val note: String,
        val active: Boolean,
        val createdAt: String,
    )

    /** 删除价格提醒 DELETE /api/price-alerts/<id>。成功与否 */
    fun deletePriceAlert(
        context: Context,
        id: Int,
    ): Pair<Boolean, String?> =
        try {
            val req =
                Request
                    .Builder()
                    .url("https://server.example/api/price-alerts/$id")
                    .header("Authorization", authHeader(context))
                    .delete()
                    .build()
            val resp = ApiClient.get(context).newCall(req).execute()
            val txt = resp.body?.string() ?: "{}"
            val j = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
            when {
                // need_auth is checked before ok, so an expired session always triggers the
                // notification and a failure result.
                j.optBoolean("need_auth") -> {
                    ApiClient.notifyAuthExpired(context)
                    false to "请先登录"
                }

                j.optBoolean("ok") -> {
                    true to null
                }

                else -> {
                    false to j.optString("error", j.optString("message", "删除失败"))
                }
            }
        } catch (e: Exception) {
            false to "网络异常，请检查网络"
        }

    // 键缺失或值为 null 时返回 null
    private fun JSONObject.optDoubleOrNull2(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key, 0.0) else null
}
