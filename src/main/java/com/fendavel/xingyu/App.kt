package com.fendavel.xingyu

import android.app.Application
import android.util.Log
import cn.jpush.android.api.JPushInterface
import com.fendavel.xingyu.daily.AppForeground
import com.fendavel.xingyu.network.ApiClient
import com.fendavel.xingyu.service.JiguangReporter
import com.fendavel.xingyu.util.Notifier
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifier.createChannels(this)
        // Registration failures are swallowed so they cannot stop the rest of startup, including
        // the JPush init.
        runCatching { registerActivityLifecycleCallbacks(AppForeground) }
        runCatching { registerActivityLifecycleCallbacks(StarBubbleFloater) }
        // 崩溃上报：先取出原有的 default handler，上报后再交给它
        installCrashReporter()
        // 极光推送：init + Registration ID 上报
        // 必须 try-catch Throwable：JPush 初始化失败不能阻塞主进程
        runCatching {
            JPushInterface.setDebugMode(false)
            JPushInterface.init(this)
            JiguangReporter.start(this)
        }.onFailure { e ->
            runCatching { Log.w("StarYu", "JPush init 失败: ${e.message ?: e}") }
        }
    }

    /**
     * 安装轻量级崩溃上报：未捕获异常时同步 POST 堆栈、线程名、版本号和时间戳到后端，
     * 然后交给原有的 default handler。
     */
    // 静默单次 POST —— 异常上报不应抛回去影响主流程（只 try-catch Throwable，不 parse 响应）。
    private fun installCrashReporter() {
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // 上报失败也不应阻塞正常 crash 流程
            runCatching {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val body = JSONObject().apply {
                    // Capped at 8000 characters to keep the request body bounded.
                    put("stack", sw.toString().take(8000))
                    put("thread", thread?.name ?: "unknown")
                    // Falls back to "unknown" both when the lookup throws and when versionName is
                    // null.
                    put("app_version", try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { null } ?: "unknown")
                    put("ts", System.currentTimeMillis())
                }.toString()
                // newBuilder 复用 ApiClient 的连接池，只缩短超时
                val client = ApiClient.get(this).newBuilder()
                    .writeTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                    .build()
                val req = Request.Builder()
                    .url("https://api.example/api/crash/report")
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                // Runs on its own thread, because the platform refuses network calls on the main
                // thread, where most crashes happen. The crashing thread waits for it; the 3 s
                // timeouts limit the delay, and any network error is swallowed by runCatching.
                thread { runCatching { client.newCall(req).execute().close() } }.join()
            }
            // Runs even if reporting failed. If no handler existed before, nothing further is
            // called here.
            default?.uncaughtException(thread, throwable)
        }
    }
}
