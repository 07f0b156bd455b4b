package com.fendavel.xingyu.ui.fragment

import com.fendavel.xingyu.model.Signal
import com.fendavel.xingyu.model.WatchItem
import com.fendavel.xingyu.network.ApiService

/** 拉取关注标的的信号（见 HomeFragment.loadOverview）。 */
internal suspend fun HomeFragment.fetchWatchSignals(item: WatchItem): Pair<List<Signal>, String?> =
    ApiService.fetchSignals(requireContext(), item.code, 30)
