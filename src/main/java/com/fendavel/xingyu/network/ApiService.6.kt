package com.fendavel.xingyu.network

import android.content.Context
import android.util.Log
import com.fendavel.xingyu.model.DailyStrategy
import com.fendavel.xingyu.model.DayTradePerStock
import com.fendavel.xingyu.model.DsHitBucket
import com.fendavel.xingyu.model.DsPlan
import com.fendavel.xingyu.model.GridCurve
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

// This file is one part of the ApiService class. It holds the calls that fetch charts,
// strategies, rescue analysis, speech text and price alerts. Members used here but
// declared in other parts of the class:
//   private fun authHeader(context: Context): String
//   private fun getJson(context: Context, path: String): JSONObject
//   private fun postJson(context: Context, path: String, bodyJson: JSONObject): JSONObject
//   class PriceAlert
class ApiService {

    fun fetchChanlun(context: Context, code: String, days: Int = 120): JSONObject =
        getJson(context, "/api/chanlun-chart?code=" + URLEncoder.encode(code, "UTF-8") + "&days=" + days)

    fun rescueAnalysis(context: Context, code: String, costPrice: Double, shares: Int): JSONObject {
        return try {
            // 按代码首位补交易所后缀
            val stockCode = when {
                code.startsWith("6") -> "$code.SH"
                code.startsWith("0") || code.startsWith("3") -> "$code.SZ"
                code.startsWith("4") || code.startsWith("8") -> "$code.BJ"
                else -> code
            }
            val body = JSONObject().put("stock_code", stockCode).put("cost_price", costPrice)
                .put("shares", shares)
            postJson(context, "/api/rescue-analysis", body)
        } catch (e: Exception) {
            Log.w("StarYu", "解套接口异常: ${e.message}")
            // _net_error marks a local failure, so callers can tell it apart from a server reply.
            JSONObject().put("_net_error", true)
        }
    }

    /** 后台语音识别：上传 wav，拿 text。网络或解析异常时返回空串。 */
    fun asrText(context: Context, wav: ByteArray): String {
        return try {
            val body = wav.toRequestBody("audio/wav".toMediaType())
            val request = Request.Builder()
                .url("https://app-server.example/api/asr?fmt=wav")
                .header("Authorization", authHeader(context))
                .post(body)
                .build()
            ApiClient.get(context).newCall(request).execute().use { resp ->
                val text = resp.body?.string() ?: "{}"
                Log.i("StarYu", "asr http ${resp.code}")
                // The HTTP status is only logged; a body that is not JSON or has no text field
                // yields an empty string.
                runCatching { JSONObject(text).optString("text", "").trim() }.getOrDefault("")
            }
        } catch (e: IOException) { Log.w("StarYu", "asr 网络异常: ${e.message}"); "" }
    }

    fun fetchDayTradePerStock(
        context: Context, code: String
    ): Pair<DayTradePerStock?, String?> =
        fetchDayTradeCurve(context, "/api/day_trade_per_stock", code, isDemo = false)

    /** 演示曲线，结果标记为演示数据。 */
    fun fetchDayTradeDemo(
        context: Context, code: String
    ): Pair<DayTradePerStock?, String?> =
        fetchDayTradeCurve(context, "/api/day_trade_demo_curve", code, isDemo = true)

    private fun fetchDayTradeCurve(
        context: Context, path: String, code: String, isDemo: Boolean
    ): Pair<DayTradePerStock?, String?> {
        val json = getJson(context, "$path?code=${code.trim()}")
        // need_auth is checked before ok, so an expired login is reported as such rather than as a
        // data error.
        if (json.optBoolean("need_auth")) {
            ApiClient.notifyAuthExpired(context)
            return null to "请先登录"
        }
        // A missing ok counts as success; the message falls back from error to message to the
        // fixed text.
        if (!json.optBoolean("ok", true)) {
            return null to json.optString("error", json.optString("message", "未找到该股票数据"))
        }
        val c = json.optJSONObject("curve")
            ?: return null to "未找到该股票数据"
        val dates = c.optJSONArray("dates") ?: JSONArray()
        val dl = (0 until dates.length()).map { dates.optString(it) }
        val wz = c.optJSONArray("wz") ?: JSONArray()
        // optDouble yields NaN for a missing or non-numeric element, so the lists keep the array
        // length and may hold NaN.
        val wzL = (0 until wz.length()).map { wz.optDouble(it) }
        val pv = c.optJSONArray("pv") ?: JSONArray()
        val pvL = (0 until pv.length()).map { pv.optDouble(it) }
        return DayTradePerStock(
            code = c.optString("code"),
            code6 = c.optString("code6"),
            name = c.optString("name"),
            period = c.optString("period"),
            days = c.optInt("days", 0),
            dates = dl,
            wz = wzL,
            pv = pvL,
            wzFinal = c.optDouble("wz_final"),
            pvFinal = c.optDouble("pv_final"),
            wzPnl = c.optDouble("wz_pnl"),
            pvPnl = c.optDouble("pv_pnl"),
            wzTrades = c.optInt("wz_trades", 0),
            pvTrades = c.optInt("pv_trades", 0),
            disclaimer = c.optString("disclaimer", ""),
            demo = isDemo
        ) to null
    }


    /** 网格收益率曲线回测。
     *  GET /api/grid_curve?code= → dates + 收益率/权益曲线 + 摘要指标 + disclaimer。 */
    fun fetchGridCurve(
        context: Context, code: String
    ): Pair<GridCurve?, String?> {
        // Any exception, including a parse error, is turned into the same network message.
        return try {
            val json = getJson(context, "/api/grid_curve?code=${code.trim()}")
            if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                return null to "请先登录后再查看网格收益"
            }
            if (!json.optBoolean("ok", true)) {
                return null to json.optString("error", json.optString("message", "暂无该股票网格回测数据"))
            }
            fun parseList(key: String): List<Double> {
                val arr = json.optJSONArray(key) ?: JSONArray()
                return (0 until arr.length()).map { arr.optDouble(it) }
            }
            val dates = ArrayList<String>()
            val da = json.optJSONArray("dates") ?: JSONArray()
            for (i in 0 until da.length()) dates.add(da.optString(i))
            GridCurve(
                code = json.optString("code").ifBlank { code },
                name = json.optString("name"),
                totalReturnPct = json.optDouble("total_return_pct", 0.0),
                benchmarkReturnPct = json.optDouble("benchmark_return_pct", 0.0),
                excessReturnPct = json.optDouble("excess_return_pct", 0.0),
                annualReturnPct = json.optDouble("annual_return_pct", 0.0),
                maxDrawdownPct = json.optDouble("max_drawdown_pct", 0.0),
                winRate = json.optDouble("win_rate", 0.0),
                pairCount = json.optInt("pair_count", 0),
                gridProfit = json.optDouble("grid_profit", 0.0),
                suitabilityScore = json.optDouble("suitability_score", 0.0),
                gridCount = json.optInt("grid_count", 0),
                axisPrice = json.optDouble("axis_price", 0.0),
                dates = dates,
                runReturnPct = parseList("run_return_pct"),
                holdReturnPct = parseList("hold_return_pct"),
                runEquity = parseList("run_equity"),
                holdEquity = parseList("hold_equity"),
                disclaimer = json.optString("disclaimer", "")
            ) to null
        } catch (e: Exception) {
            Log.w("StarYu", "网格收益回测接口异常: ${e.message}")
            null to "网络异常，请稍后再试"
        }
    }

    /** 每日执行计划。返回 (策略, 错误信息) */
    fun fetchDailyStrategy(context: Context): Pair<DailyStrategy, String?> {
        val json = getJson(context, "/api/daily-strategy")
        // The mere presence of an error key marks the call as failed, whatever else the response
        // holds; the strategy returned is then empty, never null.
        if (json.has("error")) {
            return DailyStrategy("", "", emptyList(), null, null, "") to
                json.optString("error", "获取失败")
        }
        val plans = mutableListOf<DsPlan>()
        val arr = json.optJSONArray("two_way_plans")
        if (arr != null) for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            plans.add(DsPlan(
                p.optString("name", ""), p.optString("code", ""),
                p.optString("stage", ""), p.optString("stage_label", ""),
                p.optString("vol_text", ""), p.optString("current", ""),
                p.optString("ref_line", ""),
                p.optString("up_plan", ""), p.optString("down_plan", "")
            ))
        }
        val hr = json.optJSONObject("hit_rate")
        val ht = json.optJSONObject("hit_text")
        fun bucket(obj: JSONObject?, def: String): DsHitBucket? = obj?.let {
            DsHitBucket(
                it.optBoolean("available", false),
                it.optString("label", "").ifBlank { def },
                it.optInt(if (it.has("total_cnt")) "total_cnt" else "total", 0),
                it.optInt("hit", 0),
                it.optString("text", "")
            )
        }
        var week: DsHitBucket? = bucket(hr?.optJSONObject("week"), "近半月")
        var month: DsHitBucket? = bucket(hr?.optJSONObject("month"), "近一月")
        val tWeek = ht?.optString("week", "").orEmpty()
        val tMonth = ht?.optString("month", "").orEmpty()
        // Non-blank hit_text overrides the text inside the matching hit_rate bucket; a blank one
        // keeps the bucket's own text.
        if (week != null && tWeek.isNotBlank()) week = week.copy(text = tWeek)
        if (month != null && tMonth.isNotBlank()) month = month.copy(text = tMonth)
        // When hit_rate has no bucket but hit_text does, a placeholder bucket is built with
        // available = false and zero counts, so the text still shows under the default label.
        if (week == null && !ht?.optString("week", "").isNullOrBlank())
            week = DsHitBucket(false, "近半月", 0, 0, ht!!.optString("week", ""))
        if (month == null && !ht?.optString("month", "").isNullOrBlank())
            month = DsHitBucket(false, "近一月", 0, 0, ht!!.optString("month", ""))
        return DailyStrategy(
            json.optString("greeting", ""),
            json.optString("brief", ""),
            plans, week, month,
            json.optString("disclaimer", "")
        ) to null
    }

    fun fetchPriceAlerts(context: Context): Pair<List<PriceAlert>, String?> {
        return try {
            val json = getJson(context, "/api/price-alerts")
            if (json.optBoolean("need_auth")) { ApiClient.notifyAuthExpired(context); return emptyList<PriceAlert>() to "请先登录" }
            // A response without an alerts key is an error, but alerts present as a non-array
            // gives an empty list with no error.
            if (!json.has("alerts")) return emptyList<PriceAlert>() to (json.optString("error", "获取失败"))
            val arr = json.optJSONArray("alerts") ?: return emptyList<PriceAlert>() to null
            val list = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                PriceAlert(o.optInt("id"), o.optString("stock_code"), o.optString("stock_name"),
                    o.optDouble("target_price", 0.0), o.optString("direction", "below"),
                    o.optString("note", ""), o.optBoolean("active", true), o.optString("created_at", ""))
            }
            list to null
        } catch (e: Exception) { Log.w("StarYu", "fetchPriceAlerts 异常: ${e.message}"); emptyList<PriceAlert>() to "网络异常，请检查网络" }
    }

    fun createPriceAlert(context: Context, code: String, name: String, targetPrice: Double, direction: String, note: String): Pair<Boolean, String?> {
        return try {
            val body = JSONObject().apply {
                put("stock_code", code); put("stock_name", name); put("target_price", targetPrice)
                // A blank note is left out of the body entirely.
                put("direction", direction); if (note.isNotBlank()) put("note", note)
            }
            val json = postJson(context, "/api/price-alerts", body)
            if (json.optBoolean("need_auth")) { ApiClient.notifyAuthExpired(context); return false to "请先登录" }
            // Success needs ok to be explicitly true, unlike the fetch calls where a missing ok
            // counts as success.
            if (json.optBoolean("ok")) true to null else false to (json.optString("error", json.optString("message", "设置失败")))
        } catch (e: Exception) { false to "网络异常，请检查网络" }
    }

}
