/*
 * Models one notification as kotlinx-serializable data, mapping snake_case JSON keys to Kotlin
 * properties and keeping data as free-form JSON.
 */
package com.dallalin.app.core.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Defaults let decoding succeed when id, body, data, is_read or created_at are absent.
 */
@Serializable
data class NotificationDTO(
    val id: Long? = null,
    @SerialName("profile_id")
    val profileId: String,
    val type: String,
    val title: String,
    val body: String? = null,
    val data: JsonObject? = null,
    @SerialName("is_read")
    val isRead: Boolean = false,
    @SerialName("created_at")
    val createdAt: String? = null
)
