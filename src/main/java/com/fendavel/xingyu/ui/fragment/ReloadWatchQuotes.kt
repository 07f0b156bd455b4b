package com.fendavel.xingyu.ui.fragment

import com.fendavel.xingyu.network.WatchlistRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WatchFragment.reloadWatchQuotes() {
    withContext(Dispatchers.IO) {
        WatchlistRepo.refresh(requireContext())
    }
    // Runs only after the IO refresh returns, back on the caller's dispatcher.
    loadQuotes()
}
