/*
 * Wraps the app's HTTP backend in one singleton: each public method makes a blocking OkHttp call
 * with a Bearer header, then maps the JSON reply into model objects or returns the raw JSONObject.
 * Most calls go through getJson or postJson, which turn network failures and unparsable bodies
 * into an empty JSONObject and pass need_signed replies to ApiClient. Callers therefore detect
 * failure by checking flags such as success, ok, need_auth or error, or by missing keys, rather
 * than by catching exceptions. Typed fetchers usually return a Pair whose second element is a
 * user-facing error message, null on success, and call ApiClient.notifyAuthExpired when the reply
 * carries need_auth. Every call runs synchronously through execute(), so callers invoke these
 * methods off the main thread; besides cached speech files, the only local state written here is
 * the chat history kept through TokenStore.chatPrefs.
 */
package com.fendavel.xingyu.network

import android.content.Context
import android.util.Log
import com.fendavel.xingyu.model.AiBlock
import com.fendavel.xingyu.model.AnnItem
import com.fendavel.xingyu.model.BillItem
import com.fendavel.xingyu.model.BillSignal
import com.fendavel.xingyu.model.ChatMessage
import com.fendavel.xingyu.model.DailyReviewListItem
import com.fendavel.xingyu.model.DailyReviewNote
import com.fendavel.xingyu.model.DailyStrategy
import com.fendavel.xingyu.model.DayTradeHistStock
import com.fendavel.xingyu.model.DayTradeHistoryCurve
import com.fendavel.xingyu.model.DayTradeOppResult
import com.fendavel.xingyu.model.DayTradeOpportunity
import com.fendavel.xingyu.model.DayTradePerStock
import com.fendavel.xingyu.model.DayTradeTracking
import com.fendavel.xingyu.model.DsHitBucket
import com.fendavel.xingyu.model.DsPlan
import com.fendavel.xingyu.model.FinDeep
import com.fendavel.xingyu.model.FinDeepItem
import com.fendavel.xingyu.model.FinPeriod
import com.fendavel.xingyu.model.FinPoint
import com.fendavel.xingyu.model.FinQuarter
import com.fendavel.xingyu.model.FinRatio
import com.fendavel.xingyu.model.FinYear
import com.fendavel.xingyu.model.FundPercentile
import com.fendavel.xingyu.model.FundQuote
import com.fendavel.xingyu.model.Fundamental
import com.fendavel.xingyu.model.GainBucket
import com.fendavel.xingyu.model.GridCurve
import com.fendavel.xingyu.model.GroupStat
import com.fendavel.xingyu.model.LoginResult
import com.fendavel.xingyu.model.MembershipInfo
import com.fendavel.xingyu.model.PortfolioDiag
import com.fendavel.xingyu.model.PortfolioHolding
import com.fendavel.xingyu.model.PortfolioQuotes
import com.fendavel.xingyu.model.RecentSignal
import com.fendavel.xingyu.model.ReviewOverall
import com.fendavel.xingyu.model.ReviewStats
import com.fendavel.xingyu.model.ReviewV2
import com.fendavel.xingyu.model.RvBenchmark
import com.fendavel.xingyu.model.RvGuide
import com.fendavel.xingyu.model.RvOverview
import com.fendavel.xingyu.model.RvRecoverItem
import com.fendavel.xingyu.model.RvT0Detail
import com.fendavel.xingyu.model.RvT0Effect
import com.fendavel.xingyu.model.RvT0Metric
import com.fendavel.xingyu.model.RvT0Stock
import com.fendavel.xingyu.model.RvValueAccount
import com.fendavel.xingyu.model.RvWatchPoint
import com.fendavel.xingyu.model.ScreenerRow
import com.fendavel.xingyu.model.SearchResult
import com.fendavel.xingyu.model.Signal
import com.fendavel.xingyu.model.T0Bucket
import com.fendavel.xingyu.model.T0Detail
import com.fendavel.xingyu.model.T0Record
import com.fendavel.xingyu.model.T0Summary
import com.fendavel.xingyu.model.T0WatchStock
import com.fendavel.xingyu.model.ValueBill
import com.fendavel.xingyu.model.WatchBoard
import com.fendavel.xingyu.model.WatchBoardItem
import com.fendavel.xingyu.model.WatchItem
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/**
 * API 服务：基于 OkHttp 发起带鉴权头的请求，并把 JSON 响应解析为模型对象。
 */
object ApiService {

    /**
     * Preference key under which saveChatHistory writes, and loadChatHistory reads, the whole
     * conversation as one JSON array string.
     */
    private const val KEY_CHAT_HISTORY = "chat_history"
    /**
     * Shared UTF-8 JSON media type for every request body posted here, including the streaming
     * chat, speech and account-binding calls that build their own requests.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * The token is read from TokenStore on every call, so a token stored after login applies to
     * the very next request. With no token, the header is the Bearer prefix with nothing after it.
     */
    private fun authHeader(context: Context): String =
        "Bearer ${TokenStore.token(context) ?: ""}"

    /**
     * Blocking GET whose contract is to return a JSONObject instead of throwing for network
     * trouble. An IOException, a missing body or a body that is not a JSON object all yield an
     * empty object, whose opt* reads fall back to defaults. Only IOException is caught here; other
     * exception types reach the caller, which is why several public methods add their own try.
     */
    private fun getJson(context: Context, path: String): JSONObject {
        return try {
            val req = Request.Builder()
                .url("https://app.example$path")
                .header("Authorization", authHeader(context))
                .get().build()
            // use closes the response once the block finishes, including when the parse below
            // falls back to an empty object.
            ApiClient.get(context).newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: "{}"
                // Non-2xx replies are logged but still parsed and returned, because error replies
                // carry the error, message and need_auth fields that callers inspect.
                if (!resp.isSuccessful) Log.w("StarYu", "HTTP ${resp.code} -> $text")
                // Parse failure is swallowed here, so callers never see a JSONException from a
                // malformed body.
                val json = try { JSONObject(text) } catch (e: JSONException) { JSONObject() }
                // Checked on every reply, whatever its status code, before the object is returned.
                // The caller still receives the full object and may act on it as well.
                if (json.optBoolean("need_signed")) ApiClient.notifyNeedSigned(context)
                json
            }
        } catch (e: IOException) {
            // Logs only the path, then returns an empty object, which callers read as failure
            // through their missing-key or false-flag checks.
            Log.w("StarYu", "getJson 网络异常: $path"); JSONObject()
        }
    }

    /**
     * POST counterpart of getJson, with the same host, header, empty-object fallbacks and
     * need_signed check, except that it does not log non-2xx statuses.
     */
    private fun postJson(context: Context, path: String, body: JSONObject): JSONObject {
        return try {
            // The body is serialized once here; callers build it with org.json, so numbers and
            // booleans keep their JSON types.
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

    /**
     * Sends the phone number plus the SMS code. On success it returns the token and phone from the
     * reply; otherwise it returns a LoginResult with an empty token and an error message. The
     * token is only returned here, not stored.
     */
    fun login(context: Context, phone: String, code: String): LoginResult {
        val body = JSONObject().put("phone", phone).put("code", code)
        val resp = postJson(context, "/api/login", body)
        return if (resp.optBoolean("success")) {
            val token = resp.optString("token")
            val user = resp.optJSONObject("user")
            // The fallback to the typed phone applies only when the user object is absent; a user
            // object without a phone key gives an empty string from optString.
            LoginResult(token, user?.optString("phone") ?: phone)
        } else {
            // Error text is taken from the error field, then the message field, then the fixed
            // login-failure text. A network failure arrives here as an empty object and so gets
            // the fixed text.
            LoginResult("", phone, success = false,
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
        // The body always carries phone and code; referral_code is added only when the invite code
        // has non-blank content.
        val body = JSONObject().put("phone", phone).put("code", code)
        if (!inviteCode.isNullOrBlank()) {
            // Example: an invite code of ' AB12 ' is sent as AB12, while null, empty or
            // whitespace-only input leaves the key out entirely.
            body.put("referral_code", inviteCode.trim())
        }
        // Reply handling mirrors login: success yields the token and phone, and anything else
        // yields an empty-token result with the first available error text.
        val resp = postJson(context, "/api/register", body)
        return if (resp.optBoolean("success")) {
            val token = resp.optString("token")
            val user = resp.optJSONObject("user")
            LoginResult(token, user?.optString("phone") ?: phone)
        } else {
            LoginResult("", phone, success = false,
                error = resp.optString("error", resp.optString("message", "注册失败")))
        }
    }

    /**
     * 上报用户协议同意状态。
     * POST /api/agreement/accept，body {phone, agreed: true, version, ts}。
     * Best-effort：失败静默，不阻塞正常使用。
     */
    fun reportAgreement(context: Context, phone: String) {
        // The result of the post is ignored. postJson already absorbs network failures and this
        // catch absorbs anything else, so the caller never learns whether the server recorded the
        // acceptance.
        try {
            // ts is the device clock in epoch milliseconds at the moment of reporting; agreed is
            // always sent as true.
            val body = JSONObject()
                .put("phone", phone)
                .put("agreed", true)
                .put("version", "1.22.46")
                .put("ts", System.currentTimeMillis())
            postJson(context, "/api/agreement/accept", body)
        } catch (_: Exception) {
            // best-effort：静默失败，不阻塞用户
        }
    }

    /**
     * Success is judged by the presence of the watchlist key, not by a flag. If the key is present
     * but not an array, the result is an empty list with the generic failure text. If the key is
     * missing, trial_expired is checked first, then need_auth (which also calls
     * ApiClient.notifyAuthExpired), then the server's error or message text.
     */
    fun fetchWatchlist(context: Context): Pair<List<WatchItem>, String?> {
        return try {
            val resp = getJson(context, "/api/watchlist")
            if (resp.has("watchlist")) {
                val arr = resp.optJSONArray("watchlist") ?: return Pair(emptyList(), "获取失败")
                val list = mutableListOf<WatchItem>()
                for (i in 0 until arr.length()) {
                    // getJSONObject throws for a non-object entry; the outer catch then discards
                    // the entries already parsed and returns the network-error message instead.
                    val o = arr.getJSONObject(i)
                    list.add(WatchItem(
                        o.optString("code"), o.optString("name"),
                        o.optDouble("cost_price", 0.0), o.optDouble("position_pct", 0.0),
                        o.optString("added_at")
                    ))
                }
                // Success pairs the list with a null error, even when the list is empty.
                Pair(list, null)
            } else {
                // Trial expiry wins over need_auth when both are set. The server message is
                // appended after a fixed prefix, so an empty message leaves only the prefix.
                if (resp.optBoolean("trial_expired"))
                    Pair(emptyList(), "试用已到期：${resp.optString("message","")}")
                else if (resp.optBoolean("need_auth")) { ApiClient.notifyAuthExpired(context); Pair(emptyList(), "请先登录") }
                else Pair(emptyList(), resp.optString("error", resp.optString("message","获取失败")))
            }
        } catch (e: Exception) {
            // Reached for JSON type errors as well as other runtime failures; the user-facing text
            // is the same network message in every case.
            Log.w("StarYu", "fetchWatchlist 异常: ${e.message}")
            Pair(emptyList(), "网络异常，请检查网络")
        }
    }

    /**
     * Requests the first page of up to 30 signals for one code within the last days days. The code
     * is URL-encoded; days is inserted as a plain integer.
     */
    fun fetchSignals(context: Context, code: String, days: Int = 30): Pair<List<Signal>, String?> {
        return try {
            val resp = getJson(context, "/api/signals/list?page=1&page_size=30&code=" +
                URLEncoder.encode(code, "UTF-8") + "&days=$days")
            // As with the watchlist, the presence of the signals key is the success test.
            // getJSONArray throws if the value is not an array, and the catch below turns that
            // into the network message.
            if (resp.has("signals")) {
                val arr = resp.getJSONArray("signals")
                val list = mutableListOf<Signal>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // signal_type is kept as returned for the model, but it is matched
                    // case-insensitively below when deriving a strategy.
                    val type = o.optString("signal_type")
                    // When the server sends no strategy, one is derived from the type. For
                    // example, signal_type g2 uppercases to G2 and maps to the grid group, while
                    // an unknown type such as X9 becomes its own strategy name. An empty type
                    // leaves an empty string, which takeIf later turns into null.
                    val strategy = o.optString("strategy", "").ifEmpty {
                        when (type.uppercase()) {
                            "S0", "S8" -> "趋势"; "T0", "T1" -> "T0回T"; "G1", "G2", "GRID" -> "网格"
                            "CHAN" -> "缠论"; else -> type
                        }
                    }
                    // code and name fall back to the requested code when blank. outcome uses
                    // isNull, which is true both for a missing key and for JSON null, so either
                    // case gives null. gain and days stay null unless present and non-null, and a
                    // blank quality_grade also becomes null.
                    list.add(Signal(
                        code = o.optString("code").ifEmpty { code },
                        name = o.optString("name").ifEmpty { code },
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

    /**
     * Returns the raw reply unparsed. It requests the same path as fetchQuote, so the two differ
     * only in name.
     */
    fun fetchRealtime(context: Context, code: String): JSONObject =
        getJson(context, "/api/realtime-signals?code=" + URLEncoder.encode(code, "UTF-8"))

    /**
     * Returns true only when the reply has success set. Otherwise it returns the first of error,
     * message or the fixed retry text; this also covers network failure, since postJson then
     * returns an empty object.
     */
    fun sendSmsCode(context: Context, phone: String): Pair<Boolean, String?> {
        val resp = postJson(context, "/api/sms/send", JSONObject().put("phone", phone))
        return if (resp.optBoolean("success")) Pair(true, null)
        else Pair(false, resp.optString("error", resp.optString("message", "发送失败，请稍后重试")))
    }

    /**
     * Raw JSON for the ask endpoint; interpretation is left to the caller, and a network failure
     * shows up as an empty object.
     */
    fun fetchAsk(context: Context, code: String): JSONObject =
        getJson(context, "/api/ask/stock?code=" + URLEncoder.encode(code, "UTF-8"))

    fun fetchQuote(context: Context, code: String): JSONObject =
        getJson(context, "/api/realtime-signals?code=" + URLEncoder.encode(code, "UTF-8"))

    // /api/watchlist/board —— 自选股看板（逐只行情 + 汇总）；无 items 时返回错误信息。
    fun fetchWatchBoard(context: Context): Pair<WatchBoard?, String?> {
        // No try is needed here: getJson absorbs network and parse failures, and everything below
        // uses opt* reads that do not throw on missing keys. A missing items array is the failure
        // signal, and need_auth is checked before error when choosing the message.
        val j = getJson(context, "/api/watchlist/board")
        val itemsArr = j.optJSONArray("items")
            ?: return Pair(null,
                when {
                    j.optBoolean("need_auth") -> "登录已过期，请重新登录"
                    j.has("error") -> j.optString("error", "看板加载失败")
                    else -> "看板加载失败"
                })
        // Sized to the array length; entries that are not objects are skipped, so the list can end
        // up shorter.
        val items = ArrayList<WatchBoardItem>(itemsArr.length())
        for (i in 0 until itemsArr.length()) {
            val o = itemsArr.optJSONObject(i) ?: continue
            // Fields read through optDoubleOrNull are null when missing or JSON null, so the UI
            // can tell no data from zero; a present but non-numeric value still falls to 0.0.
            // price, the change fields and cost default to 0.0. aboveMa20 has three values: null
            // when missing or JSON null, otherwise the boolean. The ai_bull and ai_bear lists drop
            // blank entries via optStrList.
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
                peTtm = optDoubleOrNull(o, "pe_ttm"),
                pb = optDoubleOrNull(o, "pb"),
                roe = optDoubleOrNull(o, "roe"),
                chgYtd = optDoubleOrNull(o, "chg_ytd"),
                aiLabel = o.optString("ai_label", ""),
                aiText = o.optString("ai_text", ""),
                aiBull = optStrList(o, "ai_bull"),
                aiBear = optStrList(o, "ai_bear"),
                aiRisk = o.optString("ai_risk", "")
            ))
        }
        // The summary block is optional. Without it, every counter and the average change default
        // to zero. count falls back to the number of items actually parsed when the top-level
        // count is missing.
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
        // Financial series for one code, shaped like the board call: a missing series array is the
        // failure signal, and the message is chosen from need_auth, then error, then the fixed
        // text.
        val j = getJson(context, "/api/watchlist/fin_series?code=" +
            URLEncoder.encode(code, "UTF-8"))
        val arr = j.optJSONArray("series")
            ?: return Pair(emptyList(),
                when {
                    j.optBoolean("need_auth") -> "登录已过期，请重新登录"
                    j.has("error") -> j.optString("error", "财务数据加载失败")
                    else -> "财务数据加载失败"
                })
        // Non-object entries are skipped. Each point keeps rev, np, gm and nm nullable, so gaps in
        // the series stay visible.
        val out = ArrayList<FinPoint>(arr.length())
        for (i in 0 until arr.length()) {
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

    // Wraps the app's backend API calls: financial detail, AI blocks, announcements, K-line data,
    // T0 history, push-token reporting and review statistics, with their JSON parsing helpers.

    /**
     * 拉取个股深度财务数据：营收/净利明细、毛利率/净利率/研发占比（含同比·环比）、
     * 每股收益、历年与季度数据。
     */
    fun fetchFinDeep(context: Context, code: String): Pair<FinDeep?, String?> {
        // Success needs both ok set to true and a data object. If either is missing, the else
        // branch picks an auth message, the server's message or the fixed text.
        val json = getJson(context, "/api/watchlist/fin_deep?code=${URLEncoder.encode(code, "UTF-8")}")
        val data = json.optJSONObject("data")
        return if (json.optBoolean("ok") && data != null) {
            val items = mutableListOf<FinDeepItem>()
            // Each of items, history and quarterly is optional: a missing array leaves an empty
            // list, and non-object entries are skipped.
            data.optJSONArray("items")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    items.add(
                        FinDeepItem(
                            key = o.optString("key", ""),
                            name = o.optString("name", ""),
                            cur = optDoubleOrNull(o, "cur"),
                            yoy = optDoubleOrNull(o, "yoy"),
                            chg = optDoubleOrNull(o, "chg"),
                        )
                    )
                }
            }
            // Yearly totals, with revenue and net profit both nullable.
            val history = mutableListOf<FinYear>()
            data.optJSONArray("history")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    history.add(
                        FinYear(
                            year = o.optString("year", ""),
                            rev = optDoubleOrNull(o, "rev"),
                            np = optDoubleOrNull(o, "np"),
                        )
                    )
                }
            }
            // Quarterly rows carry margin and expense fields, each nullable through
            // optDoubleOrNull.
            val quarterly = mutableListOf<FinQuarter>()
            data.optJSONArray("quarterly")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    quarterly.add(
                        FinQuarter(
                            label = o.optString("label", ""),
                            date = o.optString("date", ""),
                            rev = optDoubleOrNull(o, "rev"),
                            np = optDoubleOrNull(o, "np"),
                            gm = optDoubleOrNull(o, "gm"),
                            nm = optDoubleOrNull(o, "nm"),
                            cost = optDoubleOrNull(o, "cost"),
                            sell = optDoubleOrNull(o, "sell"),
                            manage = optDoubleOrNull(o, "manage"),
                            rd = optDoubleOrNull(o, "rd"),
                            fin = optDoubleOrNull(o, "fin"),
                            op = optDoubleOrNull(o, "op"),
                        )
                    )
                }
            }
            // The three ratio blocks go through parseFinRatio, so a missing block becomes a
            // default FinRatio rather than null; eps stays nullable.
            FinDeep(
                name = data.optString("name", ""),
                period = data.optString("period", ""),
                periodYoy = data.optString("period_yoy", ""),
                items = items,
                gm = parseFinRatio(data, "gm"),
                nm = parseFinRatio(data, "nm"),
                rdRatio = parseFinRatio(data, "rd_ratio"),
                eps = optDoubleOrNull(data, "eps"),
                history = history,
                quarterly = quarterly,
                src = data.optString("src", ""),
            ) to null
        } else {
            null to when {
                json.optBoolean("need_auth") -> "登录已过期，请重新登录"
                json.has("error") -> json.optString("error", "财报加载失败")
                else -> "财报加载失败"
            }
        }
    }

    /**
     * Reads a sub-object under key holding cur, yoy and chg, each nullable. A missing sub-object
     * returns FinRatio() with whatever defaults that class declares.
     */
    private fun parseFinRatio(data: JSONObject, key: String): FinRatio {
        val o = data.optJSONObject(key) ?: return FinRatio()
        return FinRatio(
            cur = optDoubleOrNull(o, "cur"),
            yoy = optDoubleOrNull(o, "yoy"),
            chg = optDoubleOrNull(o, "chg"),
        )
    }

    /**
     * 拉取"AI 财务结论"分段。force=true 时附加 force=1 参数请求强制刷新。
     */
    fun fetchFinAi(context: Context, code: String, force: Boolean = false): Pair<List<AiBlock>, String?> {
        // Example: code 600000 with force true requests /api/watchlist/fin_ai?code=600000&force=1;
        // with force false the suffix is an empty string.
        val json = getJson(
            context,
            "/api/watchlist/fin_ai?code=${URLEncoder.encode(code, "UTF-8")}" + if (force) "&force=1" else ""
        )
        // 以 blocks 数组是否存在作为成功信号，而非依赖 json.optBoolean("ok")。
        // 仅 blocks 缺失才走错误分支。
        val arr = json.optJSONArray("blocks") ?: return emptyList<AiBlock>() to when {
            json.optBoolean("need_auth") -> "登录已过期，请重新登录"
            json.has("error") -> json.optString("error", "结论生成失败")
            else -> "结论生成失败"
        }
        // Blocks are kept in server order. tag and body are trimmed, and a block missing either
        // after trimming is dropped, so an array with no valid blocks yields an empty list with a
        // null error.
        val blocks = mutableListOf<AiBlock>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val tag = o.optString("tag", "").trim()
            val body = o.optString("body", "").trim()
            if (tag.isEmpty() || body.isEmpty()) continue
            // tone defaults to info when absent; it is neither trimmed nor validated.
            blocks.add(AiBlock(tag = tag, tone = o.optString("tone", "info"), body = body))
        }
        return blocks to null
    }

    /**
     * 拉取公告列表，只取展示字段。days 为回溯天数。
     */
    fun fetchAnns(context: Context, code: String, days: Int = 120): Pair<List<AnnItem>, String?> {
        // The lookback goes out as days, 120 by default, and the code is URL-encoded.
        val json = getJson(
            context,
            "/api/watchlist/anns?code=${URLEncoder.encode(code, "UTF-8")}&days=$days"
        )
        // 同 fetchFinAi：成功用 anns 数组是否存在判断，不依赖 json.optBoolean("ok")。
        val arr = json.optJSONArray("anns") ?: return emptyList<AnnItem>() to when {
            json.optBoolean("need_auth") -> "登录已过期，请重新登录"
            json.has("error") -> json.optString("error", "公告加载失败")
            else -> "公告加载失败"
        }
        val anns = mutableListOf<AnnItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Announcements without a title are skipped. level defaults to 1, and date and cat
            // default to empty strings.
            val title = o.optString("title", "").trim()
            if (title.isEmpty()) continue
            anns.add(
                AnnItem(
                    date = o.optString("date", ""),
                    title = title,
                    cat = o.optString("cat", ""),
                    level = o.optInt("level", 1),
                )
            )
        }
        return anns to null
    }

    // 解析字符串数组字段：缺失/非数组返回空列表，去空白后为空的元素跳过。
    private fun optStrList(obj: JSONObject, key: String): List<String> {
        // Entries are read with optString and trimmed; for example [" a ", "", "b"] gives [a, b].
        val arr = obj.optJSONArray(key) ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optString(i, "").trim()
            if (v.isNotEmpty()) out.add(v)
        }
        return out
    }

    // 字段缺失或为 null 时返回 null，以区分"无数据"与 0.0。
    private fun optDoubleOrNull(obj: JSONObject, key: String): Double? =
        if (obj.has(key) && !obj.isNull(key)) obj.optDouble(key, 0.0) else null

    // ==================== K线 ====================
    fun fetchKline(context: Context, code: String, days: Int = 120): JSONObject {
        // Returns the raw K-line reply for the last days days; parsing is left to the caller.
        return getJson(context, "/api/kline?code=${URLEncoder.encode(code, "UTF-8")}&days=$days")
    }

    /**
     * The _net_error marker is set only when getJson throws. Network IOExceptions are already
     * turned into an empty object inside getJson, so on failure callers see either an empty object
     * or this marker.
     */
    fun fetchT0History(context: Context, code: String): JSONObject {
        return try {
            getJson(context, "/api/t0_curve/${URLEncoder.encode(code, "UTF-8")}")
        } catch (e: Exception) {
            Log.w("StarYu", "T0历史接口异常: ${e.message}")
            JSONObject().put("_net_error", true)
        }
    }

    // ==================== 推送Token ====================

    /**
     * 上报推送 Token 到服务端（传入 Token 值，与 user_id 一同提交）
     */
    fun reportPushToken(context: Context, userId: String, pushToken: String, platform: String): Boolean {
        // The body carries user_id, push_token and platform as given. The result is the server's
        // success flag, false when absent.
        val body = JSONObject()
            .put("user_id", userId)
            .put("push_token", pushToken)
            .put("platform", platform)
        // The catch covers non-network exceptions; network failures already come back from
        // postJson as an empty object and so give false.
        return try {
            val response = postJson(context, "/api/push-token", body)
            response.optBoolean("success", false)
        } catch (e: Exception) {
            Log.w("StarYu", "上报推送Token失败: ${e.message}")
            false
        }
    }

    // ==================== 信号表现统计 ====================

    /**
     * 读取 /api/review/stats 的信号复盘统计；失败时返回占位统计与错误信息。
     */
    fun fetchReviewStats(context: Context): Pair<ReviewStats, String?> {
        // On failure (success not true, including an empty network-failure object), returns a
        // placeholder with zero counts, dash strings and empty lists. The placeholder is paired
        // with the first of error, message or the fixed text.
        val json = getJson(context, "/api/review/stats")
        if (!json.optBoolean("success")) {
            return ReviewStats("", ReviewOverall(0, 0, 0, "—", "—", "—", "—", 0, 0, ""),
                emptyList(), emptyList(), emptyList(), emptyList()) to
                json.optString("error", json.optString("message", "获取失败"))
        }

        // overall is optional: when it is missing, every count is 0, the rates are the dash string
        // and note is empty.
        val o = json.optJSONObject("overall")
        val overall = ReviewOverall(
            total = o?.optInt("total", 0) ?: 0,
            tracked = o?.optInt("tracked_with_close", 0) ?: 0,
            directionWins = o?.optInt("direction_wins", 0) ?: 0,
            directionWinRate = o?.optString("direction_win_rate", "—") ?: "—",
            profitRate = o?.optString("profit_rate", "—") ?: "—",
            avgMaxGain = o?.optString("avg_max_gain", "—") ?: "—",
            avgMaxLoss = o?.optString("avg_max_loss", "—") ?: "—",
            hitTarget = o?.optInt("hit_target", 0) ?: 0,
            hitStop = o?.optInt("hit_stop", 0) ?: 0,
            note = o?.optString("note", "") ?: "",
        )

        // by_quality and by_strategy both go through parseGroups, which returns an empty list for
        // a missing array.
        val generatedAt = json.optString("generated_at", "")
        val byQuality = parseGroups(json, "by_quality")
        val byStrategy = parseGroups(json, "by_strategy")
        val gainDistArr = json.optJSONArray("gain_dist")
        // gain_dist 缺失时不解析 recent，分档与最近信号均返回空列表。
        if (gainDistArr == null) {
            return ReviewStats(generatedAt, overall, byQuality, byStrategy, emptyList(), emptyList()) to null
        }
        // 涨幅分档：解析 label + count
        val gainBuckets = mutableListOf<GainBucket>()
        // Buckets keep server order; label defaults to empty and count to 0.
        for (i in 0 until gainDistArr.length()) {
            val item = gainDistArr.getJSONObject(i)
            gainBuckets.add(
                GainBucket(
                    label = item.optString("label", ""),
                    count = item.optInt("count", 0),
                )
            )
        }
        // 最近信号：全量解析
        val recentArr = json.optJSONArray("recent") ?: JSONArray()
        // Recent signals are kept in server order, with no limit applied here.
        val recent = mutableListOf<RecentSignal>()
        for (i in 0 until recentArr.length()) {
            // close, gain_pct and outcome become null when missing or JSON null, since isNull is
            // true in both cases; signal_price defaults to 0.0.
            val item = recentArr.getJSONObject(i)
            recent.add(
                RecentSignal(
                    code = item.optString("code"),
                    name = item.optString("name"),
                    type = item.optString("signal_type"),
                    date = item.optString("date"),
                    signalPrice = item.optDouble("signal_price", 0.0),
                    close = if (item.isNull("close")) null else item.optDouble("close"),
                    gain = if (item.isNull("gain_pct")) null else item.optDouble("gain_pct"),
                    outcome = if (item.isNull("outcome")) null else item.optString("outcome"),
                )
            )
        }
        return ReviewStats(generatedAt, overall, byQuality, byStrategy, gainBuckets, recent) to null
    }

    /**
     * Reads an array of group rows under key. win_rate and avg_gain are kept as the server's
     * strings and default to a dash; count defaults to 0.
     */
    private fun parseGroups(json: JSONObject, key: String): List<GroupStat> {
        val arr = json.optJSONArray(key) ?: return emptyList()
        val out = mutableListOf<GroupStat>()
        for (i in 0 until arr.length()) {
            val row = arr.getJSONObject(i)
            out.add(
                GroupStat(
                    name = row.optString("name", ""),
                    count = row.optInt("count", 0),
                    winRate = row.optString("win_rate", "—"),
                    avgGain = row.optString("avg_gain", "—"),
                )
            )
        }
        return out
    }

    /**
     * ok defaults to false here, so an empty network-failure object returns null with the server's
     * error text or the fixed fallback. The parsing below is wrapped, so any exception becomes a
     * null record with a fixed message instead of propagating.
     */
    fun fetchT0Record(context: Context): Pair<T0Record?, String?> {
        val json = getJson(context, "/api/t0-record")
        if (!json.optBoolean("ok", false)) {
            return null to json.optString("error", "暂时取不到")
        }
        return try {
            // A missing summary is replaced by an empty object so the T0Summary defaults apply,
            // including grid 0.5 and fee 0.010 rather than zero.
            val summary = json.optJSONObject("summary") ?: JSONObject()
            val details = mutableListOf<T0Detail>()
            // Detail rows that are not objects are skipped; every numeric field defaults to 0.0
            // and done to false.
            val detailArr = json.optJSONArray("detail")
            if (detailArr != null) {
                for (i in 0 until detailArr.length()) {
                    val d = detailArr.optJSONObject(i) ?: continue
                    details.add(T0Detail(
                        date = d.optString("date", ""),
                        time = d.optString("time", ""),
                        code = d.optString("code", ""),
                        name = d.optString("name", ""),
                        side = d.optString("side", ""),
                        p0 = d.optDouble("p0", 0.0),
                        tgt = d.optDouble("tgt", 0.0),
                        hi = d.optDouble("hi", 0.0),
                        lw = d.optDouble("lw", 0.0),
                        space = d.optDouble("space", 0.0),
                        ret = d.optDouble("ret", 0.0),
                        done = d.optBoolean("done", false)
                    ))
                }
            }
            // The buckets by side, by stock and by month share one parser. The disclaimer falls
            // back to a fixed text when the server omits it.
            val record = T0Record(
                watchSince = json.optString("watch_since", ""),
                watchStocks = parseT0Watch(json.optJSONArray("watch_stocks")),
                summary = T0Summary(
                    start = summary.optString("start", ""),
                    firstSignal = summary.optString("first_signal", ""),
                    lastSignal = summary.optString("last_signal", ""),
                    total = summary.optInt("total", 0),
                    done = summary.optInt("done", 0),
                    rate = summary.optDouble("rate", 0.0),
                    cum = summary.optDouble("cum", 0.0),
                    netPer = summary.optDouble("net_per", 0.0),
                    grid = summary.optDouble("grid", 0.5),
                    fee = summary.optDouble("fee", 0.010),
                    avgSpace = summary.optDouble("avg_space", 0.0)
                ),
                bySide = parseT0Buckets(json.optJSONArray("by_side")),
                byStock = parseT0Buckets(json.optJSONArray("by_stock")),
                byMonth = parseT0Buckets(json.optJSONArray("by_month")),
                detail = details,
                disclaimer = json.optString("disclaimer", "历史信号复盘，不构成投资建议")
            )
            record to null
        } catch (e: Exception) {
            Log.w("StarYu", "fetchT0Record 解析异常: ${e.message}")
            null to "数据没读出来"
        }
    }

    /**
     * A null array gives an empty list, and non-object entries are skipped. All counts and rates
     * default to 0.
     */
    private fun parseT0Buckets(arr: JSONArray?): List<T0Bucket> {
        val list = mutableListOf<T0Bucket>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(T0Bucket(
                    name = o.optString("name", ""),
                    n = o.optInt("n", 0),
                    done = o.optInt("done", 0),
                    rate = o.optDouble("rate", 0.0),
                    cum = o.optDouble("cum", 0.0),
                    sp = o.optDouble("sp", 0.0)
                ))
            }
        }
        return list
    }

    /**
     * Same pattern for watched stocks: a null array gives an empty list, and each field defaults
     * to an empty string.
     */
    private fun parseT0Watch(arr: JSONArray?): List<T0WatchStock> {
        val list = mutableListOf<T0WatchStock>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(T0WatchStock(
                    code = o.optString("code", ""),
                    name = o.optString("name", ""),
                    added = o.optString("added", "")
                ))
            }
        }
        return list
    }

    // ---------- 每日复盘笔记 /api/daily-review-note ----------
    fun fetchDailyReviewNote(context: Context): Pair<DailyReviewNote?, String?> {
        // There are three outcomes. A failure gives null with a message; success without has_note
        // gives null with a null error; otherwise the result is a note with a null error. Callers
        // check both halves to tell no note apart from failure.
        val json = getJson(context, "/api/daily-review-note")
        if (!json.optBoolean("success", false)) {
            return null to json.optString("error", json.optString("message", "获取失败"))
        }
        // 未保存笔记：不算失败，返回空结果
        if (!json.optBoolean("has_note", false)) return null to null
        // hasNote is fixed to true because this branch runs only after has_note was checked; the
        // disclaimer has a fixed fallback.
        val note = DailyReviewNote(
            hasNote = true,
            date = json.optString("date", ""),
            title = json.optString("title", ""),
            body = json.optString("body", ""),
            source = json.optString("source", ""),
            updatedAt = json.optString("updated_at", ""),
            disclaimer = json.optString("disclaimer", "仅供参考，不构成投资建议")
        )
        return note to null
    }

    // ---------- 每日复盘历史列表 /api/daily-review-list ----------
    // days：拉最近多少天，默认 30 天
    fun fetchDailyReviewList(
        context: Context,
        days: Int = 30
    ): Pair<List<DailyReviewListItem>, String?> {
        // days is inserted as a plain integer; the default window is 30.
        val json = getJson(context, "/api/daily-review-list?days=$days")
        if (!json.optBoolean("success", false)) {
            return emptyList<DailyReviewListItem>() to
                json.optString("error", json.optString("message", "获取失败"))
        }
        // Success without an items array is not an error: it returns an empty list with a null
        // error.
        val arr = json.optJSONArray("items") ?: return emptyList<DailyReviewListItem>() to null
        val list = ArrayList<DailyReviewListItem>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped; time_basis defaults to none.
            val o = arr.optJSONObject(i) ?: continue
            list.add(DailyReviewListItem(
                date = o.optString("date", ""),
                title = o.optString("title", ""),
                body = o.optString("body", ""),
                source = o.optString("source", ""),
                time = o.optString("time", ""),
                timeBasis = o.optString("time_basis", "none")
            ))
        }
        return list to null
    }

    /**
     * Converts the stored value to text and parses it, so both numbers and numeric strings work:
     * 12.5 or "12.5" both give 12.5. A missing key yields an empty string and JSON null yields the
     * text null; both fail parsing and return def. A null json object returns def too.
     */
    private fun parseDoubleField(json: JSONObject?, key: String, def: Double = 0.0): Double {
        val raw = json?.opt(key)?.toString() ?: ""
        return try {
            raw.toDouble()
        } catch (e: NumberFormatException) {
            def
        }
    }

    /** 可能为 null 的数值字段：缺失、为 null 或解析失败时返回 null，不回退成 0。 */
    private fun parseDoubleOrNull(json: JSONObject?, key: String): Double? {
        // Example: {"x": "3.2"} gives 3.2; {"x": null} or no x gives null; {"x": "n/a"} gives null
        // instead of throwing.
        if (json == null || json.isNull(key)) return null
        val raw = json.opt(key)?.toString() ?: return null
        return try {
            raw.toDouble()
        } catch (e: NumberFormatException) {
            null
        }
    }

    // ---------- 后台复盘 v2 /api/review/v2 ----------
    fun fetchReviewV2(context: Context): Pair<ReviewV2, String?> {
        // On failure (success not true), returns an empty ReviewV2 skeleton paired with the error
        // text. The skeleton has a zero overview, a null benchmark and T0 effect, and an empty
        // value account.
        val json = getJson(context, "/api/review/v2")
        if (!json.optBoolean("success", false)) {
            return ReviewV2(
                baseNote = "",
                disclaimer = "",
                overview = RvOverview(0, 0, 0.0, null, null, 0.0, 0.0),
                benchmark = null,
                valueAccount = RvValueAccount(0.0, 0.0, 0, emptyList()),
                guides = emptyList(),
                t0Effect = null
            ) to json.optString("error", json.optString("message", "获取失败"))
        }
        // 概览
        val ov = json.optJSONObject("overview") ?: JSONObject()
        // portfolioIntervalPct turns null into 0.0, while benchmarkPct and alphaPct stay nullable
        // so a missing comparison stays visible. The money fields use parseDoubleField and default
        // to 0.0.
        val overview = RvOverview(
            stockCount = ov.optInt("stock_count", 0),
            holdingCount = ov.optInt("holding_count", 0),
            portfolioIntervalPct = parseDoubleOrNull(ov, "portfolio_interval_pct") ?: 0.0,
            benchmarkPct = parseDoubleOrNull(ov, "benchmark_pct"),
            alphaPct = parseDoubleOrNull(ov, "alpha_pct"),
            floatingTotal = parseDoubleField(ov, "floating_total"),
            lossMoney = parseDoubleField(ov, "loss_money")
        )
        // 大盘基准
        val benchRaw = json.optJSONObject("benchmark")
        // benchmark is null when the block is absent. When present, its name defaults to a fixed
        // label and change_pct stays nullable.
        val benchmark = benchRaw?.let {
            RvBenchmark(
                name = it.optString("name", "大盘"),
                periodLabel = it.optString("period_label", ""),
                changePct = parseDoubleOrNull(it, "change_pct"),
                source = it.optString("source", "")
            )
        }
        // 价值账户
        val va = json.optJSONObject("value_account") ?: JSONObject()
        // value_account and its recovered_items are optional; when missing, the money is zero and
        // the list is empty.
        val recovered = mutableListOf<RvRecoverItem>()
        val recArr = va.optJSONArray("recovered_items") ?: JSONArray()
        for (i in 0 until recArr.length()) {
            val o = recArr.optJSONObject(i) ?: continue
            recovered.add(RvRecoverItem(
                name = o.optString("name", ""),
                money = parseDoubleField(o, "money")
            ))
        }
        val valueAccount = RvValueAccount(
            recoveredMoney = parseDoubleField(va, "recovered_money"),
            earnedMoney = parseDoubleField(va, "earned_money"),
            subFee = va.optInt("sub_fee", 0),
            recoveredItems = recovered
        )
        // 各仓指引；没有 guides 时直接返回，不再解析 t0_effect
        val guides = mutableListOf<RvGuide>()
        // The early return keeps base_note and disclaimer, plus the overview, benchmark and value
        // account already parsed.
        val guArr = json.optJSONArray("guides")
            ?: return ReviewV2(
                baseNote = json.optString("base_note", ""),
                disclaimer = json.optString("disclaimer", ""),
                overview = overview,
                benchmark = benchmark,
                valueAccount = valueAccount,
                guides = emptyList(),
                t0Effect = null
            ) to null
        for (i in 0 until guArr.length()) {
            val o = guArr.optJSONObject(i) ?: continue
            // suggest may be absent; parseDoubleField accepts a null object and then returns 0.0
            // for sugLo and sugHi.
            val suggestRaw = o.optJSONObject("suggest")
            val wps = mutableListOf<RvWatchPoint>()
            // A missing watchpoints array gives that guide an empty list, and non-object
            // watchpoints are skipped.
            val wpArr = o.optJSONArray("watchpoints") ?: JSONArray()
            for (j in 0 until wpArr.length()) {
                val w = wpArr.optJSONObject(j) ?: continue
                wps.add(RvWatchPoint(
                    cls = w.optString("cls", ""),
                    cond = w.optString("cond", ""),
                    state = w.optString("state", "")
                ))
            }
            // chartStart and chartCur are null when the chart block is absent, or when the price
            // is null or unparsable. levelCls defaults to safe.
            val chartRaw = o.optJSONObject("chart")
            guides.add(RvGuide(
                name = o.optString("name", ""),
                code = o.optString("code", ""),
                current = parseDoubleOrNull(o, "current"),
                pct = parseDoubleField(o, "pct"),
                stage = o.optString("stage", ""),
                trend = o.optString("trend", ""),
                level = o.optString("level", ""),
                levelCls = o.optString("level_cls", "safe"),
                score = o.optInt("score", 0),
                posPct = parseDoubleField(o, "pos_pct"),
                intervalPct = parseDoubleField(o, "interval_pct"),
                chartStart = chartRaw?.let { parseDoubleOrNull(it, "start_price") },
                chartCur = chartRaw?.let { parseDoubleOrNull(it, "cur") },
                sugLo = parseDoubleField(suggestRaw, "lo"),
                sugHi = parseDoubleField(suggestRaw, "hi"),
                watchpoints = wps
            ))
        }
        // T0 省钱记录（可能为 null）
        val t0Raw = json.optJSONObject("t0_effect")
        // t0Effect stays null when t0_effect is absent. Inside it, metric, stocks and each stock's
        // detail are optional and default to zeros or empty lists.
        val t0Effect = t0Raw?.let {
            val mr = it.optJSONObject("metric") ?: JSONObject()
            val metric = RvT0Metric(
                stocks = mr.optInt("stocks", 0),
                alerts = mr.optInt("alerts", 0),
                totalCostReducePct = parseDoubleField(mr, "total_cost_reduce_pct")
            )
            val stocks = mutableListOf<RvT0Stock>()
            val sArr = it.optJSONArray("stocks") ?: JSONArray()
            for (i in 0 until sArr.length()) {
                val o = sArr.optJSONObject(i) ?: continue
                // Per-alert detail rows for one stock. The trigger price and return percentage use
                // parseDoubleField, so bad values become 0.0.
                val detail = mutableListOf<RvT0Detail>()
                val dArr = o.optJSONArray("detail") ?: JSONArray()
                for (k in 0 until dArr.length()) {
                    val d = dArr.optJSONObject(k) ?: continue
                    detail.add(RvT0Detail(
                        date = d.optString("date", ""),
                        triggerPrice = parseDoubleField(d, "trigger_price"),
                        signalType = d.optString("signal_type", ""),
                        t0RetPct = parseDoubleField(d, "t0_ret_pct"),
                        trades = d.optInt("trades", 0)
                    ))
                }
                stocks.add(RvT0Stock(
                    name = o.optString("name", ""),
                    code = o.optString("code", ""),
                    alerts = o.optInt("alerts", 0),
                    totalCostReducePct = parseDoubleField(o, "total_cost_reduce_pct"),
                    avgPerAlertPct = parseDoubleField(o, "avg_per_alert_pct"),
                    detail = detail
                ))
            }
            RvT0Effect(
                summary = it.optString("summary", ""),
                metric = metric,
                stocks = stocks
            )
        }
        // Built only on the path where the guides array exists.
        val review = ReviewV2(
            baseNote = json.optString("base_note", ""),
            disclaimer = json.optString("disclaimer", ""),
            overview = overview,
            benchmark = benchmark,
            valueAccount = valueAccount,
            guides = guides,
            t0Effect = t0Effect
        )
        return review to null
    }

    // ApiService: fetches the value bill, day-trade opportunities, chat replies, speech audio
    // and membership status from the server.

    private const val BASE_URL       = "https://api.example"
    // 价值账单
    private const val PATH_VALUE_BILL = "/api/value-bill"
    // 做T出手窗：
    // /api/day_trade_opportunity 返回 {ok, items[{code,code6,name,current_price,zone,
    // zone_label,status,near,hint,arrived_price,orig_cost,t0_reduce_pct,reduced_cost}],
    // tracking_summary, history_curve, disclaimer, market_time, is_trading}
   private const val PATH_DAY_TRADE_OPPORTUNITY = "/api/day_trade_opportunity"
    // 客服对话：POST { message }，返回 { reply: "..." }；need_auth 表示需重新登录
    private const val PATH_GENERAL_CS_CHAT = "/api/chat"
    // 服务端 TTS：POST { text } 返回 MP3 音频
    private const val PATH_TTS = "/api/tts"
    // 会员信息：字段可能放在 membership 子对象中，缺字段按默认值处理
    private const val PATH_MEMBERSHIP_INFO = "/api/membership/info"

    /**
     * 价值账单（只读展示）。
     * need_auth 时通知续登；失败返回空账单骨架 + 错误文案。
     */
    fun fetchValueBill(context: Context): Pair<ValueBill, String?> {
        // need_auth is checked before success, so an auth failure triggers the renewal notice and
        // the login text even if other fields are present.
        val json = getJson(context, PATH_VALUE_BILL)

        if (json.optBoolean("need_auth")) {
            ApiClient.notifyAuthExpired(context)
            return ValueBill(generatedAt = "", disclaimer = "", stockCount = 0, signalCount = 0,
                directionWins = 0, directionWinRate = "—", items = emptyList()) to "请先登录"
        }

        // Any other reply without success, including an empty network-failure object, gets the
        // same empty skeleton with the server's error text or the fixed text.
        if (!json.optBoolean("success")) {
            return ValueBill(generatedAt = "", disclaimer = "", stockCount = 0, signalCount = 0,
                directionWins = 0, directionWinRate = "—", items = emptyList()) to
                (json.optString("error", json.optString("message", "获取失败")))
        }

        // summary is optional; a missing items array gives an empty list.
        val summary  = json.optJSONObject("summary")
        val itemsArr = json.optJSONArray("items") ?: JSONArray()

        // Items and their signals are mapped in server order. Entries are expected to be JSON
        // objects, since getJSONObject throws otherwise.
        val items = (0 until itemsArr.length()).map { i ->
            val itm = itemsArr.getJSONObject(i)
            val sigArr = itm.optJSONArray("signals") ?: JSONArray()
            val signals = (0 until sigArr.length()).map { j ->
                val s = sigArr.getJSONObject(j)
                // close, gain_pct and outcome are null when missing or JSON null; direction_win
                // defaults to false and status to completed.
                BillSignal(
                    type           = s.optString("signal_type"),
                    date           = s.optString("date"),
                    signalPrice    = s.optDouble("signal_price", 0.0),
                    close          = if (s.isNull("close")) null else s.optDouble("close"),
                    gain           = if (s.isNull("gain_pct")) null else s.optDouble("gain_pct"),
                    outcome        = if (s.isNull("outcome")) null else s.optString("outcome"),
                    directionWin   = s.optBoolean("direction_win"),
                    status         = s.optString("status", "completed")
                )
            }
            BillItem(
                code          = itm.optString("code"),
                name          = itm.optString("name"),
                costPrice     = itm.optDouble("cost_price", 0.0),
                positionPct   = itm.optDouble("position_pct", 0.0),
                signals       = signals
            )
        }

        // avoidance is optional; every figure taken from it defaults to zero or an empty note.
        val avoidance = json.optJSONObject("avoidance")

        // For the two dodge percentages, avoidance?.isNull(...) != false is true when avoidance
        // itself is null or the value is missing or JSON null; in that case the result is 0.0, and
        // otherwise the number is read. Example: with no avoidance block, avgDodgePct is 0.0; with
        // avg_dodge_pct 3.5 it is 3.5.
        return ValueBill(
            generatedAt      = json.optString("generated_at"),
            disclaimer       = json.optString("disclaimer"),
            stockCount       = summary?.optInt("stock_count", 0) ?: 0,
            signalCount      = summary?.optInt("signal_count", 0) ?: 0,
            directionWins    = summary?.optInt("direction_wins", 0) ?: 0,
            directionWinRate = summary?.optString("direction_win_rate", "—") ?: "—",
            items            = items,
            soldCount        = avoidance?.optInt("sold_count", 0) ?: 0,
            dodgeCount       = avoidance?.optInt("dodge_count", 0) ?: 0,
            avgDodgePct      = if (avoidance?.isNull("avg_dodge_pct") != false) 0.0 else avoidance.optDouble("avg_dodge_pct", 0.0),
            bigDodgeCount    = avoidance?.optInt("big_dodge_count", 0) ?: 0,
            bigDodgePct      = if (avoidance?.isNull("big_dodge_pct") != false) 0.0 else avoidance.optDouble("big_dodge_pct", 0.0),
            avoidanceNote    = avoidance?.optString("note", "") ?: ""
        ) to null
    }

    /**
     * 拉取做T出手窗。
     * need_auth 时通知续登并返回"请先登录"；ok=false 时返回服务端错误文案。
   */
    fun fetchDayTradeOpportunity(context: Context): Pair<DayTradeOppResult?, String?> {
        // A network failure surfaces as an empty object, so every field below then falls back to
        // its default.
        val json = getJson(context, PATH_DAY_TRADE_OPPORTUNITY)
        // need_auth wins over everything else and triggers the renewal notice.
        if (json.optBoolean("need_auth")) { ApiClient.notifyAuthExpired(context); return null to "请先登录" }
        // ok defaults to true, so only an explicit ok false counts as failure; a reply without ok
        // is parsed as success.
        if (!json.optBoolean("ok", true)) return null to json.optString("error", json.optString("message", "获取失败"))
        // 解析条目
        val itemsArr = json.optJSONArray("items") ?: JSONArray()
        // Items are mapped in order. arrived_price, orig_cost and reduced_cost are null when
        // missing or JSON null, while t0_reduce_pct defaults to 0.0 and near to false.
        val items = (0 until itemsArr.length()).map { k ->
            val it = itemsArr.getJSONObject(k)
            DayTradeOpportunity(
                code          = it.optString("code"),
                code6         = it.optString("code6"),
                name          = it.optString("name"),
                currentPrice  = it.optDouble("current_price", 0.0),
                zone          = it.optString("zone"),
                zoneLabel     = it.optString("zone_label"),
                status        = it.optString("status"),
                near          = it.optBoolean("near"),
                hint          = it.optString("hint"),
                arrivedPrice  = if (it.isNull("arrived_price")) null else it.optDouble("arrived_price"),
                origCost      = if (it.isNull("orig_cost")) null else it.optDouble("orig_cost"),
                t0ReducePct   = it.optDouble("t0_reduce_pct", 0.0),
                reducedCost   = if (it.isNull("reduced_cost")) null else it.optDouble("reduced_cost")
            )
        }
        // 解析追踪摘要：可选块，缺失时为 null
        val ts = json.optJSONObject("tracking_summary")
        // weighted_cost stays nullable; the text fields default to empty strings.
        val tracking = ts?.let {
            DayTradeTracking(
                stockCount      = it.optInt("stock_count", 0),
                trackingText    = it.optString("tracking_text", ""),
                weightedCost    = if (it.isNull("weighted_cost")) null else it.optDouble("weighted_cost"),
                lowZoneCount    = it.optInt("low_zone_count", 0),
                nearArrivedCount= it.optInt("near_arrived_count", 0),
                headline        = it.optString("headline", ""),
                line1           = it.optString("line1", ""),
                line2           = it.optString("line2", ""),
                tagline         = it.optString("tagline", "")
            )
        }
        // 解析历史曲线：wz/pv 双线 + 每只股票的结果；缺失时为 null
      val hc = json.optJSONObject("history_curve")
        // dates, wz and pv are parallel series read independently, with no length check, and
        // missing arrays give empty lists. Values read with optDouble and no fallback are NaN when
        // missing; for example, a curve without wz_final yields wzFinal = NaN, which display code
        // receives as is.
        val historyCurve = hc?.let {
            DayTradeHistoryCurve(
                period      = it.optString("period"),
                days        = it.optInt("days", 0),
                capitalNote = it.optString("capital_note", ""),
                dates       = it.optJSONArray("dates")?.let { arr ->
                    (0 until arr.length()).map { i -> arr.optString(i) }
                } ?: emptyList(),
                wz          = it.optJSONArray("wz")?.let { arr ->
                    (0 until arr.length()).map { i -> arr.optDouble(i) }
                } ?: emptyList(),
                pv          = it.optJSONArray("pv")?.let { arr ->
                    (0 until arr.length()).map { i -> arr.optDouble(i) }
                } ?: emptyList(),
                wzFinal     = it.optDouble("wz_final"),
                pvFinal     = it.optDouble("pv_final"),
                wzPnl       = it.optDouble("wz_pnl"),
                pvPnl       = it.optDouble("pv_pnl"),
                stocks      = it.optJSONArray("stocks")?.let { arr ->
                    (0 until arr.length()).map { i ->
                        val s = arr.optJSONObject(i)
                        // The per-stock totals wz, pv, wp and pp likewise become NaN when absent.
                        DayTradeHistStock(
                            name = s.optString("name"),
                            code = s.optString("code"),
                            wz   = s.optDouble("wz"),
                            pv   = s.optDouble("pv"),
                            wp   = s.optDouble("wp"),
                            pp   = s.optDouble("pp")
                        )
                    }
                } ?: emptyList()
            )
        }
        // disclaimer, market_time and is_trading come from the top level; tracking and
        // historyCurve may be null.
        return DayTradeOppResult(
            items = items,
            disclaimer = json.optString("disclaimer", ""),
            marketTime = json.optString("market_time", ""),
            isTrading = json.optBoolean("is_trading", false),
            tracking = tracking,
            historyCurve = historyCurve
        ) to null
    }
/**
     * 客服对话。
     * 请求体：{ message }；有 reply 时返回 reply。
     * need_auth → 通知续登并返回 "请先登录"；
     * 其它失败返回服务端错误文案，异常时返回网络异常文案，不抛出。
     */
    fun chat(context: Context, message: String): Pair<String?, String?> {
        // The reply key is checked first, so a reply with both reply and need_auth is treated as
        // an answer. need_auth alone calls ApiClient.notifyAuthExpired.
        return try {
            val body = JSONObject().put("message", message)
            val json = postJson(context, PATH_GENERAL_CS_CHAT, body)
            if (json.has("reply")) {
                json.optString("reply") to null
            } else if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                null to "请先登录"
            } else {
                // A network failure also reaches this branch, because postJson returns an empty
                // object; it yields the fixed customer-service text, not the network text below.
                null to json.optString("error", json.optString("message", "客服暂时休息，请稍后再试"))
            }
        } catch (e: Exception) {
            // Only non-network exceptions land here, such as a JSONException while building the
            // body.
            Log.w("StarYu", "客服接口异常: ${e.message}")
            null to "网络异常，请稍后再试"
        }
    }

    // 流式对话：逐行读取 SSE 的 "data:" 帧，t 为文字增量，遇 [DONE] 结束。返回拼接后的全文
   @Throws(IOException::class, JSONException::class)
    fun chatStream(context: Context, message: String, onDelta: (String) -> Unit): String {
        // Blocks the calling thread until the stream ends. onDelta runs on that same thread once
        // per non-empty text chunk, in arrival order, and the return value is all chunks joined
        // together. A non-2xx status or a missing body returns an empty string before any
        // callback. Exceptions are logged and rethrown, unlike in chat.
        val sb = StringBuilder()
        try {
            // stream true is sent alongside the message. The request goes to BASE_URL rather than
            // the host used by getJson, and no need_signed check runs on it.
            val json = JSONObject().put("message", message).put("stream", true)
            val request = Request.Builder()
                .url("$BASE_URL$PATH_GENERAL_CS_CHAT")
                .header("Authorization", authHeader(context))
                .post(json.toString().toRequestBody(JSON))
                .build()
            ApiClient.get(context).newCall(request).execute().use { response ->
                if (!response.isSuccessful) return ""
                val source = response.body?.source() ?: return ""
                // 逐行解析：非 data: 行跳过，[DONE] 结束
                while (!source.exhausted()) {
                    // A null line means the source ended mid-read; the loop also stops once the
                    // source is exhausted.
                    val line = source.readUtf8Line() ?: break
                    // Lines without the data: prefix, such as blank event separators or SSE
                    // comment lines, are ignored.
                    if (!line.startsWith("data:")) continue
                    // Drops the five-character prefix and any surrounding spaces. For example, the
                    // line data: {"t":"Hi"} yields the payload {"t":"Hi"}, from which Hi is
                    // appended and passed to onDelta.
                    val payload = line.substring(5).trim()
                    // The [DONE] sentinel stops reading even if bytes remain; use then closes the
                    // response.
                    if (payload == "[DONE]") break
                    try {
                        val obj = JSONObject(payload)
                        val t = obj.optString("t")
                        // A frame without t, or with an empty t, adds nothing and does not call
                        // onDelta.
                        if (t.isNotEmpty()) { sb.append(t); onDelta(t) }
                    } catch (_: Exception) { /* 跳过解析或回调失败的帧 */ }
                }
            }
        } catch (e: Exception) {
            Log.w("StarYu", "客服流式接口异常: ${e.message}")
            throw e
        }
        // Reached only when no exception escaped; the text equals everything already delivered
        // through onDelta.
        return sb.toString()
    }

/**
 * Posts the text and, on a 2xx reply with a non-empty body, writes the bytes to a new file in the
 * cache directory and returns it. A non-2xx status, an empty or missing body, or any exception
 * gives null. Files are not removed here, so the caller owns cleanup.
 */
fun speakTts(context: Context, text: String): java.io.File? {
        return try {
            val body = JSONObject().put("text", text).toString().toRequestBody(JSON)
            val req = Request.Builder()
                .url("$BASE_URL$PATH_TTS")
                .header("Authorization", authHeader(context))
                .post(body)
                .build()
            ApiClient.get(context).newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val bytes = resp.body?.bytes() ?: return null
                if (bytes.isEmpty()) return null
                // The millisecond timestamp in the name gives each call its own file name under
                // cacheDir.
                val file = java.io.File(context.cacheDir, "star_tts_${System.currentTimeMillis()}.mp3")
                file.writeBytes(bytes)
                file
            }
        } catch (e: Exception) {
            Log.w("StarYu", "服务端TTS兜底失败: ${e.message}")
            null
        }
    }

    // 会员信息：GET /api/membership/info。
    // need_auth → 通知续登并返回 "请先登录"；
    // 异常 → 记录日志并返回默认 MembershipInfo()，不抛出。
    fun fetchMembership(context: Context): Pair<MembershipInfo, String?> {
        // need_auth short-circuits with default info and the login text. Otherwise fields are read
        // from the membership sub-object when present, and from the top level when not.
        return try {
            val json = getJson(context, PATH_MEMBERSHIP_INFO)
            if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                return MembershipInfo() to "请先登录"
            }
            // 有 membership 子对象时从中取值；vip_plan 缺则取 plan，vip_until 缺则取 expire
            val m = json.optJSONObject("membership") ?: json
            // Example: an empty vip_plan with plan set to gold gives the plan gold; both empty
            // give an empty plan.
            val plan   = m.optString("vip_plan").ifBlank { m.optString("plan", "") }
            val expire = m.optString("vip_until").ifBlank { m.optString("expire", "") }
            val signed = m.optBoolean("is_signed", false)
            // VIP 判定：vip_active 为真，或有套餐且到期日在今天之后
            val vip = m.optBoolean("vip_active", false) ||
                (plan.isNotBlank() && expire.isNotBlank() && isFuture(expire))
            // 已签约或 VIP 有效都算会员
            val active = signed || vip
            // wealth_star is optional; both prices default to empty strings and are kept as
            // strings.
            val ws = m.optJSONObject("wealth_star")
            MembershipInfo(
                vipPlan = plan,
                vipUntil = expire,
                hasMembership = active,
                isSigned = signed,
                vipActive = vip,
                signedDate = m.optString("signed_date", ""),
                wealthMonthlyPrice = ws?.optString("price", "") ?: "",
                wealthDailyPrice = ws?.optString("daily_price", "") ?: ""
            ) to null
        } catch (e: Exception) {
            Log.w("StarYu", "会员接口异常: ${e.message}")
            // An exception yields default info with a null error, so the caller sees the same
            // shape as a successful reply with default values.
            MembershipInfo() to null   // 异常时返回默认会员信息
        }
    }

    /**
     * Parses the leading yyyy-MM-dd part in the device time zone, which gives midnight of that
     * day, and compares it with now; any parse failure returns false. Because the parsed instant
     * is midnight, an expiry equal to today's date is already past and returns false, while
     * tomorrow's date returns true.
     */
    private fun isFuture(vipUntil: String): Boolean {
        return try {
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
            val d = fmt.parse(vipUntil) ?: return false
            d.after(java.util.Date())
        } catch (e: Exception) { false }
    }

    // This part of ApiService holds the network calls for
    // referrals, feedback, chat history, search, watchlist edits, screener results and portfolio views.

    // ======================================================================
    // 邀请推广
    // ======================================================================

    /**
     * 拉邀请数据。
     * @return array(code, url, inviteCount, openedCount, totalRewardDays)
     *         未登录或异常时返回 null。
     */
    fun fetchReferral(context: Context): Array<Any>? {
        // With no stored token, null is returned at once and no request is made.
        val token = TokenStore.token(context)
        if (token.isNullOrBlank()) return null
        return try {
            // need_auth gives the renewal notice and null, the same value the caller sees when
            // there is no token or an exception occurs.
            val json = getJson(context, "/api/referral/my-code")
            if (json.optBoolean("need_auth", false)) {
                ApiClient.notifyAuthExpired(context)
                null
            } else {
                val code = json.optString("referral_code", "")
                val count = json.optInt("invited_count", 0)
                val opened = json.optInt("opened_count", 0)
                val rewardDays = json.optInt("total_reward_days", 0)
                // With a referral code, the invite link carries it as the ref query parameter;
                // without one, the bare register page link is used.
                val url = if (code.isNotBlank()) "https://invite.example/register.html?ref=$code" else "https://invite.example/register.html"
                // Positions are fixed: 0 is the code (String), 1 the link (String), 2 the invited
                // count, 3 the opened count and 4 the reward days, the last three being Int.
                // Callers cast by index.
                arrayOf(code, url, count, opened, rewardDays)
            }
        } catch (e: Exception) {
            Log.w("StarYu", "邀请接口异常: ${e.message}")
            null
        }
    }

    // ======================================================================
    // 反馈
    // ======================================================================

    /** POST /api/feedback —— 提交反馈，成功返回 true。 */
    fun submitFeedback(
        context: Context,
        content: String,
        category: String = "",
        contact: String = "",
        stockCode: String = "",
        stockName: String = "",
    ): Boolean {
        // Blank content returns false before any request.
        if (content.isBlank()) return false
        return try {
            // category falls back to a fixed default when blank; contact and the stock fields are
            // sent even when empty.
            val body = JSONObject()
                .put("content", content)
                .put("category", category.ifBlank { "建议" })
                .put("contact", contact)
                .put("stock_code", stockCode)
                .put("stock_name", stockName)
            val json = postJson(context, "/api/feedback", body)
            // Success here is the ok flag, not the success flag used by the watchlist edit calls.
            json.optBoolean("ok", false)
        } catch (e: Exception) {
            Log.w("StarYu", "提交反馈异常: ${e.message}")
            false
        }
    }

    /** GET /api/feedback/list —— 拉反馈列表，返回 list to error。 */
    fun fetchFeedbackList(context: Context): Pair<List<JSONObject>, String?> {
        // Items are passed through as raw JSONObjects, and non-object entries are skipped. A
        // missing array gives an empty list with a null error, which also covers network failure.
        val out = ArrayList<JSONObject>()
        return try {
            val json = getJson(context, "/api/feedback/list")
            val arr = json.optJSONArray("items") ?: JSONArray()
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { out.add(it) }
            }
            out to null
        } catch (e: Exception) {
            Log.w("StarYu", "拉取反馈异常: ${e.message}")
            out to "网络异常，请稍后再试"
        }
    }

    /** 对话历史：保存到本地（SharedPreferences） */
    fun saveChatHistory(context: Context, messages: List<ChatMessage>) {
        // Each call overwrites the whole stored history, with role, content and ts per message.
        // apply writes asynchronously. Any exception is swallowed; one thrown before apply leaves
        // the previous history in place.
        try {
            val arr = JSONArray()
            for (m in messages) {
                arr.put(
                    JSONObject()
                        .put("role", m.role)
                        .put("content", m.content)
                        .put("ts", m.ts)
                )
            }
            TokenStore.chatPrefs(context).edit().putString(KEY_CHAT_HISTORY, arr.toString()).apply()
        } catch (_: Exception) {}
    }

    /**
     * Returns an empty list when nothing is stored. Entries are appended one at a time, so if a
     * later entry is not an object, the catch keeps those read before it. ts defaults to 0 when
     * missing.
     */
    fun loadChatHistory(context: Context): List<ChatMessage> {
        val out = ArrayList<ChatMessage>()
        try {
            val s = TokenStore.chatPrefs(context).getString(KEY_CHAT_HISTORY, "")
            if (s.isNullOrBlank()) return out
            val arr = JSONArray(s)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(ChatMessage(o.optString("role"), o.optString("content"), o.optLong("ts")))
            }
        } catch (_: Exception) {}
        return out
    }

    // ======================================================================
    // 搜索
    // ======================================================================

    /** GET /api/search?q=xxx —— 代码或名称关键词搜索，返回 list to error。 */
    fun search(context: Context, q: String): Pair<List<SearchResult>, String?> {
        // The query is URL-encoded. A missing results array gives an empty list with no error,
        // including on network failure, while a non-object entry throws into the catch and gives
        // the network text.
        return try {
            val path = "/api/search?q=" + URLEncoder.encode(q, "UTF-8")
            val json = getJson(context, path)
            val arr = json.optJSONArray("results") ?: JSONArray()
            val out = ArrayList<SearchResult>()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                out.add(SearchResult(item.optString("code"), item.optString("name")))
            }
            out to null
        } catch (e: Exception) {
            Log.w("StarYu", "搜索接口异常: ${e.message}")
            emptyList<SearchResult>() to "网络异常，请稍后再试"
        }
    }

    // ======================================================================
    // 关注池 / 健康检测 / 策略 / 选股
    // ======================================================================

    /** POST /api/watchlist/add —— 添加到自选股，返回 bool to error。 */
    fun addWatchlist(context: Context, code: String, name: String, costPrice: Double, positionPct: Double): Pair<Boolean, String?> {
        // need_auth is checked before success. A network failure yields an empty object and so the
        // fixed add-failure text; the catch covers other exceptions.
        return try {
            val body = JSONObject()
                .put("code", code)
                .put("name", name)
                .put("cost_price", costPrice)
                .put("position_pct", positionPct)
            val json = postJson(context, "/api/watchlist/add", body)
            if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                false to "请先登录"
            } else if (json.optBoolean("success")) {
                true to null
            } else {
                false to json.optString("error", json.optString("message", "添加失败"))
            }
        } catch (e: Exception) {
            false to "网络异常，请稍后再试"
        }
    }

    /** POST /api/watchlist/remove —— 从自选股删除，返回 bool to error。 */
    fun removeWatchlist(context: Context, code: String): Pair<Boolean, String?> {
        // Same three-way handling as addWatchlist, keyed only by code.
        return try {
            val body = JSONObject().put("code", code)
            val json = postJson(context, "/api/watchlist/remove", body)
            if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                false to "请先登录"
            } else if (json.optBoolean("success")) {
                true to null
            } else {
                false to json.optString("error", json.optString("message", "删除失败"))
            }
        } catch (e: Exception) {
            false to "网络异常，请稍后再试"
        }
    }

    /** POST /api/watchlist/update-cost —— 更新成本价/仓位，返回 bool to error。 */
    fun updateWatchlistCost(context: Context, code: String, costPrice: Double?, positionPct: Double?): Pair<Boolean, String?> {
        // Only non-null arguments go into the body, so a call with just a cost price sends code
        // and cost_price alone.
        return try {
            val body = JSONObject().put("code", code)
            if (costPrice != null) body.put("cost_price", costPrice)
            if (positionPct != null) body.put("position_pct", positionPct)
            val json = postJson(context, "/api/watchlist/update-cost", body)
            if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                false to "请先登录"
            } else if (json.optBoolean("success")) {
                true to null
            } else {
                false to json.optString("error", json.optString("message", "更新失败"))
            }
        } catch (e: Exception) {
            false to "网络异常，请稍后再试"
        }
    }

    /** GET /api/check?code=xxx —— 健康检测，返回 JSON 对象。 */
    fun fetchHealthCheck(context: Context, code: String): JSONObject {
        // Returns the raw reply; the code is URL-encoded.
        val path = "/api/check?code=" + URLEncoder.encode(code, "UTF-8")
        return getJson(context, path)
    }

    /** GET /api/market_strategy —— 大盘策略，返回 JSON 对象。 */
    fun fetchMarketStrategy(context: Context): JSONObject {
        return getJson(context, "/api/market_strategy")
    }

    // 网格参数：POST /api/grid-param {code}
    fun fetchGridParam(context: Context, code: String): JSONObject {
        // Returns the raw reply to a POST that carries only the code; a failure shows up as an
        // empty object.
        val body = JSONObject().put("code", code)
        return postJson(context, "/api/grid-param", body)
    }

    // 做 T 参数：POST /api/t0-param {code}
    fun fetchT0Param(context: Context, code: String): JSONObject {
        val body = JSONObject().put("code", code)
        return postJson(context, "/api/t0-param", body)
    }

    // 条件单推荐参数：POST /api/pivot-condition-param {code, qty}
    fun fetchPivotParam(context: Context, code: String, qty: Int = 100): JSONObject {
        // qty defaults to 100 when not given and is sent as a JSON number.
        val body = JSONObject().put("code", code).put("qty", qty)
        return postJson(context, "/api/pivot-condition-param", body)
    }

    // 分时数据：GET /api/pivot-timeshare?code=xxx，网络异常时返回 {_net_error: true}
    fun fetchPivotTimeshare(context: Context, code: String): JSONObject {
        return try {
            // Encodes with Uri.encode rather than URLEncoder, so a space becomes %20 instead of +.
            getJson(context, "/api/pivot-timeshare?code=" + android.net.Uri.encode(code))
        } catch (e: Exception) {
            Log.w("StarYu", "分时数据接口异常: ${e.message}")
            JSONObject().put("_net_error", true)
        }
    }

    /** POST /api/screener —— 选股，conditions=JSONArray, market=市场，返回 list to error。 */
    fun fetchScreener(context: Context, conditions: JSONArray, market: String): Pair<List<ScreenerRow>, String?> {
        // conditions is sent exactly as given, as a JSON array inside the body next to market.
        return try {
            val body = JSONObject().put("conditions", conditions).put("market", market)
            val json = postJson(context, "/api/screener", body)
            if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                emptyList<ScreenerRow>() to "请先登录"
            } else {
                val arr = json.optJSONArray("results") ?: JSONArray()
                val out = ArrayList<ScreenerRow>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // score and change_pct are null when missing or JSON null, and a blank
                    // signal_grade becomes null; the remaining numbers default to 0.0.
                    out.add(ScreenerRow(
                        code = o.optString("code"),
                        name = o.optString("name"),
                        score = if (o.isNull("score")) null else o.optDouble("score"),
                        price = o.optDouble("price", 0.0),
                        changePct = if (o.isNull("change_pct")) null else o.optDouble("change_pct"),
                        signalGrade = o.optString("signal_grade", "").takeIf { it.isNotBlank() },
                        volumeRatio = o.optDouble("volume_ratio", 0.0),
                        priceRange = o.optDouble("price_range", 0.0),
                        signalType = o.optString("signal_type", ""),
                        latestSignal = o.optString("latest_signal", ""),
                    ))
                }
                out to null
            }
        } catch (e: Exception) {
            Log.w("StarYu", "选股接口异常: ${e.message}")
            emptyList<ScreenerRow>() to "网络异常，请稍后再试"
        }
    }

    // ======================================================================
    // 持仓看板 / 诊断 / 摘要
    // ======================================================================

    /**
     * GET /api/monitor/quotes —— 持仓实时行情+盈亏。
     * @return PortfolioQuotes to error
     */
    fun fetchPortfolioQuotes(context: Context): Pair<PortfolioQuotes, String?> {
        // need_auth gives an empty PortfolioQuotes with the login text; otherwise the items array
        // is parsed, and a missing one counts as empty.
        return try {
            val json = getJson(context, "/api/monitor/quotes")
            if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                PortfolioQuotes(emptyList(), 0, 0.0, false, "", false) to "请先登录"
            } else {
                val arr = json.optJSONArray("items") ?: JSONArray()
                val list = ArrayList<PortfolioHolding>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // updateTime joins date and time with a space and trims the result, so a
                    // missing date leaves just the time, and both missing give an empty string.
                    list.add(PortfolioHolding(
                        code = o.optString("code"),
                        name = o.optString("name"),
                        price = o.optDouble("price", 0.0),
                        changePct = o.optDouble("change_pct", 0.0),
                        changeAmt = o.optDouble("change_amt", 0.0),
                        preClose = o.optDouble("pre_close", 0.0),
                        costPrice = o.optDouble("cost_price", 0.0),
                        positionPct = o.optDouble("position_pct", 0.0),
                        pnlPct = if (o.has("pnl_pct") && !o.isNull("pnl_pct")) o.optDouble("pnl_pct") else null,
                        pnlAmt = if (o.has("pnl_amt") && !o.isNull("pnl_amt")) o.optDouble("pnl_amt") else null,
                        updateTime = (o.optString("date") + " " + o.optString("time")).trim(),
                    ))
                }
                // count falls back to the number of parsed items; total_pnl_pct defaults to 0.0.
                PortfolioQuotes(
                    items = list,
                    count = json.optInt("count", list.size),
                    totalPnlPct = json.optDouble("total_pnl_pct", 0.0),
                    hasHolding = json.optBoolean("has_holding", false),
                    marketTime = json.optString("market_time", ""),
                    isTrading = json.optBoolean("is_trading", false),
                ) to null
            }
        } catch (e: Exception) {
            Log.w("StarYu", "持仓看板接口异常: ${e.message}")
            PortfolioQuotes(emptyList(), 0, 0.0, false, "", false) to "网络异常，请稍后再试"
        }
    }

    /**
     * GET /api/portfolio -> holdings 列表（做持仓诊断列表），返回 (list, error)。
     */
    fun fetchPortfolioDiag(context: Context): Pair<List<PortfolioDiag>, String?> {
        // An exception gives an empty list with a null error, so the caller sees the same result
        // as an account with no holdings.
        return try {
            val json = getJson(context, "/api/portfolio")
            if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                emptyList<PortfolioDiag>() to "请先登录"
            } else {
                val arr = json.optJSONArray("holdings") ?: JSONArray()
                val list = ArrayList<PortfolioDiag>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // profit_pct is null when missing or JSON null; grade defaults to --.
                    list.add(PortfolioDiag(
                        code = o.optString("code"),
                        name = o.optString("name"),
                        score = o.optInt("score", 0),
                        grade = o.optString("grade", "--"),
                        label = o.optString("label", ""),
                        chg5d = o.optDouble("chg_5d", 0.0),
                        chg20d = o.optDouble("chg_20d", 0.0),
                        profitPct = if (o.has("profit_pct") && !o.isNull("profit_pct")) o.optDouble("profit_pct") else null,
                    ))
                }
                list to null
            }
        } catch (e: Exception) {
            Log.w("StarYu", "持仓诊断接口异常: ${e.message}")
            emptyList<PortfolioDiag>() to null
        }
    }

    /**
     * GET /api/portfolio/summary —— 持仓摘要：数量 + 有成本价的只数 + 总仓位，返回 (count, (costed, pct)) to error。
     */
    fun fetchPortfolioSummary(context: Context): Pair<Pair<Int, Pair<Int, Double>>, String?> {
        // The result has the shape (count, (costed, pct)): count is the number of portfolio
        // entries, costed the number with a cost price above zero, and pct the sum of
        // position_pct. Example: entries with cost 10.5 and position 30, and cost 0 and position
        // 20, give (2 to (1 to 50.0)).
        return try {
            val json = getJson(context, "/api/portfolio/summary")
            if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                (0 to (0 to 0.0)) to "请先登录"
            } else {
                val arr = json.optJSONArray("portfolio") ?: JSONArray()
                // costed = 有成本价(>0)的只数；pct = 各票 position_pct 之和
                var costed = 0
                var pct = 0.0
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // A zero, missing or negative cost price is not counted.
                    if (o.optDouble("cost_price", 0.0) > 0.0) costed++
                    pct += o.optDouble("position_pct", 0.0)
                }
                (arr.length() to (costed to pct)) to null
            }
        } catch (e: Exception) {
            // As in the diagnosis call, an exception yields zeros with a null error.
            Log.w("StarYu", "持仓摘要接口异常: ${e.message}")
            (0 to (0 to 0.0)) to null
        }
    }

    // This part of ApiService holds the calls that fetch charts,
    // strategies, rescue analysis, speech text and price alerts.

    fun fetchChanlun(context: Context, code: String, days: Int = 120): JSONObject =
        getJson(context, "/api/chanlun-chart?code=" + URLEncoder.encode(code, "UTF-8") + "&days=" + days)

    /**
     * Adds an exchange suffix based on the first digit: 6 gives .SH, 0 or 3 give .SZ, 4 or 8 give
     * .BJ, and anything else is sent unchanged; for example, 000001 becomes 000001.SZ. The reply
     * is returned raw, with _net_error set only when an exception escapes postJson.
     */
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
            JSONObject().put("_net_error", true)
        }
    }

    /** 后台语音识别：上传 wav，拿 text。网络或解析异常时返回空串。 */
    fun asrText(context: Context, wav: ByteArray): String {
        // Uploads raw WAV bytes and returns the trimmed text field. A non-JSON body or a missing
        // field gives an empty string through runCatching, and a network IOException also gives an
        // empty string.
        return try {
            val body = wav.toRequestBody("audio/wav".toMediaType())
            val request = Request.Builder()
                .url("https://app-server.example/api/asr?fmt=wav")
                .header("Authorization", authHeader(context))
                .post(body)
                .build()
            // The status code is logged but not checked, so an error body is still parsed for
            // text.
            ApiClient.get(context).newCall(request).execute().use { resp ->
                val text = resp.body?.string() ?: "{}"
                Log.i("StarYu", "asr http ${resp.code}")
                runCatching { JSONObject(text).optString("text", "").trim() }.getOrDefault("")
            }
        } catch (e: IOException) { Log.w("StarYu", "asr 网络异常: ${e.message}"); "" }
    }

    /**
     * Real per-stock curve; it shares parsing with the demo call and differs only in path and
     * isDemo.
     */
    fun fetchDayTradePerStock(
        context: Context, code: String
    ): Pair<DayTradePerStock?, String?> =
        fetchDayTradeCurve(context, "/api/day_trade_per_stock", code, isDemo = false)

    /** 演示曲线，结果标记为演示数据。 */
    fun fetchDayTradeDemo(
        context: Context, code: String
    ): Pair<DayTradePerStock?, String?> =
        fetchDayTradeCurve(context, "/api/day_trade_demo_curve", code, isDemo = true)

    /**
     * Checks run in this order: need_auth, then an explicit ok false, then a missing curve object,
     * each giving a null result with a message. ok defaults to true, so a reply without ok but
     * with a curve is accepted.
     */
    private fun fetchDayTradeCurve(
        context: Context, path: String, code: String, isDemo: Boolean
    ): Pair<DayTradePerStock?, String?> {
        // The code is trimmed and inserted into the query as is.
        val json = getJson(context, "$path?code=${code.trim()}")
        if (json.optBoolean("need_auth")) {
            ApiClient.notifyAuthExpired(context)
            return null to "请先登录"
        }
        if (!json.optBoolean("ok", true)) {
            return null to json.optString("error", json.optString("message", "未找到该股票数据"))
        }
        val c = json.optJSONObject("curve")
            ?: return null to "未找到该股票数据"
        // dates, wz and pv are read independently, so the lists may differ in length. Missing
        // arrays give empty lists, and non-numeric entries become NaN through optDouble.
        val dates = c.optJSONArray("dates") ?: JSONArray()
        val dl = (0 until dates.length()).map { dates.optString(it) }
        val wz = c.optJSONArray("wz") ?: JSONArray()
        val wzL = (0 until wz.length()).map { wz.optDouble(it) }
        val pv = c.optJSONArray("pv") ?: JSONArray()
        val pvL = (0 until pv.length()).map { pv.optDouble(it) }
        // Totals without a fallback (wz_final, pv_final, wz_pnl, pv_pnl) become NaN when missing,
        // and trade counts default to 0. isDemo comes from the caller, not from the reply.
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
            isDemo = isDemo
        ) to null
    }


    /** 网格收益率曲线回测。
     *  GET /api/grid_curve?code= → dates + 收益率/权益曲线 + 摘要指标 + disclaimer。 */
    fun fetchGridCurve(
        context: Context, code: String
    ): Pair<GridCurve?, String?> {
        // Uses the same auth, ok and parse order as the per-stock curve, but every field is
        // top-level. The whole body is wrapped, so any exception becomes the network text.
        return try {
            val json = getJson(context, "/api/grid_curve?code=${code.trim()}")
            if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                return null to "请先登录后再查看网格收益"
            }
            if (!json.optBoolean("ok", true)) {
                return null to json.optString("error", json.optString("message", "暂无该股票网格回测数据"))
            }
            // Local helper over the reply: a missing array gives an empty list, and a non-numeric
            // entry gives NaN.
            fun parseList(key: String): List<Double> {
                val arr = json.optJSONArray(key) ?: JSONArray()
                return (0 until arr.length()).map { arr.optDouble(it) }
            }
            val dates = ArrayList<String>()
            val da = json.optJSONArray("dates") ?: JSONArray()
            for (i in 0 until da.length()) dates.add(da.optString(i))
            // code falls back to the requested one when blank; the summary metrics default to 0.0
            // or 0.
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
        // Failure is signalled only by an error key, so an empty network-failure object passes
        // this check and yields an empty strategy with a null error.
        val json = getJson(context, "/api/daily-strategy")
        if (json.has("error")) {
            return DailyStrategy("", "", emptyList(), null, null, "") to
                json.optString("error", "获取失败")
        }
        val plans = mutableListOf<DsPlan>()
        val arr = json.optJSONArray("two_way_plans")
        // Non-object plans are skipped; all plan fields are kept as strings.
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
        // Builds a hit bucket from one period object. It prefers total_cnt over total for the
        // count and uses def when the label is blank; a null object gives null.
        fun bucket(obj: JSONObject?, def: String): DsHitBucket? = obj?.let {
            DsHitBucket(
                it.optBoolean("available", false),
                it.optString("label", "").ifBlank { def },
                it.optInt(if (it.has("total_cnt")) "total_cnt" else "total", 0),
                it.optInt("hit", 0),
                it.optString("text", "")
            )
        }
        // hit_rate supplies the week and month buckets; the labels passed here are used only when
        // the server omits one.
        var week: DsHitBucket? = bucket(hr?.optJSONObject("week"), "近半月")
        var month: DsHitBucket? = bucket(hr?.optJSONObject("month"), "近一月")
        val tWeek = ht?.optString("week", "").orEmpty()
        val tMonth = ht?.optString("month", "").orEmpty()
        // Non-blank text from hit_text replaces the bucket's own text.
        if (week != null && tWeek.isNotBlank()) week = week.copy(text = tWeek)
        if (month != null && tMonth.isNotBlank()) month = month.copy(text = tMonth)
        // When hit_rate has no bucket but hit_text has a non-blank line, a bucket is made with
        // available false, zero counts and that text. Example: with hit_rate absent and only a
        // week line in hit_text, week becomes (false, default label, 0, 0, that line) and month
        // stays null.
        if (week == null && !ht?.optString("week", "").isNullOrBlank())
            // ht!! holds here because the condition above is true only when ht is non-null.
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

    /**
     * need_auth is checked first. A reply without alerts then counts as failure, with the server's
     * error or the fixed text. alerts present but not an array gives an empty list with no error.
     */
    fun fetchPriceAlerts(context: Context): Pair<List<PriceAlert>, String?> {
        return try {
            val json = getJson(context, "/api/price-alerts")
            if (json.optBoolean("need_auth")) { ApiClient.notifyAuthExpired(context); return emptyList<PriceAlert>() to "请先登录" }
            if (!json.has("alerts")) return emptyList<PriceAlert>() to (json.optString("error", "获取失败"))
            val arr = json.optJSONArray("alerts") ?: return emptyList<PriceAlert>() to null
            val list = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Fields are positional: id defaults to 0, direction to below and active to true.
                PriceAlert(o.optInt("id"), o.optString("stock_code"), o.optString("stock_name"),
                    o.optDouble("target_price", 0.0), o.optString("direction", "below"),
                    o.optString("note", ""), o.optBoolean("active", true), o.optString("created_at", ""))
            }
            list to null
        } catch (e: Exception) { Log.w("StarYu", "fetchPriceAlerts 异常: ${e.message}"); emptyList<PriceAlert>() to "网络异常，请检查网络" }
    }

    /**
     * note is included only when non-blank. need_auth triggers the renewal notice first, and
     * success is the ok flag.
     */
    fun createPriceAlert(context: Context, code: String, name: String, targetPrice: Double, direction: String, note: String): Pair<Boolean, String?> {
        return try {
            val body = JSONObject().apply {
                put("stock_code", code); put("stock_name", name); put("target_price", targetPrice)
                put("direction", direction); if (note.isNotBlank()) put("note", note)
            }
            val json = postJson(context, "/api/price-alerts", body)
            if (json.optBoolean("need_auth")) { ApiClient.notifyAuthExpired(context); return false to "请先登录" }
            if (json.optBoolean("ok")) true to null else false to (json.optString("error", json.optString("message", "设置失败")))
        } catch (e: Exception) { false to "网络异常，请检查网络" }
    }

    /** 基本面数据：/api/stock/fundamental（行情、财报、PE 分位） */
    fun fetchFundamental(
        context: Context,
        code: String,
    ): Pair<Fundamental?, String?> {
        // No try is needed here: getJson absorbs network failures, and all reads below use opt*.
        val json = getJson(context, "/api/stock/fundamental?code=$code")
        val quoteObj = json.optJSONObject("quote")
        // Failure means neither a quote object nor a non-empty finance array is present. A reply
        // with only one of them is accepted, and the other half is null or empty.
        val financeArr = json.optJSONArray("finance")

        // 既没有 quote 也没有 finance → 视为失败
        if (quoteObj == null && (financeArr == null || financeArr.length() == 0)) {
            val err =
                when {
                    json.optBoolean("need_auth") -> "登录已过期，请重新登录"

                    json.has("error") -> json.optString("error", "基本面加载失败")

                    else -> "基本面加载失败"
                }
            return null to err
        }

        // quote is null when absent. price and change default to 0.0, while the valuation and
        // turnover figures stay nullable.
        val quote =
            quoteObj?.let {
                FundQuote(
                    it.optDouble("price", 0.0),
                    it.optDouble("chg_pct", 0.0),
                    optDoubleOrNull(it, "pe_ttm"),
                    optDoubleOrNull(it, "pb"),
                    optDoubleOrNull(it, "total_mv_yi"),
                    optDoubleOrNull(it, "circ_mv_yi"),
                    optDoubleOrNull(it, "turnover"),
                    optDoubleOrNull(it, "volume_ratio"),
                    it.optString("quote_time", ""),
                )
            }

        // Non-object finance rows are skipped; each ratio stays nullable, so missing report values
        // are not shown as zero.
        val finance =
            mutableListOf<FinPeriod>().apply {
                if (financeArr != null) {
                    for (i in 0 until financeArr.length()) {
                        val obj = financeArr.optJSONObject(i) ?: continue
                        add(
                            FinPeriod(
                                obj.optString("report_date", ""),
                                obj.optString("report_type", ""),
                                optDoubleOrNull(obj, "eps"),
                                optDoubleOrNull(obj, "bps"),
                                optDoubleOrNull(obj, "revenue"),
                                optDoubleOrNull(obj, "net_profit"),
                                optDoubleOrNull(obj, "revenue_yoy"),
                                optDoubleOrNull(obj, "net_profit_yoy"),
                                optDoubleOrNull(obj, "gross_margin"),
                                optDoubleOrNull(obj, "net_margin"),
                                optDoubleOrNull(obj, "roe"),
                                optDoubleOrNull(obj, "debt_ratio"),
                            ),
                        )
                    }
                }
            }

        // percentile is optional and is null when absent.
        val pctObj = json.optJSONObject("percentile")
        val percentile =
            pctObj?.let {
                FundPercentile(
                    it.optString("calc_date", ""),
                    optDoubleOrNull(it, "pe_percentile"),
                    optDoubleOrNull(it, "pe_current"),
                    it.optInt("lookback_days", 0),
                    it.optInt("sample_count", 0),
                )
            }

        // code falls back to the requested one when the reply has none; is_etf defaults to false.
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
        // An empty object, which is what getJson returns on network or parse failure, maps to an
        // error status. Any non-empty reply is parsed with ok defaulting to true.
        val json = getJson(context, "/api/xy/status")
        if (json.length() == 0) {
            return XyStatus(
                ok = false,
                status = "error",
                error = "网络不太顺，稍后再试",
            )
        }
        // quota is optional: without it, left is -2, daily is 1 and unlimited is false. A blank
        // error becomes null.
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
        // The user name is trimmed; the password is sent exactly as typed.
        val body =
            JSONObject()
                .put("xy_user", xyUser.trim())
                .put("xy_pwd", xyPwd)
        // The request is built directly instead of through postJson, so no need_signed check runs,
        // and it goes through ApiClient.getLong rather than ApiClient.get.
        val req =
            Request
                .Builder()
                .url("https://server.example/api/xy/bind")
                .header("Authorization", authHeader(context))
                .post(body.toString().toRequestBody(JSON))
                .build()
        return try {
            // Any body that is not a JSON object becomes an empty object, which reads as not ok.
            ApiClient.getLong(context).newCall(req).execute().use { resp ->
                val txt = resp.body?.string() ?: "{}"
                val json =
                    try {
                        JSONObject(txt)
                    } catch (e: JSONException) {
                        JSONObject()
                    }
                // ok gives its msg or a fixed success text; otherwise the text comes from error,
                // then msg, then the fixed text.
                if (json.optBoolean("ok")) {
                    true to json.optString("msg", "连接成功")
                } else {
                    false to json.optString("error", json.optString("msg", "连接没成功"))
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught; other exceptions reach the caller.
            Log.w("StarYu", "星耀绑定网络异常")
            false to "网络不太顺，稍后再试"
        }
    }

    /** 解绑 POST /api/xy/unbind。(ok, 文案) */
    fun unbindXy(context: Context): Pair<Boolean, String?> {
        // Sends an empty JSON object as the body and uses ApiClient.get, while bind and verify use
        // getLong. On failure only error is consulted, not msg.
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
        // Same request shape as unbind, but sent through getLong; the failure text falls back from
        // error to msg to the fixed text.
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
            /**
             * The DELETE request carries the id in the path and has no body.
             */
            val req =
                Request
                    .Builder()
                    .url("https://server.example/api/price-alerts/$id")
                    .header("Authorization", authHeader(context))
                    .delete()
                    .build()
            val resp = ApiClient.get(context).newCall(req).execute()
            /**
             * A non-JSON or empty body becomes an empty object, which gives the fixed
             * delete-failure text.
             */
            val txt = resp.body?.string() ?: "{}"
            val j = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
            when {
                // need_auth is checked before ok.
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
            // Any exception, including a network failure, gives the network text.
            false to "网络异常，请检查网络"
        }

}
