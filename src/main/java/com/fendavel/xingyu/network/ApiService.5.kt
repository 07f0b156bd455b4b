package com.fendavel.xingyu.network

import android.content.Context
import com.fendavel.xingyu.model.ChatMessage
import com.fendavel.xingyu.model.PortfolioDiag
import com.fendavel.xingyu.model.PortfolioHolding
import com.fendavel.xingyu.model.PortfolioQuotes
import com.fendavel.xingyu.model.ScreenerRow
import com.fendavel.xingyu.model.SearchResult
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 5 of the class ApiService, which holds the network calls for
// referrals, feedback, chat history, search, watchlist edits, screener results and portfolio views.
// Members used here, declared in other parts:
// private fun getJson(context: Context, path: String): JSONObject
// private fun postJson(context: Context, path: String, bodyJson: JSONObject): JSONObject
object ApiService {

    // ======================================================================
    // 邀请推广
    // ======================================================================

    /**
     * 拉邀请数据。
     * @return array(code, url, inviteCount, openedCount, totalRewardDays)
     *         未登录或异常时返回 null。
     */
    fun fetchReferral(context: Context): Array<Any>? {
        // The token check skips the request when there is no login, so logged-out users get null
        // without a network call and without triggering an auth-expired notice.
        val token = TokenStore.token(context)
        if (token.isNullOrBlank()) return null
        return try {
            val json = getJson(context, "/api/referral/my-code")
            // need_auth means the session has lapsed, so listeners are told through
            // notifyAuthExpired and the caller gets the same null as for no login.
            if (json.optBoolean("need_auth", false)) {
                ApiClient.notifyAuthExpired(context)
                null
            } else {
                val code = json.optString("referral_code", "")
                val count = json.optInt("invited_count", 0)
                val opened = json.optInt("opened_count", 0)
                val rewardDays = json.optInt("total_reward_days", 0)
                // A blank code still yields a usable register link, just without the ref
                // parameter.
                val url = if (code.isNotBlank()) "https://invite.example/register.html?ref=$code" else "https://invite.example/register.html"
                // Callers read this array by position, so the order code, url, inviteCount,
                // openedCount, totalRewardDays must stay in step with the doc above.
                arrayOf(code, url, count, opened, rewardDays)
            }
        } catch (e: Exception) {
            android.util.Log.w("StarYu", "邀请接口异常: ${e.message}")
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
        // Blank content is rejected here without any request, so the result is false.
        if (content.isBlank()) return false
        return try {
            // A blank category is sent as "建议". The other optional fields go out as empty strings
            // rather than being left out.
            val body = JSONObject()
                .put("content", content)
                .put("category", category.ifBlank { "建议" })
                .put("contact", contact)
                .put("stock_code", stockCode)
                .put("stock_name", stockName)
            val json = postJson(context, "/api/feedback", body)
            json.optBoolean("ok", false)
        } catch (e: Exception) {
            android.util.Log.w("StarYu", "提交反馈异常: ${e.message}")
            false
        }
    }

    /** GET /api/feedback/list —— 拉反馈列表，返回 list to error。 */
    fun fetchFeedbackList(context: Context): Pair<List<JSONObject>, String?> {
        val out = ArrayList<JSONObject>()
        return try {
            val json = getJson(context, "/api/feedback/list")
            val arr = json.optJSONArray("items") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole list.
                arr.optJSONObject(i)?.let { out.add(it) }
            }
            out to null
        } catch (e: Exception) {
            android.util.Log.w("StarYu", "拉取反馈异常: ${e.message}")
            out to "网络异常，请稍后再试"
        }
    }

    /** 对话历史：保存到本地（SharedPreferences） */
    fun saveChatHistory(context: Context, messages: List<ChatMessage>) {
        // Any failure while building or storing the history is silently dropped, and the
        // previously saved history stays as it was.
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
            // The whole list replaces the stored history on every save. apply() writes in the
            // background, so a load right after still sees the new value in memory.
            TokenStore.chatPrefs(context).edit().putString("chat_history", arr.toString()).apply()
        } catch (_: Exception) {}
    }

    fun loadChatHistory(context: Context): List<ChatMessage> {
        val out = ArrayList<ChatMessage>()
        try {
            val s = TokenStore.chatPrefs(context).getString("chat_history", "")
            // A missing or blank entry means no history yet, and an empty list is returned.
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
        return try {
            // URLEncoder uses form encoding, so a space in the keyword is sent as "+".
            val path = "/api/search?q=" + java.net.URLEncoder.encode(q, "UTF-8")
            val json = getJson(context, path)
            val arr = json.optJSONArray("results") ?: JSONArray()
            val out = ArrayList<SearchResult>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws on a non-object entry, and the whole search then reports
                // the network error text with an empty list.
                val item = arr.getJSONObject(i)
                out.add(SearchResult(item.optString("code"), item.optString("name")))
            }
            out to null
        } catch (e: Exception) {
            android.util.Log.w("StarYu", "搜索接口异常: ${e.message}")
            emptyList<SearchResult>() to "网络异常，请稍后再试"
        }
    }

    // ======================================================================
    // 关注池 / 健康检测 / 策略 / 选股
    // ======================================================================

    /** POST /api/watchlist/add —— 添加到自选股，返回 bool to error。 */
    fun addWatchlist(context: Context, code: String, name: String, costPrice: Double, positionPct: Double): Pair<Boolean, String?> {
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
                // The error text falls back from "error" to "message" to the default only when a
                // key is absent. A key present with an empty string yields an empty error text.
                false to json.optString("error", json.optString("message", "添加失败"))
            }
        } catch (e: Exception) {
            false to "网络异常，请稍后再试"
        }
    }

    /** POST /api/watchlist/remove —— 从自选股删除，返回 bool to error。 */
    fun removeWatchlist(context: Context, code: String): Pair<Boolean, String?> {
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
        return try {
            val body = JSONObject().put("code", code)
            // A null argument leaves that field out of the body, so only the supplied values are
            // sent.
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
        // This call and the param calls below have no try/catch, so network and parse exceptions
        // reach the caller.
        val path = "/api/check?code=" + java.net.URLEncoder.encode(code, "UTF-8")
        return getJson(context, path)
    }

    /** GET /api/market_strategy —— 大盘策略，返回 JSON 对象。 */
    fun fetchMarketStrategy(context: Context): JSONObject {
        return getJson(context, "/api/market_strategy")
    }

    // 网格参数：POST /api/grid-param {code}
    fun fetchGridParam(context: Context, code: String): JSONObject {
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
        val body = JSONObject().put("code", code).put("qty", qty)
        return postJson(context, "/api/pivot-condition-param", body)
    }

    // 分时数据：GET /api/pivot-timeshare?code=xxx，网络异常时返回 {_net_error: true}
    fun fetchPivotTimeshare(context: Context, code: String): JSONObject {
        return try {
            // Uri.encode turns a space into %20, unlike the URLEncoder used by search.
            getJson(context, "/api/pivot-timeshare?code=" + android.net.Uri.encode(code))
        } catch (e: Exception) {
            android.util.Log.w("StarYu", "分时数据接口异常: ${e.message}")
            // The leading underscore keeps this marker apart from fields in the server response,
            // so callers can tell a network failure from an empty payload.
            JSONObject().put("_net_error", true)
        }
    }

    /** POST /api/screener —— 选股，conditions=JSONArray, market=市场，返回 list to error。 */
    fun fetchScreener(context: Context, conditions: JSONArray, market: String): Pair<List<ScreenerRow>, String?> {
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
            android.util.Log.w("StarYu", "选股接口异常: ${e.message}")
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
        return try {
            val json = getJson(context, "/api/monitor/quotes")
            if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                // This placeholder uses the same shape as the network-failure result, and only the
                // error text differs.
                PortfolioQuotes(emptyList(), 0, 0.0, false, "", false) to "请先登录"
            } else {
                val arr = json.optJSONArray("items") ?: JSONArray()
                val list = ArrayList<PortfolioHolding>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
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
                        updateAt = (o.optString("date") + " " + o.optString("time")).trim(),
                    ))
                }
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
            android.util.Log.w("StarYu", "持仓看板接口异常: ${e.message}")
            PortfolioQuotes(emptyList(), 0, 0.0, false, "", false) to "网络异常，请稍后再试"
        }
    }

    /**
     * GET /api/portfolio -> holdings 列表（做持仓诊断列表），返回 (list, error)。
     */
    fun fetchPortfolioDiag(context: Context): Pair<List<PortfolioDiag>, String?> {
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
            android.util.Log.w("StarYu", "持仓诊断接口异常: ${e.message}")
            // Failures here return no error text, so callers see the same empty list as for no
            // holdings. This differs from fetchPortfolioQuotes.
            emptyList<PortfolioDiag>() to null
        }
    }

    /**
     * GET /api/portfolio/summary —— 持仓摘要：数量 + 有成本价的只数 + 总仓位，返回 (count, (costed, pct)) to error。
     */
    fun fetchPortfolioSummary(context: Context): Pair<Pair<Int, Pair<Int, Double>>, String?> {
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
                // Example: costs 10.5, 0 and missing with positions 20, 30 and missing give (3 to
                // (1 to 50.0)). The count includes every row, not just costed ones.
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    if (o.optDouble("cost_price", 0.0) > 0.0) costed++
                    pct += o.optDouble("position_pct", 0.0)
                }
                (arr.length() to (costed to pct)) to null
            }
        } catch (e: Exception) {
            // As with the diagnosis list, a failure looks like an empty portfolio, with zeros and
            // a null error.
            android.util.Log.w("StarYu", "持仓摘要接口异常: ${e.message}")
            (0 to (0 to 0.0)) to null
        }
    }
}
