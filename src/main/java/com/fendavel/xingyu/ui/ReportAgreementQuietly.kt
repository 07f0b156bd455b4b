/*
 * Sends the agreement report for a phone and discards any thrown Exception.
 */
package com.fendavel.xingyu.ui

import com.fendavel.xingyu.network.ApiService

/** 后台上报协议同意（完全静默：失败也不提示） */
internal suspend fun LoginActivity.reportAgreementQuietly(phone: String) {
    try { ApiService.reportAgreement(this, phone) } catch (e: Exception) { }
}
