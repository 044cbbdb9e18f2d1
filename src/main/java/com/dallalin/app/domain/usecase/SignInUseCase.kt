/*
 * Passes email and password straight to the auth repository's sign-in, returning its result.
 */
package com.dallalin.app.domain.usecase

import com.dallalin.app.domain.repository.AuthRepository

class SignInUseCase(
    private val repository: AuthRepository
) {
    suspend operator fun invoke(email: String, pass: String) = repository.signIn(email, pass)
}
