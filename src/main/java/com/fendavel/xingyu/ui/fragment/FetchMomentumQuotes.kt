package com.fendavel.xingyu.ui.fragment

import com.fendavel.xingyu.network.ApiService

/** 拉取组合实时行情（见 HomeFragment.loadMomentum）。 */
internal suspend fun HomeFragment.fetchMomentumQuotes() =
    ApiService.fetchPortfolioQuotes(requireContext())
