package com.fendavel.xingyu.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * 共享 OkHttpClient。系统属性 xingyu.base_url 有值时，发往后端各域名的请求改发到该地址
 * （换 scheme/host/port，保留路径与查询）；未设置时按代码里的域名请求。
 */
object ApiClient {

    private val HOSTS = setOf(
        "app.example", "api.example", "app-server.example",
        "server.example", "updates.example", "tts-server.example"
    )

    // 读超时放宽到 60 秒，流式对话（SSE）逐帧到达
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val req = chain.request()
                val to = rewrite(req.url)
                chain.proceed(if (to == null) req else req.newBuilder().url(to).build())
            }
            .build()
    }

    private val lastToast = HashMap<String, Pair<Context, Long>>()

    fun get(ctx: Context): OkHttpClient = client

    /** 慢接口（绑定/校验账号）：更长超时，共用连接池 */
    fun getLong(ctx: Context): OkHttpClient = get(ctx).newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** 给 HttpURLConnection 用的同一改写 */
    fun url(u: String): String = u.toHttpUrlOrNull()?.let { rewrite(it) }?.toString() ?: u

    private fun rewrite(u: HttpUrl): HttpUrl? {
        if (u.host !in HOSTS) return null
        val base = System.getProperty("xingyu.base_url")?.trim()?.toHttpUrlOrNull() ?: return null
        return u.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
    }

    /** 服务端答 need_auth：会话已失效，清掉 token 并提示重新登录 */
    fun notifyAuthExpired(ctx: Context) {
        runCatching { TokenStore.clear(ctx) }
        toastThrottled(ctx, "登录已过期，请重新登录")
    }

    /** 服务端答 need_signed：提示需先签约 */
    fun notifyNeedSigned(ctx: Context) {
        toastThrottled(ctx, "该功能需签约财富星后使用")
    }

    // 同一提示 5 秒内只弹一次；在主线程弹出，任何异常都吞掉
    private fun toastThrottled(ctx: Context, msg: String) {
        runCatching {
            val app = ctx.applicationContext ?: ctx
            val now = SystemClock.elapsedRealtime()
            synchronized(lastToast) {
                val last = lastToast[msg]
                if (last != null && last.first === app && now - last.second < 5_000) return
                lastToast[msg] = app to now
            }
            Handler(Looper.getMainLooper()).post {
                runCatching { Toast.makeText(app, msg, Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
