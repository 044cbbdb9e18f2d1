package com.dallalin.app.domain.model

/**
 * Un servicio o portafolio asociado a un perfil.
 */
data class UserService(
    val id: String = "",
    val profileId: String,
    val title: String = "",
    val description: String,
    val mediaUrl: String? = null,
    val mediaType: String = "IMAGE",
    val createdAt: String? = null,
    val updatedAt: String? = null
)
