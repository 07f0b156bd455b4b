package com.fendavel.xingyu.ui

import com.fendavel.xingyu.model.LoginResult
import com.fendavel.xingyu.network.ApiService

/** 验证码登录 */
internal suspend fun LoginActivity.loginWithCode(phone: String, code: String): LoginResult =
    ApiService.login(this, phone, code)
