/*
 * Chat message whose content can change; ts defaults to creation-time milliseconds.
 */
package com.fendavel.xingyu.model

data class ChatMessage(
    val role: String,
    var content: String,
    val ts: Long = System.currentTimeMillis()
)
