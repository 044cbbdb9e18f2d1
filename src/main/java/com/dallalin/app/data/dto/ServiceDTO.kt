/*
 * Serializable form of a service row: the SerialName annotations map snake_case JSON keys to
 * camelCase properties, and the defaults let a row decode when its title, media fields or
 * timestamps are missing.
 */
package com.dallalin.app.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceDTO(
    val id: String? = null, // Nullable for new insertions
    @SerialName("profile_id") val profileId: String,
    val title: String = "",
    val description: String,
    @SerialName("media_url") val mediaUrl: String? = null,
    @SerialName("media_type") val mediaType: String = "IMAGE",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
)
