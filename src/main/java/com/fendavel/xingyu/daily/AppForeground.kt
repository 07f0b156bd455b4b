/*
 * Tracks whether the app is in the foreground by counting activity starts and resumes. The counts
 * only move once this object is registered as the Application's lifecycle callbacks.
 */
package com.fendavel.xingyu.daily

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * 进程级前后台状态（通过 ActivityLifecycleCallbacks 维护）：
 * 有 Activity 同时处于 started 与 resumed 时视为前台，否则视为后台。
 */
object AppForeground : Application.ActivityLifecycleCallbacks {
    @Volatile private var started = 0   // onStart 计数（可见）
    @Volatile private var resumed = 0   // onResume 计数（前台）

    /** 任一 Activity 处于 resumed（前台可交互） */
    val isForeground: Boolean get() = started > 0 && resumed > 0
    val isBackground: Boolean get() = !isForeground

    override fun onActivityStarted(a: Activity) { started++ }
    /**
     * Stop and pause counts floor at zero, so an unmatched callback cannot push a counter negative
     * and hide a later start.
     */
    override fun onActivityStopped(a: Activity) { started = (started - 1).coerceAtLeast(0) }
    override fun onActivityResumed(a: Activity) { resumed++ }
    override fun onActivityPaused(a: Activity) { resumed = (resumed - 1).coerceAtLeast(0) }
    override fun onActivityCreated(a: Activity, s: Bundle?) {}
    override fun onActivityDestroyed(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, o: Bundle) {}
}
