package com.fendavel.xingyu.ui.fragment

import com.fendavel.xingyu.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * requireContext throws if the fragment is not attached, so call only while attached.
 * Also hands the alerted codes to the list, so the 🔔 marks follow the server.
 */
internal suspend fun WatchFragment.refreshAlerts() = withContext(Dispatchers.IO) { ApiService.fetchPriceAlerts(requireContext()) }
    .also { (list, _) -> adapter.setAlertSet(list.map { it.code }.toSet()) }
