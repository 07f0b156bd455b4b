/*
 * Reports a login outcome; success and error have defaults, so only token and phone must be given.
 */
package com.fendavel.xingyu.model

data class LoginResult(
    val token: String,
    val phone: String,
    val success: Boolean = true,
    val error: String? = null
)
