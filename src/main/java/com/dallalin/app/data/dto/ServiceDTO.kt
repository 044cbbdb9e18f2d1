/*
 * Serializable form of a service row: the SerialName annotations map snake_case JSON keys to
 * camelCase properties, and the defaults let a row decode when its title, media fields or
 * timestamps are missing.
 */
package com.dallalin.app.data.dto

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The media fields are always sent, so an update can clear the media or switch it back to IMAGE.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ServiceDTO(
    val id: String? = null, // Nullable for new insertions
    @SerialName("profile_id") val profileId: String,
    val title: String = "",
    val description: String,
    @EncodeDefault @SerialName("media_url") val mediaUrl: String? = null,
    @EncodeDefault @SerialName("media_type") val mediaType: String = "IMAGE",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
)
