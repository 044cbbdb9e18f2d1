/*
 * Maps one chat message to and from JSON, binding the snake_case keys to the camelCase properties.
 */
package com.dallalin.app.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the id, isRead, createdAt or type keys are absent, decoding uses the defaults below instead
 * of failing.
 */
@Serializable
data class MessageDTO(
    val id: Long? = null,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_id") val senderId: String,
    val content: String,
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    val type: String = "TEXT"
)
