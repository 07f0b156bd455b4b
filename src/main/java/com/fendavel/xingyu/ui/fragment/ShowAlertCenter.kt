/*
 * Forwards the given context to ApiService.fetchPriceAlerts and returns its result; must be called
 * from a coroutine.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Context
import com.fendavel.xingyu.network.ApiService

suspend fun fetchAlertCenterAlerts(ctx: Context) = ApiService.fetchPriceAlerts(ctx)
