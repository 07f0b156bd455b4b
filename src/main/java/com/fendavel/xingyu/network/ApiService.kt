package com.fendavel.xingyu.network

import android.content.Context
import android.util.Log
import com.fendavel.xingyu.model.FinPoint
import com.fendavel.xingyu.model.LoginResult
import com.fendavel.xingyu.model.Signal
import com.fendavel.xingyu.model.WatchBoard
import com.fendavel.xingyu.model.WatchBoardItem
import com.fendavel.xingyu.model.WatchItem
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/**
 * API 服务：基于 OkHttp 发起带鉴权头的请求，并把 JSON 响应解析为模型对象。
 */
object ApiService {

    private const val KEY_CHAT_HISTORY = "chat_history"
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private fun authHeader(context: Context): String =
        "Bearer ${TokenStore.token(context) ?: ""}"

    private fun getJson(context: Context, path: String): JSONObject {
        return try {
            val req = Request.Builder()
                .url("https://app.example$path")
                .header("Authorization", authHeader(context))
                .get().build()
            // Only IOException is caught below. A failed request therefore looks the same as an
            // empty reply: callers get an empty object, not an exception.
            ApiClient.get(context).newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: "{}"
                if (!resp.isSuccessful) Log.w("StarYu", "HTTP ${resp.code} -> $text")
                // A body that is not valid JSON, such as an HTML error page, becomes an empty
                // object, so callers see only missing fields and fall back to their default error
                // text.
                val json = try { JSONObject(text) } catch (e: JSONException) { JSONObject() }
                // This is checked on every response, including non-2xx ones, so a "need_signed"
                // flag is always forwarded, whatever the status code.
                if (json.optBoolean("need_signed")) ApiClient.notifyNeedSigned(context)
                json
            }
        } catch (e: IOException) {
            Log.w("StarYu", "getJson 网络异常: $path"); JSONObject()
        }
    }

    /**
     * Unlike getJson, a non-2xx status is not logged here. Callers rely only on the parsed body.
     */
    private fun postJson(context: Context, path: String, body: JSONObject): JSONObject {
        return try {
            val rb = body.toString().toRequestBody(JSON)
            val req = Request.Builder()
                .url("https://app.example$path")
                .header("Authorization", authHeader(context))
                .post(rb).build()
            ApiClient.get(context).newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: "{}"
                val json = try { JSONObject(text) } catch (e: JSONException) { JSONObject() }
                if (json.optBoolean("need_signed")) ApiClient.notifyNeedSigned(context)
                json
            }
        } catch (e: IOException) {
            Log.w("StarYu", "postJson 网络异常: $path"); JSONObject()
        }
    }

    fun login(context: Context, phone: String, code: String): LoginResult {
        val body = JSONObject().put("phone", phone).put("code", code)
        val resp = postJson(context, "/api/login", body)
        return if (resp.optBoolean("success")) {
            val token = resp.optString("token")
            val user = resp.optJSONObject("user")
            // If "user" is present but has no "phone", optString yields "" rather than the
            // submitted phone. The fallback applies only when "user" is missing.
            LoginResult(token, user?.optString("phone") ?: phone)
        } else {
            // The error text prefers "error", then "message", then the fixed default.
            LoginResult("", phone, isNewUser = false,
                error = resp.optString("error", resp.optString("message", "登录失败")))
        }
    }

    /**
     * 注册（手机号 + 短信验证码 + 可选邀请码）。
     * POST /api/register，body {phone, code, referral_code?}。
     *
     * inviteCode：可空；非空白时去掉首尾空白后作为 referral_code 上送。
     */
    fun register(
        context: Context,
        phone: String,
        code: String,
        inviteCode: String? = null
    ): LoginResult {
        val body = JSONObject().put("phone", phone).put("code", code)
        // Blank or null invite codes are left out of the request instead of being sent as empty
        // strings.
        if (!inviteCode.isNullOrBlank()) {
            body.put("referral_code", inviteCode.trim())
        }
        val resp = postJson(context, "/api/register", body)
        return if (resp.optBoolean("success")) {
            val token = resp.optString("token")
            val user = resp.optJSONObject("user")
            LoginResult(token, user?.optString("phone") ?: phone)
        } else {
            LoginResult("", phone, isNewUser = false,
                error = resp.optString("error", resp.optString("message", "注册失败")))
        }
    }

    /**
     * 上报用户协议同意状态。
     * POST /api/agreement/accept，body {phone, agreed: true, version, ts}。
     * Best-effort：失败静默，不阻塞正常使用。
     */
    fun reportAgreement(context: Context, phone: String) {
        try {
            val body = JSONObject()
                .put("phone", phone)
                .put("agreed", true)
                .put("version", "1.22.46")
                .put("ts", System.currentTimeMillis())
            // postJson already absorbs IOException. This catch covers any other exception, so a
            // failed report never reaches the caller.
            postJson(context, "/api/agreement/accept", body)
        } catch (_: Exception) {
            // best-effort：静默失败，不阻塞用户
        }
    }

    fun fetchWatchlist(context: Context): Pair<List<WatchItem>, String?> {
        return try {
            // A network failure inside getJson comes back as an empty object, so it lands in the
            // "获取失败" branch. The "网络异常" catch below is reached only by other exceptions, such as a
            // non-object array element at getJSONObject.
            val resp = getJson(context, "/api/watchlist")
            if (resp.has("watchlist")) {
                val arr = resp.optJSONArray("watchlist") ?: return Pair(emptyList(), "获取失败")
                val list = mutableListOf<WatchItem>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    list.add(WatchItem(
                        o.optString("code"), o.optString("name"),
                        o.optDouble("cost_price", 0.0), o.optDouble("position_pct", 0.0),
                        o.optString("added_at")
                    ))
                }
                Pair(list, null)
            } else {
                // The trial-expired check runs before need_auth. A response carrying both flags
                // shows the trial message and does not trigger the auth-expired callback.
                if (resp.optBoolean("trial_expired"))
                    Pair(emptyList(), "试用已到期：${resp.optString("message","")}")
                else if (resp.optBoolean("need_auth")) { ApiClient.notifyAuthExpired(context); Pair(emptyList(), "请先登录") }
                else Pair(emptyList(), resp.optString("error", resp.optString("message","获取失败")))
            }
        } catch (e: Exception) {
            Log.w("StarYu", "fetchWatchlist 异常: ${e.message}")
            Pair(emptyList(), "网络异常，请检查网络")
        }
    }

    fun fetchSignals(context: Context, code: String, days: Int = 30): Pair<List<Signal>, String?> {
        return try {
            // page_size stays at 30 whatever days is, so a wide window still returns at most one
            // page.
            val resp = getJson(context, "/api/signals/list?page=1&page_size=30&code=" +
                URLEncoder.encode(code, "UTF-8") + "&days=$days")
            if (resp.has("signals")) {
                // getJSONArray throws if "signals" is not an array. The catch then reports it as a
                // network error.
                val arr = resp.getJSONArray("signals")
                val list = mutableListOf<Signal>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val type = o.optString("signal_type")
                    // The strategy name is derived only when the server sends none or an empty
                    // one. Unknown types fall back to the raw type, so an empty type leads to a
                    // null strategy.
                    val strategy = o.optString("strategy", "").ifEmpty {
                        when (type.uppercase()) {
                            "S0", "S8" -> "趋势"; "T0", "T1" -> "T0回T"; "G1", "G2", "GRID" -> "网格"
                            "CHAN" -> "缠论"; else -> type
                        }
                    }
                    list.add(Signal(
                        stockCode = o.optString("code").ifEmpty { code },
                        stockName = o.optString("name").ifEmpty { code },
                        signalType = type, signalDate = o.optString("signal_date"),
                        signalPrice = o.optDouble("signal_price", 0.0),
                        // outcome 为 JSON null 时保留为 null
                        outcome = if (o.isNull("outcome")) null else o.optString("outcome"),
                        gain = if (o.has("gain") && !o.isNull("gain")) o.optDouble("gain") else null,
                        days = if (o.has("days") && !o.isNull("days")) o.optInt("days") else null,
                        strategy = strategy.takeIf { it.isNotBlank() },
                        qualityGrade = o.optString("quality_grade", "").takeIf { it.isNotBlank() }
                    ))
                }
                Pair(list, null)
            } else Pair(emptyList(), resp.optString("error", resp.optString("message","获取失败")))
        } catch (e: Exception) {
            Log.w("StarYu", "fetchSignals 异常: ${e.message}")
            Pair(emptyList(), "网络异常，请检查网络")
        }
    }

    fun fetchRealtime(context: Context, code: String): JSONObject =
        getJson(context, "/api/realtime-signals?code=" + URLEncoder.encode(code, "UTF-8"))

    fun sendSmsCode(context: Context, phone: String): Pair<Boolean, String?> {
        val resp = postJson(context, "/api/sms/send", JSONObject().put("phone", phone))
        return if (resp.optBoolean("success")) Pair(true, null)
        else Pair(false, resp.optString("error", resp.optString("message", "发送失败，请稍后重试")))
    }

    fun fetchAsk(context: Context, code: String): JSONObject =
        getJson(context, "/api/ask/stock?code=" + URLEncoder.encode(code, "UTF-8"))

    /**
     * This uses the same endpoint as fetchRealtime, so both return the same payload shape.
     */
    fun fetchQuote(context: Context, code: String): JSONObject =
        getJson(context, "/api/realtime-signals?code=" + URLEncoder.encode(code, "UTF-8"))

    // /api/watchlist/board —— 自选股看板（逐只行情 + 汇总）；无 items 时返回错误信息。
    fun fetchWatchBoard(context: Context): Pair<WatchBoard?, String?> {
        val j = getJson(context, "/api/watchlist/board")
        val itemsArr = j.optJSONArray("items")
            ?: return Pair(null,
                when {
                    j.optBoolean("need_auth") -> "登录已过期，请重新登录"
                    j.has("error") -> j.optString("error", "看板加载失败")
                    else -> "看板加载失败"
                })
        val items = ArrayList<WatchBoardItem>(itemsArr.length())
        for (i in 0 until itemsArr.length()) {
            // Entries that are not objects are skipped, so items can be shorter than the array.
            val o = itemsArr.optJSONObject(i) ?: continue
            items.add(WatchBoardItem(
                code = o.optString("code", ""),
                name = o.optString("name", ""),
                price = o.optDouble("price", 0.0),
                changePct = o.optDouble("change_pct", 0.0),
                changeAmt = o.optDouble("change_amt", 0.0),
                volumeRatio = optDoubleOrNull(o, "volume_ratio"),
                chg5d = optDoubleOrNull(o, "chg5d"),
                chg20d = optDoubleOrNull(o, "chg20d"),
                high60 = optDoubleOrNull(o, "high60"),
                low60 = optDoubleOrNull(o, "low60"),
                distHigh = optDoubleOrNull(o, "dist_high"),
                distLow = optDoubleOrNull(o, "dist_low"),
                ma20 = optDoubleOrNull(o, "ma20"),
                ma60 = optDoubleOrNull(o, "ma60"),
                aboveMa20 = if (o.isNull("above_ma20")) null else o.optBoolean("above_ma20", false),
                costPrice = o.optDouble("cost_price", 0.0),
                pnlPct = optDoubleOrNull(o, "pnl_pct"),
                lastTradeDate = o.optString("last_trade_date", ""),
                peTTM = optDoubleOrNull(o, "pe_ttm"),
                pb = optDoubleOrNull(o, "pb"),
                roe = optDoubleOrNull(o, "roe"),
                chgYTD = optDoubleOrNull(o, "chg_ytd"),
                aiLabel = o.optString("ai_label", ""),
                aiText = o.optString("ai_text", ""),
                aiBull = optStrList(o, "ai_bull"),
                aiBear = optStrList(o, "ai_bear"),
                aiRisk = o.optString("ai_risk", "")
            ))
        }
        // A missing summary leaves every summary figure at 0.
        val s = j.optJSONObject("summary")
        return Pair(WatchBoard(
            items = items,
            count = j.optInt("count", items.size),
            up = s?.optInt("up", 0) ?: 0,
            down = s?.optInt("down", 0) ?: 0,
            flat = s?.optInt("flat", 0) ?: 0,
            avgChangePct = s?.optDouble("avg_change_pct", 0.0) ?: 0.0,
            aboveMa20 = s?.optInt("above_ma20", 0) ?: 0,
            hasCost = s?.optInt("has_cost", 0) ?: 0,
            marketTime = j.optString("market_time", ""),
            isTrading = j.optBoolean("is_trading", false),
            quoteMode = j.optString("quote_mode", ""),
            aiReady = j.optBoolean("ai_ready", false)
        ), null)
    }

    // /api/watchlist/fin_series —— 单只股票的财务数据序列。
    fun fetchFinSeries(context: Context, code: String): Pair<List<FinPoint>, String?> {
        val j = getJson(context, "/api/watchlist/fin_series?code=" +
            java.net.URLEncoder.encode(code, "UTF-8"))
        val arr = j.optJSONArray("series")
            ?: return Pair(emptyList(),
                when {
                    j.optBoolean("need_auth") -> "登录已过期，请重新登录"
                    j.has("error") -> j.optString("error", "财务数据加载失败")
                    else -> "财务数据加载失败"
                })
        val out = ArrayList<FinPoint>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object entries are dropped. Numeric fields stay null when absent, so they are
            // never read as zero.
            val o = arr.optJSONObject(i) ?: continue
            out.add(FinPoint(
                label = o.optString("label", ""),
                date = o.optString("date", ""),
                rev = optDoubleOrNull(o, "rev"),
                np = optDoubleOrNull(o, "np"),
                gm = optDoubleOrNull(o, "gm"),
                nm = optDoubleOrNull(o, "nm")
            ))
        }
        return Pair(out, null)
    }

}
