// Stand-in backend: login by SMS code, registration, agreement and membership.
package com.fendavel.xingyu.stub

import java.time.LocalDate
import kotlin.random.Random

internal fun StandInBackend.authRoutes() {
    post("/api/sms/send") { c ->
        val phone = c.body.optString("phone")
        if (!Regex("1\\d{10}").matches(phone)) return@post fail("手机号格式不正确")
        smsCodes[phone] = Random.nextInt(100000, 1000000).toString()
        json("success" to true)
    }
    fun session(c: Call, referral: String?): Any {
        val phone = c.body.optString("phone")
        val code = smsCodes[phone]
        if (code == null || code != c.body.optString("code")) return fail("验证码错误或已过期")
        smsCodes.remove(phone)
        val token = issueToken(phone)
        if (referral != null) user(phone).referralCode = referral
        return json("success" to true, "token" to token, "user" to json("phone" to phone))
    }
    post("/api/login") { c -> session(c, null) }
    post("/api/register") { c -> session(c, c.body.optString("referral_code").ifBlank { "" }) }
    post("/api/agreement/accept") { c ->
        c.user?.extra?.put("agreed_at", c.body.optLong("ts"))
        json("success" to true)
    }
    get("/api/membership/info") { c ->
        c.authed { u ->
            json("membership" to json(
                "vip_plan" to u.vipPlan, "vip_until" to u.vipUntil, "is_signed" to u.signed,
                "vip_active" to (u.vipUntil.isNotBlank() && LocalDate.parse(u.vipUntil).isAfter(LocalDate.now())),
                "signed_date" to (if (u.signed) LocalDate.now().toString() else ""),
                "wealth_star" to json("price" to "500", "daily_price" to "16.67")
            ))
        }
    }
}
