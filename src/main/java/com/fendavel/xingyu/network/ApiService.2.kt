package com.fendavel.xingyu.network

import android.content.Context
import android.util.Log
import com.fendavel.xingyu.model.AiBlock
import com.fendavel.xingyu.model.AnnItem
import com.fendavel.xingyu.model.FinDeep
import com.fendavel.xingyu.model.FinDeepItem
import com.fendavel.xingyu.model.FinQuarter
import com.fendavel.xingyu.model.FinRatio
import com.fendavel.xingyu.model.FinYear
import com.fendavel.xingyu.model.GainBucket
import com.fendavel.xingyu.model.GroupStat
import com.fendavel.xingyu.model.RecentSignal
import com.fendavel.xingyu.model.ReviewOverall
import com.fendavel.xingyu.model.ReviewStats
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// Wraps the app's backend API calls: financial detail, AI blocks, announcements, K-line data,
// T0 history, push-token reporting and review statistics, with their JSON parsing helpers.
// getJson(context, path) and postJson(context, path, bodyJson) are declared elsewhere in this object.
object ApiService {

    /**
     * 拉取个股深度财务数据：营收/净利明细、毛利率/净利率/研发占比（含同比·环比）、
     * 每股收益、历年与季度数据。
     */
    fun fetchFinDeep(context: Context, code: String): Pair<FinDeep?, String?> {
        val json = getJson(context, "/api/watchlist/fin_deep?code=${URLEncoder.encode(code, "UTF-8")}")
        val data = json.optJSONObject("data")
        // Success needs both ok=true and a data object; ok=true without data still takes the error
        // branch.
        return if (json.optBoolean("ok") && data != null) {
            val items = mutableListOf<FinDeepItem>()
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
            // need_auth is checked before error, so an expired login shows the re-login message
            // even when an error text is also present.
            null to when {
                json.optBoolean("need_auth") -> "登录已过期，请重新登录"
                json.has("error") -> json.optString("error", "财报加载失败")
                else -> "财报加载失败"
            }
        }
    }

    private fun parseFinRatio(data: JSONObject, key: String): FinRatio {
        // A missing ratio object gives a default-constructed FinRatio instead of null.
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
        val blocks = mutableListOf<AiBlock>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val tag = o.optString("tag", "").trim()
            val body = o.optString("body", "").trim()
            // Blocks with a blank tag or body are dropped, so a reply whose blocks are all blank
            // returns an empty list with a null error, which counts as success.
            if (tag.isEmpty() || body.isEmpty()) continue
            // A missing tone defaults to "info".
            blocks.add(AiBlock(tag = tag, tone = o.optString("tone", "info"), body = body))
        }
        return blocks to null
    }

    /**
     * 拉取公告列表，只取展示字段。days 为回溯天数。
     */
    fun fetchAnns(context: Context, code: String, days: Int = 120): Pair<List<AnnItem>, String?> {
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
        val arr = obj.optJSONArray(key) ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            // Non-string elements are converted to text, so the number 5 becomes "5".
            val v = arr.optString(i, "").trim()
            if (v.isNotEmpty()) out.add(v)
        }
        return out
    }

    // 字段缺失或为 null 时返回 null，以区分"无数据"与 0.0。
    private fun optDoubleOrNull(obj: JSONObject, key: String): Double? =
        if (obj.has(key) && !obj.isNull(key)) obj.optDouble(key, 0.0) else null

    // ==================== K线 ====================
    fun fetchKline(context: Context, code: String, day: Int = 120): JSONObject {
        // The day parameter is sent as the days query field.
        return getJson(context, "/api/kline?code=${URLEncoder.encode(code, "UTF-8")}&days=$day")
    }

    fun fetchT0History(context: Context, code: String): JSONObject {
        return try {
            // The code goes into the path, so URLEncoder turns "/" into %2F and the code stays a
            // single path segment.
            getJson(context, "/api/t0_curve/${java.net.URLEncoder.encode(code, "UTF-8")}")
        } catch (e: Exception) {
            Log.w("StarYu", "T0历史接口异常: ${e.message}")
            // Network or parse failures become an object carrying _net_error=true, so this call
            // never throws and callers can tell a failure apart from an empty reply.
            JSONObject().put("_net_error", true)
        }
    }

    // ==================== 推送Token ====================

    /**
     * 上报推送 Token 到服务端（传入 Token 值，与 user_id 一同提交）
     */
    fun reportPushToken(context: Context, userId: String, pushToken: String, platform: String): Boolean {
        val body = JSONObject()
            .put("user_id", userId)
            .put("push_token", pushToken)
            .put("platform", platform)
        return try {
            val response = postJson(context, "/api/push-token", body)
            // Only an explicit success=true counts, and any exception gives false, so callers get
            // a plain Boolean and never an exception.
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
        val json = getJson(context, "/api/review/stats")
        if (!json.optBoolean("success")) {
            // The placeholder uses 0 counts and "—" rates. The error text falls back from error to
            // message and then to a fixed string.
            return ReviewStats("", ReviewOverall(0, 0, 0, "—", "—", "—", "—", 0, 0, ""),
                emptyList(), emptyList(), emptyList(), emptyList()) to
                json.optString("error", json.optString("message", "获取失败"))
        }

        // A missing overall object still counts as success and yields zero counts and "—" rates.
        val o = json.optJSONObject("overall")
        val overall = ReviewOverall(
            total = o?.optInt("total", 0) ?: 0,
            trackedWithClose = o?.optInt("tracked_with_close", 0) ?: 0,
            directionWins = o?.optInt("direction_wins", 0) ?: 0,
            directionWinRate = o?.optString("direction_win_rate", "—") ?: "—",
            profitRate = o?.optString("profit_rate", "—") ?: "—",
            avgMaxGain = o?.optString("avg_max_gain", "—") ?: "—",
            avgMaxLoss = o?.optString("avg_max_loss", "—") ?: "—",
            hitTarget = o?.optInt("hit_target", 0) ?: 0,
            hitStop = o?.optInt("hit_stop", 0) ?: 0,
            note = o?.optString("note", "") ?: "",
        )

        // json is non-null here, so this is the same as optString with "" as fallback.
        val generatedAt = json.optStringOr("generated_at", "")
        val byQuality = parseGroups(json, "by_quality")
        val byStrategy = parseGroups(json, "by_strategy")
        val gainDistArr = json.optJSONArray("gain_dist")
        // gain_dist 缺失时不解析 recent，分档与最近信号均返回空列表。
        if (gainDistArr == null) {
            return ReviewStats(generatedAt, overall, byQuality, byStrategy, emptyList(), emptyList()) to null
        }
        // 涨幅分档：解析 label + count
        val gainBuckets = mutableListOf<GainBucket>()
        for (i in 0 until gainDistArr.length()) {
            // getJSONObject throws JSONException when an element is not an object, and nothing
            // here catches it, so the exception leaves fetchReviewStats instead of the row being
            // skipped.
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
        val recent = mutableListOf<RecentSignal>()
        for (i in 0 until recentArr.length()) {
            val item = recentArr.getJSONObject(i)
            recent.add(
                RecentSignal(
                    code = item.optString("code"),
                    name = item.optString("name"),
                    signalType = item.optString("signal_type"),
                    date = item.optString("date"),
                    signalPrice = item.optDouble("signal_price", 0.0),
                    close = if (item.isNull("close")) null else item.optDouble("close"),
                    gainPct = if (item.isNull("gain_pct")) null else item.optDouble("gain_pct"),
                    outcome = if (item.isNull("outcome")) null else item.optString("outcome"),
                )
            )
        }
        return ReviewStats(generatedAt, overall, byQuality, byStrategy, gainBuckets, recent) to null
    }

    // JSON 字段取值，对象为 null 时返回兜底值
    private fun JSONObject?.optStringOr(key: String, fallback: String = ""): String {
        return this?.optString(key, fallback) ?: fallback
    }

    private fun parseGroups(json: JSONObject, key: String): List<GroupStat> {
        val arr = json.optJSONArray(key) ?: return emptyList()
        val out = mutableListOf<GroupStat>()
        for (i in 0 until arr.length()) {
            // Same rule as the gain_dist loop: a non-object row throws instead of being skipped.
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
}
