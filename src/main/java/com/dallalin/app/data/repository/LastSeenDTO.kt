/*
 * Decodes a last_seen_at field; when it is absent it becomes null.
 */
package com.dallalin.app.data.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LastSeenDTO(
    @SerialName("last_seen_at")
    val lastSeenAt: String? = null
)
