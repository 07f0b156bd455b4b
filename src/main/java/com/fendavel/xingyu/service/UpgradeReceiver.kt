/*
 * Handles the app's own package-replaced broadcast. It deletes downloaded APK files, clears the
 * pending_download preference and relaunches the main screen. Each step swallows its own failure,
 * so a failure in one step does not block the next.
 */
package com.fendavel.xingyu.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * 应用升级替换完成（ACTION_MY_PACKAGE_REPLACED）后：
 *
 *  - 清理已下载的 APK 缓存；
 *  - 清除 upgrade_prefs.pending_download 标识；
 *  - 在主线程拉起首页。
 */
class UpgradeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        Log.i("UpgradeReceiver", "应用已完成升级替换，执行清理+自动重启")
        // 1. 清理已下载的 APK 缓存
        try {
            val dir = java.io.File(context.getExternalFilesDir(null), "apks")
            // listFiles returns null when the directory is missing, and each delete is wrapped so
            // one failure does not stop the others.
            dir.listFiles()?.forEach { f -> kotlin.runCatching { f.delete() } }
        } catch (_: Exception) { }
        // 2. 清除待清理标识
        try {
            context.getSharedPreferences("upgrade_prefs", Context.MODE_PRIVATE).edit().remove("pending_download").apply()
        } catch (_: Exception) { }
        // 3. 拉起首页
        Handler(Looper.getMainLooper()).post {
            kotlin.runCatching {
                val launch = Intent(context, com.fendavel.xingyu.ui.MainActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a receiver context, and
                    // CLEAR_TASK makes it the only activity in the task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                context.startActivity(launch)
            }
        }
    }
}
