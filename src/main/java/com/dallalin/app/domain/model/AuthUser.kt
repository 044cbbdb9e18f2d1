package com.dallalin.app.domain.model

/**
 * Authenticated user information
 */
data class AuthUser(
    val id: String,
    val email: String,
    val displayName: String? = null
)
