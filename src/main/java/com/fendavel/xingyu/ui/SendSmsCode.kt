package com.fendavel.xingyu.ui

import com.fendavel.xingyu.network.ApiService

/** 发送验证码 */
internal suspend fun LoginActivity.sendSmsCode(phone: String): Pair<Boolean, String?> =
    ApiService.sendSmsCode(this, phone)
