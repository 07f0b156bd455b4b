/*
 * Provides one shared handler that coroutine scopes can install, so uncaught failures are logged
 * under the StarYu tag.
 */
package com.fendavel.xingyu.util

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler

/** 协程统一兜底：未捕获的异常只记日志，不让进程崩溃。 */
object AppCoroutine {
    val handler = CoroutineExceptionHandler { _, e -> Log.e("StarYu", "协程异常: ${e.message}", e) }
}
