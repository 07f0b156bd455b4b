/*
 * One watch-list entry: stock code, name and the added string.
 */
package com.fendavel.xingyu.model

data class T0WatchStock(
    val code: String,
    val name: String,
    val added: String,
)
