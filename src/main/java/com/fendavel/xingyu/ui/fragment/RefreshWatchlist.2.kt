package com.fendavel.xingyu.ui.fragment

import com.fendavel.xingyu.network.WatchlistRepo

/**
 * Same repo call as reloadWatchQuotes, but without the IO switch or the quote reload.
 */
private suspend fun WatchFragment.refreshWatchlist() = WatchlistRepo.refresh(requireContext())
