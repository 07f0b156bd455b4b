package com.fendavel.xingyu.ui

import com.fendavel.xingyu.model.SearchResult
import com.fendavel.xingyu.network.ApiService

/** 联想搜索请求 */
suspend fun GridCondActivity.searchSuggest(qq: String): Pair<List<SearchResult>, String?> =
    ApiService.search(this@searchSuggest, qq)
