/*
 * Deletes price alerts one id at a time on the IO dispatcher and counts the failures. It then
 * shows one summary toast and reloads the fragment's alert list.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Context
import com.fendavel.xingyu.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 批量删除提醒，完成后刷新列表。 */
internal suspend fun CoroutineScope.deleteAlerts(
    toDel: List<Int>, fragment: WatchFragment, ctx: Context
) {
    var fail = 0
    // Deletions run in sequence, and a failed id does not stop the rest. With three ids and one
    // failure, the toast reports 1 failure.
    toDel.forEach { id ->
        val (ok, _) = withContext(Dispatchers.IO) { ApiService.deletePriceAlert(ctx, id) }
        if (!ok) fail++
    }
    fragment.toast(if (fail == 0) "已取消 ${toDel.size} 条提醒" else "有 $fail 条没删成，稍后再试")
    // The list is refreshed even after failures, so it shows what actually remains.
    fragment.refreshAlerts()
}
