package com.fendavel.xingyu.ui.fragment

import com.fendavel.xingyu.model.WatchItem
import com.fendavel.xingyu.network.WatchlistRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both values go to the repo as given, nulls included; quotes reload only after a successful
 * update.
 */
internal suspend fun WatchFragment.editCostWatch(item: WatchItem, costV: Double?, pctV: Double?) {
    val (updated, err) = withContext(Dispatchers.IO) {
        WatchlistRepo.updateCost(requireContext(), item.code, costV, pctV)
    }
    toast(if (updated) "已更新" else err ?: "更新失败")
    if (updated) loadQuotes()
}
