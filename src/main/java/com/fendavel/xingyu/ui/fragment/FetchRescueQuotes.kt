package com.fendavel.xingyu.ui.fragment

import android.content.Context
import com.fendavel.xingyu.model.PortfolioQuotes
import com.fendavel.xingyu.network.ApiService

/** 加载组合实时行情（见 HomeFragment.loadRescueGap）。 */
internal suspend fun fetchRescueQuotes(context: Context): Pair<PortfolioQuotes, String?> =
    ApiService.fetchPortfolioQuotes(context)
