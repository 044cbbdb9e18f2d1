/*
 * Maps one row of the conversations table: the two participants' auth user ids plus the last
 * message text and the row's timestamps, binding the snake_case keys to camelCase properties.
 */
package com.dallalin.app.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConversationDTO(
    val id: String? = null,
    val user1: String,
    val user2: String,
    @SerialName("last_message") val lastMessage: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null
)
