/*
 * Holds auth form fields, a loading flag and a nullable error, but no success flag.
 */
package com.dallalin.app.features.auth

data class AuthState(
    val email: String = "",
    val password: String = "",
    val displayName: String = "",
    val handle: String = "",
    val isLoading: Boolean = false,
    val error: String? = null
)
