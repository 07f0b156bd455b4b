package com.fendavel.xingyu.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.fendavel.xingyu.network.ApiClient
import com.fendavel.xingyu.util.UpgradeChecker
import okhttp3.Request
import java.io.File

/**
 * 自研 APK 下载：下载到 apks/signal_manager.apk（先写 .tmp 再改名），记下待装标记，
 * 结束后交给 UpgradeChecker 清 downloading 标记并校验安装。
 */
class DownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra(EXTRA_URL)
        if (url.isNullOrBlank()) { stopSelf(startId); return START_NOT_STICKY }
        val vc = intent.getIntExtra(EXTRA_VC, 0)
        val vn = intent.getStringExtra(EXTRA_VN) ?: ""
        val ctx = applicationContext
        Thread {
            val apk = download(ctx, url, vc)
            Handler(Looper.getMainLooper()).post {
                UpgradeChecker.notifyDownloadEnd(ctx, apk != null)
                if (apk != null) UpgradeChecker.verifyAndInstall(ctx, apk, vc, vn)
                stopSelf(startId)
            }
        }.start()
        return START_NOT_STICKY
    }

    private fun download(ctx: Context, url: String, vc: Int): File? = try {
        val dir = File(ctx.getExternalFilesDir(null), "apks").apply { mkdirs() }
        val apk = File(dir, "signal_manager.apk")
        val tmp = File(dir, "signal_manager.apk.tmp")
        ctx.getSharedPreferences("upgrade_prefs", Context.MODE_PRIVATE).edit().putLong("pending_download", vc.toLong()).apply()
        ApiClient.get(ctx).newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            tmp.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
        }
        apk.delete()
        if (tmp.renameTo(apk)) apk else null
    } catch (e: Exception) {
        Log.w(TAG, "下载失败: ${e.message}")
        null
    }

    companion object {
        private const val TAG = "DownloadService"
        private const val EXTRA_URL = "apk_url"
        private const val EXTRA_VC = "version_code"
        private const val EXTRA_VN = "version_name"

        fun start(ctx: Context, apkUrl: String, versionCode: Int, versionName: String) {
            ctx.startService(Intent(ctx, DownloadService::class.java)
                .putExtra(EXTRA_URL, apkUrl).putExtra(EXTRA_VC, versionCode).putExtra(EXTRA_VN, versionName))
        }
    }
}
