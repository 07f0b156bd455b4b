package com.fendavel.xingyu.network

import android.content.Context
import android.util.Log
import com.fendavel.xingyu.model.BillItem
import com.fendavel.xingyu.model.BillSignal
import com.fendavel.xingyu.model.DayTradeHistStock
import com.fendavel.xingyu.model.DayTradeHistoryCurve
import com.fendavel.xingyu.model.DayTradeOppResult
import com.fendavel.xingyu.model.DayTradeOpportunity
import com.fendavel.xingyu.model.DayTradeTracking
import com.fendavel.xingyu.model.MembershipInfo
import com.fendavel.xingyu.model.ValueBill
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// ApiService: fetches the value bill, day-trade opportunities, chat replies, speech audio
// and membership status from the server.
object ApiService {

    private const val BASE_URL       = "https://api.example"
    // 价值账单
    private const val PATH_VALUE_BILL_V2 = "/api/value-bill"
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

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * 价值账单（只读展示）。
     * need_auth 时通知续登；失败返回空账单骨架 + 错误文案。
     */
    fun fetchValueBill(context: Context): Pair<ValueBill, String?> {
        val json = getJson(context, PATH_VALUE_BILL_V2)

        if (json.optBoolean("need_auth")) {
            ApiClient.notifyAuthExpired(context)
            // Empty skeleton returned on failure. It has zero counts, "—" as the rate, and no
            // items.
            return ValueBill(summary = "", note = "", stockCount = 0, signalCount = 0,
                directionWins = 0, directionWinRate = "—", items = emptyList()) to "请先登录"
        }

        if (!json.optBoolean("success")) {
            return ValueBill(summary = "", note = "", stockCount = 0, signalCount = 0,
                directionWins = 0, directionWinRate = "—", items = emptyList()) to
                (json.optString("error", json.optString("message", "获取失败")))
        }

        val summary  = json.optJSONObject("summary")
        val itemsArr = json.optJSONArray("items") ?: JSONArray()

        val items = (0 until itemsArr.length()).map { i ->
            val itm = itemsArr.getJSONObject(i)
            val sigArr = itm.optJSONArray("signals") ?: JSONArray()
            val signals = (0 until sigArr.length()).map { j ->
                val s = sigArr.getJSONObject(j)
                BillSignal(
                    signalType     = s.optString("signal_type"),
                    date           = s.optString("date"),
                    signalPrice    = s.optDouble("signal_price", 0.0),
                    close          = if (s.isNull("close")) null else s.optDouble("close"),
                    gainPct        = if (s.isNull("gain_pct")) null else s.optDouble("gain_pct"),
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

        val avoidance = json.optJSONObject("avoidance")

        return ValueBill(
            summary          = json.optString("generated_at"),
            note             = json.optString("disclaimer"),
            stockCount       = summary?.optInt("stock_count", 0) ?: 0,
            signalCount      = summary?.optInt("signal_count", 0) ?: 0,
            directionWins    = summary?.optInt("direction_wins", 0) ?: 0,
            directionWinRate = summary?.optString("direction_win_rate", "—") ?: "—",
            items            = items,
            dodgeSoldCount   = avoidance?.optInt("sold_count", 0) ?: 0,
            dodgeCount       = avoidance?.optInt("dodge_count", 0) ?: 0,
            dodgeAvgPct      = if (avoidance?.isNull("avg_dodge_pct") != false) 0.0 else avoidance.optDouble("avg_dodge_pct", 0.0),
            dodgeBigCount    = avoidance?.optInt("big_dodge_count", 0) ?: 0,
            dodgeBigPct      = if (avoidance?.isNull("big_dodge_pct") != false) 0.0 else avoidance.optDouble("big_dodge_pct", 0.0),
            dodgeNote        = avoidance?.optString("note", "") ?: ""
        ) to null
    }

    /**
     * 拉取做T出手窗。
     * need_auth 时通知续登并返回"请先登录"；ok=false 时返回服务端错误文案。
   */
    fun fetchDayTradeOpportunity(context: Context): Pair<DayTradeOppResult?, String?> {
        val json = getJson(context, PATH_DAY_TRADE_OPPORTUNITY)
        // need_auth is checked before ok, so an expired session always reports "请先登录".
        if (json.optBoolean("need_auth")) { ApiClient.notifyAuthExpired(context); return null to "请先登录" }
        // ok defaults to true here, so a reply without the field counts as success. fetchValueBill
        // instead fails unless success is present and true.
        if (!json.optBoolean("ok", true)) return null to json.optString("error", json.optString("message", "获取失败"))
        // 解析条目
        val itemsArr = json.optJSONArray("items") ?: JSONArray()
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
        // tracking stays null when the response has no tracking_summary block.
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
        return DayTradeOppResult(
            items = items,
            disclaimer = json.optString("disclaimer", ""),
            marketTime = json.optString("market_time", ""),
            isTrading = json.optBoolean("is_trading", false),
            trackingSummary = tracking,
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
        return try {
            val body = JSONObject().put("message", message)
            val json = postJson(context, PATH_GENERAL_CS_CHAT, body)
            // reply is checked before need_auth, so a response that carries both returns the reply
            // and does not signal expiry.
            if (json.has("reply")) {
                json.optString("reply") to null
            } else if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                null to "请先登录"
            } else {
                null to json.optString("error", json.optString("message", "客服暂时休息，请稍后再试"))
            }
        } catch (e: Exception) {
            Log.w("StarYu", "客服接口异常: ${e.message}")
            null to "网络异常，请稍后再试"
        }
    }

    // 流式对话：逐行读取 SSE 的 "data:" 帧，t 为文字增量，遇 [DONE] 结束。返回拼接后的全文
   @Throws(IOException::class, JSONException::class)
    fun chatStream(context: Context, message: String, onDelta: (String) -> Unit): String {
        val sb = StringBuilder()
        try {
            // stream=true is the only difference from the chat request body.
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
                    // readUtf8Line returns null at end of stream, which ends the loop.
                    val line = source.readUtf8Line() ?: break
                    if (!line.startsWith("data:")) continue
                    // Drops the five characters of "data:", and trim removes an optional space.
                    // For example, "data: {"t":"好"}" becomes {"t":"好"}.
                    val payload = line.substring(5).trim()
                    if (payload == "[DONE]") break
                    // A malformed frame, or an exception thrown by onDelta, skips only that frame.
                    // The text is appended before onDelta runs, so a throwing callback still
                    // leaves it in the returned string.
                    try {
                        val obj = JSONObject(payload)
                        val t = obj.optString("t")
                        if (t.isNotEmpty()) { sb.append(t); onDelta(t) }
                    } catch (_: Exception) { /* 跳过解析或回调失败的帧 */ }
                }
            }
        } catch (e: Exception) {
            Log.w("StarYu", "客服流式接口异常: ${e.message}")
            // Unlike chat, failures are logged and rethrown, so callers must handle IOException
            // and JSONException.
            throw e
        }
        return sb.toString()
    }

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
                // An empty body is treated as failure, and no file is written.
                if (bytes.isEmpty()) return null
                // Each call writes a new file in cacheDir. Nothing here deletes it, so the caller
                // owns the returned file.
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
        return try {
            val json = getJson(context, PATH_MEMBERSHIP_INFO)
            if (json.optBoolean("need_auth")) {
                ApiClient.notifyAuthExpired(context)
                return MembershipInfo() to "请先登录"
            }
            // 有 membership 子对象时从中取值；vip_plan 缺则取 plan，vip_until 缺则取 expire
            val m = json.optJSONObject("membership") ?: json
            // optString returns "" for an absent key, so a missing or blank vip_plan falls back to
            // plan.
            val plan   = m.optString("vip_plan").ifBlank { m.optString("plan", "") }
            val expire = m.optString("vip_until").ifBlank { m.optString("expire", "") }
            val signed = m.optBoolean("is_signed", false)
            // VIP 判定：vip_active 为真，或有套餐且到期日在今天之后
            val vip = m.optBoolean("vip_active", false) ||
                (plan.isNotBlank() && expire.isNotBlank() && isFuture(expire))
            // 已签约或 VIP 有效都算会员
            val active = signed || vip
            val ws = m.optJSONObject("wealth_star")
            MembershipInfo(
                plan = plan,
                expire = expire,
                vip = active,
                signed = signed,
                vipActive = vip,
                signedDate = m.optString("signed_date", ""),
                price = ws?.optString("price", "") ?: "",
                dailyPrice = ws?.optString("daily_price", "") ?: ""
            ) to null
        } catch (e: Exception) {
            Log.w("StarYu", "会员接口异常: ${e.message}")
            // Unlike need_auth, a failure here returns default info with no error text.
            MembershipInfo() to null   // 异常时返回默认会员信息
        }
    }

    private fun isFuture(vipUntil: String): Boolean {
        return try {
            // SimpleDateFormat is not thread-safe, so a new one is built per call. The parse uses
            // the device time zone, and a string with trailing text is read from its date prefix
            // only.
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
            val d = fmt.parse(vipUntil) ?: return false
            // The parsed value is midnight at the start of that day. An expiry equal to today's
            // date is therefore already past and returns false, and an unparsable string also
            // returns false.
            d.after(java.util.Date())
        } catch (e: Exception) { false }
    }
}
