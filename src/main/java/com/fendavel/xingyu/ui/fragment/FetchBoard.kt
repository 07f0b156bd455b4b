package com.fendavel.xingyu.ui.fragment

import com.fendavel.xingyu.network.ApiService

/**
 * Runs on the caller's dispatcher; unlike deleteWatchItem, this function does not switch to
 * Dispatchers.IO.
 */
internal suspend fun WatchFragment.fetchBoard() = ApiService.fetchWatchBoard(requireContext())
