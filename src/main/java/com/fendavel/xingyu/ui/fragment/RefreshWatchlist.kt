package com.fendavel.xingyu.ui.fragment

import com.fendavel.xingyu.network.WatchlistRepo

/** 拉取远端关注列表（见 HomeFragment.loadOverview）。 */
internal suspend fun HomeFragment.refreshWatchlist(): Boolean =
    WatchlistRepo.refresh(requireContext())
