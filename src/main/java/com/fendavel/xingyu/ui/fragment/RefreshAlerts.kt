package com.fendavel.xingyu.ui.fragment

import com.fendavel.xingyu.network.ApiService

/**
 * requireContext throws if the fragment is not attached, so call only while attached.
 */
private suspend fun WatchFragment.refreshAlerts() = ApiService.fetchPriceAlerts(requireContext())
