package com.dallalin.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modelo básico del perfil del usuario
 */
@Serializable
data class ProfileBasic(
    val id: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("is_visible") val isVisible: Boolean = false,
    @SerialName("share_location") val shareLocation: Boolean = false
)
