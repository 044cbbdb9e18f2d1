/*
 * Pairs an authenticated user with the session's access and refresh tokens.
 */
package com.dallalin.app.data.remote

import com.dallalin.app.domain.model.AuthUser

data class AuthSessionDTO(
    val user: AuthUser,
    val accessToken: String,
    val refreshToken: String
)
