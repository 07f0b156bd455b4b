/*
 * Logs one debug line per call with the context's class name, a tag and elapsed-realtime
 * milliseconds.
 */
package com.fendavel.xingyu.util

import android.content.Context
import android.os.SystemClock
import android.util.Log

/** 页面打点：按时间顺序记一条面包屑日志，排查卡顿/闪退停在哪一步。 */
object Diag {
    fun ping(ctx: Context, tag: String) {
        Log.d("StarYuDiag", "${ctx.javaClass.simpleName} $tag @${SystemClock.elapsedRealtime()}")
    }
}
