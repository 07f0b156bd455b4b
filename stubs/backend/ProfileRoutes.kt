// Stand-in backend: the assistant chat (SSE), speech recognition, feedback, referral code, the XY
// account binding and the portfolio diagnosis/summary, from what each user has written.
package com.fendavel.xingyu.stub

import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private fun now() = LocalDateTime.now().format(TS)

/** The assistant's answer to [msg]: the quote of a stock it names, else a pointer to the app's pages. */
internal fun chatReply(msg: String): String {
    val hit = Market.stocks.entries.firstOrNull { msg.contains(it.key) || msg.contains(it.value) }
    if (hit != null) {
        val q = Market.quote(hit.key)
        val sign = if (q.changePct >= 0) "+" else ""
        return "${q.name}（${q.code}）最新价 ${"%.2f".format(q.price)} 元，较前一日 $sign${"%.2f".format(q.changePct)}%。" +
            "想看走势可以在自选里点开它。以上为客观行情展示，仅供参考，不构成投资建议。"
    }
    return "收到你的问题：「${msg.trim()}」。小星星建议先在首页和「我的」页找对应入口看看。以上内容仅供参考，不构成投资建议。"
}

/** "录音 N 秒": the length a PCM WAV's header gives (data size / byte rate); null when it is no WAV. */
internal fun asrText(wav: ByteArray): String? {
    if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" || String(wav, 8, 4, Charsets.US_ASCII) != "WAVE") return null
    val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    var i = 12; var byteRate = 0
    while (i + 8 <= wav.size) {
        val id = String(wav, i, 4, Charsets.US_ASCII); val len = b.getInt(i + 4)
        if (id == "fmt ") byteRate = b.getInt(i + 16)
        if (id == "data" && byteRate > 0) return "录音 ${"%.1f".format(minOf(len, wav.size - i - 8).toDouble() / byteRate)} 秒"
        i += 8 + len
    }
    return null
}

/** Health score of a holding from its last 20 bars: trend against MA20 plus the 5/20-day change. */
private fun diag(row: WatchRow): JSONObject {
    val bars = Market.bars(row.code, 21)
    val close = bars.last().close
    val chg5 = r2((close / bars[bars.size - 6].close - 1) * 100)
    val chg20 = r2((close / bars.first().close - 1) * 100)
    val ma20 = bars.takeLast(20).sumOf { it.close } / 20
    val score = (60 + (if (close >= ma20) 15 else -15) + chg5 * 2 + chg20).toInt().coerceIn(0, 100)
    val grade = when { score >= 80 -> "A"; score >= 65 -> "B"; score >= 50 -> "C"; else -> "D" }
    val label = when { close >= ma20 && chg5 >= 0 -> "趋势向上"; close >= ma20 -> "高位震荡"; chg5 >= 0 -> "低位企稳"; else -> "走势偏弱" }
    return json("code" to row.code, "name" to row.name, "score" to score, "grade" to grade, "label" to label,
        "chg_5d" to chg5, "chg_20d" to chg20).apply {
        if (row.costPrice > 0) put("profit_pct", r2((close / row.costPrice - 1) * 100))
    }
}

@Suppress("UNCHECKED_CAST")
private fun xyOf(u: User) = u.extra["xy"] as MutableMap<String, String>?

internal fun StandInBackend.profileRoutes() {
    post("/api/chat") { c ->
        c.authed { _ ->
            val reply = chatReply(c.body.optString("message"))
            if (!c.body.optBoolean("stream")) return@authed json("reply" to reply)
            val sse = StringBuilder()
            reply.chunked(6).forEach { sse.append("data: ").append(json("t" to it)).append("\n\n") }
            sse.append("data: [DONE]\n\n")
            Raw(200, "text/event-stream; charset=utf-8", sse.toString().toByteArray(Charsets.UTF_8))
        }
    }
    post("/api/asr") { c ->
        c.authed { _ -> asrText(c.bytes)?.let { json("ok" to true, "text" to it) } ?: fail("不是 WAV 音频") }
    }
    post("/api/feedback") { c ->
        c.authed { u ->
            val content = c.body.optString("content").trim()
            if (content.isEmpty()) return@authed fail("内容不能为空")
            u.feedback.add(json("content" to content, "category" to c.body.optString("category"),
                "contact" to c.body.optString("contact"), "stock_code" to c.body.optString("stock_code"),
                "stock_name" to c.body.optString("stock_name"), "created_at" to now(), "status" to "unread", "reply" to ""))
            json("ok" to true)
        }
    }
    get("/api/feedback/list") { c -> c.authed { u -> json("ok" to true, "items" to arr(u.feedback.reversed())) } }
    get("/api/referral/my-code") { c ->
        c.authed { u ->
            val code = "XY" + u.phone.takeLast(6)
            val invited = users.values.count { it.referralCode == code }
            // registration gives 5 days for each of the first 10 friends; nothing here records account openings
            json("referral_code" to code, "invited_count" to invited, "opened_count" to 0,
                "total_reward_days" to minOf(invited, 10) * 5)
        }
    }
    get("/api/xy/status") { c ->
        c.authed { u ->
            val xy = xyOf(u)
            if (xy == null) json("ok" to true, "bound" to false, "need_bind" to true, "can_use_default" to u.signed)
            else json("ok" to true, "bound" to true, "need_bind" to false, "can_use_default" to u.signed,
                "masked" to xy.getValue("user").let { it.take(3) + "****" + it.takeLast(2) },
                "status" to xy.getValue("status"), "last_msg" to xy.getValue("last_msg"), "last_ok_at" to xy.getValue("last_ok_at"))
        }
    }
    post("/api/xy/bind") { c ->
        c.authed { u ->
            val user = c.body.optString("xy_user").trim(); val pwd = c.body.optString("xy_pwd")
            if (user.isEmpty() || pwd.isEmpty()) return@authed fail("账号和密码都要填")
            u.extra["xy"] = mutableMapOf("user" to user, "status" to "ok", "last_msg" to "绑定成功", "last_ok_at" to now())
            json("ok" to true, "msg" to "连接成功")
        }
    }
    post("/api/xy/verify") { c ->
        c.authed { u ->
            val xy = xyOf(u) ?: return@authed fail("还没绑定星耀账号")
            xy["status"] = "ok"; xy["last_msg"] = "校验通过"; xy["last_ok_at"] = now()
            json("ok" to true, "msg" to "可用")
        }
    }
    post("/api/xy/unbind") { c ->
        c.authed { u -> if (u.extra.remove("xy") != null) json("ok" to true, "msg" to "已解除") else fail("还没绑定星耀账号") }
    }
    // 持仓诊断 is advisor content: need_signed unless the user is a signed advisor client.
    get("/api/portfolio") { c ->
        c.authed { u ->
            if (!u.signed) return@authed json("ok" to false, "need_signed" to true, "error" to "持仓诊断为签约投顾专享")
            json("ok" to true, "holdings" to arr(u.watchlist.map { diag(it) }))
        }
    }
    get("/api/portfolio/summary") { c ->
        c.authed { u ->
            json("ok" to true, "portfolio" to arr(u.watchlist.map {
                json("code" to it.code, "name" to it.name, "cost_price" to it.costPrice, "position_pct" to it.positionPct)
            }))
        }
    }
}
