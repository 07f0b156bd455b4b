package com.fendavel.xingyu.ui.fragment

import android.content.Context
import com.fendavel.xingyu.model.DailyReviewNote
import com.fendavel.xingyu.network.ApiService

/** 加载每日点评，失败时返回 null（见 HomeFragment.loadDailyNote）。 */
internal suspend fun fetchDailyNote(context: Context): Pair<DailyReviewNote?, String?>? =
    runCatching { ApiService.fetchDailyReviewNote(context) }.getOrNull()
