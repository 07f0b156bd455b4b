/*
 * Immutable status record with a default for every field, so callers can build one by naming only
 * the fields they know and derive variants with copy().
 */
package com.fendavel.xingyu.network

data class XyStatus(
    val ok: Boolean = false,
    val bound: Boolean = false,
    val masked: String = "",
    val status: String = "",
    val lastMsg: String = "",
    val lastOkAt: String = "",
    val needBind: Boolean = false,
    val canUseDefault: Boolean = false,
    val error: String? = null,
    // Personalized AI quota (remaining / daily / unlimited)
    val quotaLeft: Int = -2,
    val quotaDaily: Int = 1,
    val quotaUnlimited: Boolean = false
)
