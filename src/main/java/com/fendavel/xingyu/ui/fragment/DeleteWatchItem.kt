package com.fendavel.xingyu.ui.fragment

import com.fendavel.xingyu.model.WatchItem
import com.fendavel.xingyu.network.WatchlistRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WatchFragment.deleteWatchItem(item: WatchItem) {
    val (deleted, err) = withContext(Dispatchers.IO) {
        WatchlistRepo.remove(requireContext(), item.code)
    }
    // Uses the repo's error text when present, else a generic message; reloads only on success.
    toast(if (deleted) "已删除" else err ?: "删除失败")
    if (deleted) loadQuotes()
}
