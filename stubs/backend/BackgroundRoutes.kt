// Stand-in backend: push tokens, crash reports, the update feed (latest.json and its APK) and server TTS.
package com.fendavel.xingyu.stub

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin

/** What the background routes keep beyond users: crash reports and the version on offer. */
object Background {
    val crashReports = CopyOnWriteArrayList<JSONObject>()
    /** The texts the server voice was asked to speak. */
    val spoken = CopyOnWriteArrayList<String>()
    @Volatile var versionCode = 1
    @Volatile var versionName = "1.0"
    @Volatile var force = false
    fun apkName() = "xingyu-$versionCode.apk"
}

/** A mono 8 kHz 8-bit WAV: one short tone per character, pitched by its code point. */
private fun toneWav(text: String): ByteArray {
    val rate = 8000
    val pcm = ByteArrayOutputStream()
    for (ch in text) {
        val f = 300.0 + ch.code % 500
        for (i in 0 until rate * 3 / 20) pcm.write((128 + 90 * sin(2 * Math.PI * f * i / rate)).toInt())
    }
    val data = pcm.toByteArray()
    fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
    return "RIFF".toByteArray() + le(36 + data.size, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
        le(rate, 4) + le(rate, 4) + le(1, 2) + le(8, 2) + "data".toByteArray() + le(data.size, 4) + data
}

internal fun StandInBackend.backgroundRoutes() {
    post("/api/push-token") { c ->
        c.authed { u ->
            val token = c.body.optString("push_token")
            if (token.isBlank()) return@authed fail("缺少推送Token")
            u.extra["push_token_" + c.body.optString("platform")] = token
            json("success" to true)
        }
    }
    post("/api/crash/report") { c ->
        Background.crashReports.add(c.body)
        json("success" to true)
    }
    get("/app/latest.json") { _ ->
        json("versionCode" to Background.versionCode, "versionName" to Background.versionName,
            "apkUrl" to "$baseUrl/app/${Background.apkName()}", "force" to Background.force)
    }
    getPrefix("/app/") { c ->
        val name = c.path.substringAfterLast('/')
        if (name != Background.apkName()) Raw(404, "text/plain", ByteArray(0))
        else Raw(200, "application/vnd.android.package-archive", ByteArray(1_200_000) { (name.hashCode() + it * 31).toByte() })
    }
    post("/api/tts") { c ->
        val text = c.body.optString("text").trim()
        if (text.isEmpty()) Raw(400, "text/plain", ByteArray(0)) else Raw(200, "audio/wav", toneWav(text)).also { Background.spoken += text }
    }
}
