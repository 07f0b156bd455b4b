package com.fendavel.xingyu.model

/** 搜索结果：代码 + 名称 */
data class SearchResult(val code: String, val name: String)
