/*
 * Fetches a remote JSON version manifest and, when its versionCode is higher than the installed
 * one, offers an update or install dialog. The network work runs on background threads started by
 * check, checkManually and handlePendingInstall, and every dialog is posted to the main looper.
 * SharedPreferences hold the state these calls share: the postponed version and when it was
 * postponed, a downloading flag with its start time, and a pending_download marker. startDownload
 * sets the flag before handing off to DownloadService, and notifyDownloadEnd clears it. A cached
 * apks/signal_manager.apk is reused only if it is larger than 1,000,000 bytes and its archive
 * versionCode equals the target.
 */
package com.fendavel.xingyu.util

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.fendavel.xingyu.network.ApiClient
import com.fendavel.xingyu.service.DownloadService
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 版本检查与升级。
 *
 * 流程：
 *   1. [check] 拉取 [CHECK_URL] 的版本信息
 *   2. 远程 versionCode > 本地 → 弹更新对话框（非强制时可点「稍后」，72 小时内同版本不再提示）
 *   3. 点击更新 → DownloadService 下载到 apks/signal_manager.apk
 *   4. [verifyAndInstall] 校验版本后拉起系统安装器
 *
 * 弹窗经 Handler(Looper.getMainLooper()) 切到主线程。
 */
object UpgradeChecker {

    private const val TAG = "UpgradeChecker"
    private const val PREFS = "upgrade_prefs"
    /**
     * Holds the remoteCode the user postponed, and KEY_DISMISSED_AT holds the time in epoch
     * millis; check reads both together.
     */
    private const val KEY_DISMISSED = "dismissed_version"
    private const val KEY_DISMISSED_AT = "dismissed_at"
    private const val APK_DIR = "apks"
    private const val CHECK_URL = "https://updates.example/app/latest.json"

    /**
     * Returns parsed JSON only on HTTP 200; any other status, an 8-second timeout or a JSON parse
     * error yields null, which every caller treats as "no information".
     */
    private fun fetchRemoteVersion(): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(ApiClient.url(CHECK_URL)).openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.requestMethod = "GET"
            if (conn.responseCode == 200) {
                val text = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                JSONObject(text)
            } else {
                conn.disconnect()
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "版本检查失败: ${e.message}")
            null
        } finally { conn?.disconnect() }   // also when reading the reply fails
    }

    /**
     * Falls back to 0 when package info cannot be read, so any positive remote code then counts as
     * newer.
     */
    private fun localVersionCode(ctx: Context): Int = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    } catch (_: Exception) { 0 }

    private fun localVersionName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
     * 手动检查更新：清除"稍后"记录，有新版本弹更新对话框；
     * 否则通过 [onResult] 返回状态文案。
     * [onResult] 保证在主线程回调。
     */
    fun checkManually(ctx: Context, onResult: (String) -> Unit) {
        // The handler is bound to the main looper, so onResult and the dialog run on the main
        // thread whichever thread called this.
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val obj = fetchRemoteVersion()
            if (obj == null) {
                mainHandler.post { onResult("连不上更新服务器，检查一下网络") }
                return@Thread
            }
            // A missing versionCode reads as 0, which lands in the up-to-date branch below.
            val remoteCode = obj.optInt("versionCode", 0)
            val versionName = obj.optString("versionName", "")
            val apkUrl = obj.optString("apkUrl", "")
            val local = localVersionCode(ctx)
            if (remoteCode <= local) {
                mainHandler.post { onResult("已经是最新版 v${localVersionName(ctx)}") }
                return@Thread
            }
            if (apkUrl.isBlank()) {
                mainHandler.post { onResult("服务器版本信息不完整，稍后再试") }
                return@Thread
            }
            // 清除"稍后"记录
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(KEY_DISMISSED).remove(KEY_DISMISSED_AT).apply()
            mainHandler.post {
                onResult("发现新版本 v$versionName")
                // The manual path always passes force=false, whatever the manifest's "force" field
                // says.
                showUpdateDialog(ctx, remoteCode, versionName, apkUrl, false)
            }
        }.start()
    }

    fun check(ctx: Context) {
        // Returns without any network call while a download flag is still live.
        if (downloadInProgress(ctx)) return
        Thread {
            val obj = fetchRemoteVersion() ?: return@Thread
            val remoteCode = obj.optInt("versionCode", 0)
            val local = localVersionCode(ctx)
            if (remoteCode <= local) return@Thread
            val versionName = obj.optString("versionName", "")
            val apkUrl = obj.optString("apkUrl", "")
            val force = obj.optBoolean("force", false)
            if (apkUrl.isBlank()) return@Thread

            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).apply {
                val dismissed = getInt(KEY_DISMISSED, 0)
                // Postponement suppresses only the exact dismissed version and never a forced one;
                // for example, dismissed 120 with remote 121 still shows the dialog.
                if (!force && dismissed == remoteCode) {
                    val dismissedAt = getLong(KEY_DISMISSED_AT, 0L)
                    // 72 × 3,600,000 = 259,200,000 ms; a stored time of 0 means no time was
                    // recorded, so the dialog is shown.
                    if (dismissedAt > 0 && System.currentTimeMillis() - dismissedAt < 72L * 3600_000) {
                        return@Thread
                    }
                }
            }

            val existing = getSavedApk(ctx)
            // A file of 1,000,000 bytes or less counts as incomplete, so the update dialog is
            // shown and that file is left in place.
            if (existing != null && existing.exists() && existing.length() > 1_000_000L) {
                val cachedVc = cachedApkVersion(ctx, existing)
                // An unreadable archive reports 0, which never matches a positive remote code, so
                // the package is deleted.
                if (cachedVc == remoteCode) {
                    showInstallDialog(ctx, remoteCode, versionName, apkUrl, existing, force)
                } else {
                    Log.w(
                        TAG,
                        "缓存APK版本=$cachedVc != 最新=$remoteCode，删旧包重新下载"
                    )
                    runCatching { existing.delete() }
                    showUpdateDialog(ctx, remoteCode, versionName, apkUrl, force)
                }
            } else {
                showUpdateDialog(ctx, remoteCode, versionName, apkUrl, force)
            }
        }.start()
    }

    /**
     * A flag older than 30 minutes (1,800,000 ms) is treated as stale and cleared. A flag with no
     * start time (0) stays true until notifyDownloadEnd clears it.
     */
    private fun downloadInProgress(ctx: Context): Boolean {
        val cp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!cp.getBoolean("downloading", false)) return false
        val startMs = cp.getLong("downloading_start_ms", 0L)
        val now = System.currentTimeMillis()
        if (startMs > 0L && now - startMs > 30L * 60_000L) {
            Log.w(TAG, "downloading 标记超时残留，自动清除放行")
            cp.edit().putBoolean("downloading", false).remove("downloading_start_ms").apply()
            return false
        }
        return true
    }

    private fun apkDir(ctx: Context): File {
        val dir = File(ctx.getExternalFilesDir(null), APK_DIR)
        // Called on every access so the directory exists before the file is used; the result of
        // mkdirs is ignored.
        dir.mkdirs()
        return dir
    }

    private fun getSavedApk(ctx: Context): File? {
        val f = File(apkDir(ctx), "signal_manager.apk")
        return if (f.exists()) f else null
    }

    private fun cachedApkVersion(ctx: Context, apk: File): Int = try {
        // A file that cannot be parsed as a package gives null info, which is mapped to 0.
        val info = ctx.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
        info?.versionCode ?: 0
    } catch (e: Exception) {
        Log.w(TAG, "读取缓存APK版本失败: ${e.message}")
        0
    }

    private fun showUpdateDialog(
        ctx: Context,
        remoteCode: Int,
        versionName: String,
        apkUrl: String,
        force: Boolean
    ) {
        // Posting lets background threads call this. If show() throws, for example because ctx
        // cannot host a window, the error is only logged.
        Handler(Looper.getMainLooper()).post {
            AlertDialog.Builder(ctx)
                .setTitle("发现新版本 v$versionName")
                .setMessage(
                    "星语·信号管家有新版本，点\"立即更新\"自动下载安装，体验最新功能。"
                )
                .setPositiveButton("立即更新") { _, _ ->
                    startDownload(ctx, apkUrl, remoteCode, versionName)
                }
                .also { b ->
                    if (!force) {
                        // Offered only when not forced; the stored version and time are what check
                        // compares against. Closing the dialog by back or an outside touch records
                        // nothing.
                        b.setNegativeButton("稍后") { _, _ ->
                            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                .putInt(KEY_DISMISSED, remoteCode)
                                .putLong(KEY_DISMISSED_AT, System.currentTimeMillis())
                                .apply()
                        }
                    }
                }
                .setCancelable(!force)
                .also { try { it.show() } catch (e: Exception) { Log.w(TAG, "弹窗失败: ${e.message}") } }
        }
    }

    private fun showInstallDialog(
        ctx: Context, remoteCode: Int, versionName: String, apkUrl: String, apk: File, force: Boolean
    ) {
        Handler(Looper.getMainLooper()).post {
            AlertDialog.Builder(ctx)
                .setTitle("安装新版本 v$versionName")
                .setMessage("新版本已就绪，是否现在安装？")
                .setPositiveButton("安装") { _, _ -> installApk(ctx, apk) }
                .also { b ->
                    if (!force) {
                        // Lets the user download again even though a matching APK is present. A
                        // forced dialog leaves only the install button.
                        b.setNegativeButton("重新下载") { _, _ ->
                            startDownload(ctx, apkUrl, remoteCode, versionName)
                        }
                    }
                }
                .setCancelable(!force)
                .also { try { it.show() } catch (e: Exception) { Log.w(TAG, "弹窗失败: ${e.message}") } }
        }
    }

    private fun startDownload(
        ctx: Context,
        apkUrl: String,
        versionCode: Int,
        versionName: String
    ) {
        val cp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val nowMs = System.currentTimeMillis()
        // The flag is written before DownloadService starts, so a concurrent check already sees
        // the download as in progress.
        cp.edit()
            .putBoolean("downloading", true)
            .putLong("downloading_start_ms", nowMs)
            .apply()
        DownloadService.start(ctx, apkUrl, versionCode, versionName)
        Log.i(TAG, "启动自研下载 -> $apkUrl (v$versionCode)")
    }

    /** 校验 APK 版本后拉起安装，版本不符则删除。返回是否已拉起安装。 */
    fun verifyAndInstall(ctx: Context, apk: File, targetVc: Int, versionName: String): Boolean {
        // Undersized or missing files return false without being deleted, unlike a version
        // mismatch.
        if (!apk.exists() || apk.length() < 1_000_000L) return false
        val cachedVc = cachedApkVersion(ctx, apk)
        // For example, with target 121, an archive that reads 120 (or 0 if unreadable) is deleted
        // and false is returned.
        if (cachedVc != targetVc) {
            Log.w(TAG, "版本校验失败: 本地=$cachedVc 目标=$targetVc，删除坏包")
            runCatching { apk.delete() }
            return false
        }
        Log.i(TAG, "版本校验通过 v$targetVc，拉起安装")
        installApk(ctx, apk)
        return true
    }

    /** 有待装下载或已缓存 APK 时，对照远程版本决定弹安装框或清理残留。 */
    fun handlePendingInstall(ctx: Context) {
        val sp: SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pending = sp.getLong("pending_download", -1L)
        val saved = getSavedApk(ctx)
        val hasApk = saved != null && saved.exists() && saved.length() > 1_000_000L
        // Skips the network entirely when there is neither a pending marker (default -1) nor a
        // cached APK above the size floor.
        if (pending < 0L && !hasApk) return
        Thread {
            try {
                val obj = fetchRemoteVersion() ?: return@Thread
                val remoteCode = obj.optInt("versionCode", 0)
                val versionName = obj.optString("versionName", "") ?: ""
                // Once the installed version has caught up, the cached file, whatever its size,
                // and the pending marker are removed.
                if (remoteCode <= localVersionCode(ctx)) {
                    saved?.delete()
                    sp.edit().remove("pending_download").apply()
                    Log.i(TAG, "本地已是 v$remoteCode 最新，清理残留缓存")
                    return@Thread
                }
                if (hasApk) {
                    val apk = saved!!
                    val cachedVc = cachedApkVersion(ctx, apk)
                    if (cachedVc == remoteCode) {
                        // Always shown as non-forced here. A missing apkUrl becomes an empty
                        // string that is passed on to the re-download button.
                        showInstallDialog(ctx, remoteCode, versionName, obj.optString("apkUrl", ""), apk, false)
                    } else {
                        Log.w(TAG, "待装缓存版本=$cachedVc != 最新=$remoteCode，清理残留")
                        runCatching { apk.delete() }
                        sp.edit().remove("pending_download").apply()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "待装版本检查失败: ${e.message}")
            }
        }.start()
    }

    /** 清除 downloading 标记，失败时提示。 */
    fun notifyDownloadEnd(ctx: Context, success: Boolean) {
        // Only the boolean is cleared; downloading_start_ms is left for downloadInProgress to
        // ignore.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("downloading", false)
            .apply()
        if (!success) {
            Toast.makeText(ctx, "下载失败，请检查网络后重新更新", Toast.LENGTH_SHORT).show()
        }
    }

    /** 通过 FLAG_NEW_TASK 拉起安装器。 */
    fun installApk(ctx: Context, apk: File) {
        try {
            // The authority must match a FileProvider declared as packageName + ".fileprovider";
            // otherwise this throws, and the catch below shows the manual-install toast.
            val uri = FileProvider.getUriForFile(
                ctx, "${ctx.packageName}.fileprovider", apk
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // READ_URI_PERMISSION lets the installer open the content URI, and NEW_TASK allows
                // starting from a non-activity context.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "拉起安装失败: ${e.message}")
            Toast.makeText(ctx, "安装失败，请到文件管理手动安装", Toast.LENGTH_SHORT).show()
        }
    }
}
