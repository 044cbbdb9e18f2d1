/*
 * Holds the user-creation form's inputs plus loading, nullable error and success flags, all
 * defaulting to empty.
 */
package com.dallalin.app.features.CreateUser

data class CreateUserState(
    val email: String = "",
    val password: String = "",
    val displayName: String = "",
    val handle: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false
)
