/*
 * Creates a price alert for a watch item on the IO dispatcher and shows the outcome as a toast.
 * The alert list is reloaded only when the call succeeds.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Context
import com.fendavel.xingyu.model.WatchItem
import com.fendavel.xingyu.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 给 item 设价格提醒（目标价 + 方向），成功后刷新提醒列表。 */
internal suspend fun CoroutineScope.setBellAlert(
    fragment: WatchFragment, item: WatchItem, direction: String, target: Double, ctx: Context
) {
    val (ok, msg) = withContext(Dispatchers.IO) {
        ApiService.createPriceAlert(
            ctx, item.code, item.name, target, direction,
            if (direction == "below") "T0解套" else ""
        )
    }
    fragment.toast(
        if (ok) "已设好：${item.name} $direction ${"%.2f".format(target)} 到价提醒" else (msg ?: "设置失败")
    )
    if (ok) fragment.refreshAlerts()
}
