/*
 * Passes the watch item's code to ApiService.fetchFinAi and returns that result unchanged.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Context
import com.fendavel.xingyu.model.WatchItem
import com.fendavel.xingyu.network.ApiService

internal fun fetchTechBlocks(ctx: Context, item: WatchItem) =
    ApiService.fetchFinAi(ctx, item.code)
