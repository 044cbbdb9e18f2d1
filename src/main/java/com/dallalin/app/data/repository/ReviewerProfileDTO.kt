/*
 * Decodes a reviewer profile from JSON, mapping snake_case keys onto Kotlin properties.
 */
package com.dallalin.app.data.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only user_id is required; a missing name or avatar decodes as null.
 */
@Serializable
internal data class ReviewerProfileDTO(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null
)
