/*
 * Debounces suggestion searches for the code input.
 */
package com.fendavel.xingyu.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 延迟 300ms 后发起联想搜索 */
suspend fun GridCondActivity.refreshSuggest(q: String) {
    // 防抖
    delay(300)
    // Abandons the query if the trimmed input changed during the wait.
    if (codeInput.text.toString().trim() != q) return
    // Searches on IO and discards the error string.
    val (list, _) = withContext(Dispatchers.IO) { searchSuggest(q) }
    renderSuggest(list, q)
}
