/*
 * Sealed set of exactly two auth outcomes, both carrying a user id and email.
 */
package com.dallalin.app.features.auth

sealed class AuthEvent {
    data class GoHome(val userId: String, val email: String) : AuthEvent()
    data class GoToCompleteProfile(val userId: String, val email: String) : AuthEvent()
}
