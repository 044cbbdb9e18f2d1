/*
 * Bundles the tokens, email and user id that SessionStorage saves and restores together.
 */
package com.dallalin.app.core.session

data class SessionCache(
    val accessToken: String,
    val refreshToken: String,
    val email: String,
    val userId: String
)
