/*
 * Checks with PowerManager whether the app is already exempt from battery optimization. Only if it
 * isn't does it open the system request dialog for this package.
 */
package com.fendavel.xingyu.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** 省电白名单：还没加入时弹系统授权框，已加入则不打扰。 */
object BatteryOptimization {

    /**
     * The lint warning is suppressed because this code sends
     * ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS directly.
     */
    @SuppressLint("BatteryLife")
    fun requestIgnoreBatteryOptimizations(activity: Activity) {
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(activity.packageName)) return
        activity.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:${activity.packageName}"))
        )
    }
}
