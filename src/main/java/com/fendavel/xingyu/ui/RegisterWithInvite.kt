package com.fendavel.xingyu.ui

import com.fendavel.xingyu.model.LoginResult
import com.fendavel.xingyu.network.ApiService

/** 邀请注册：带邀请码 */
internal suspend fun LoginActivity.registerWithInvite(phone: String, code: String): LoginResult =
    ApiService.register(this, phone, code, inviteInput.text.toString().trim())
