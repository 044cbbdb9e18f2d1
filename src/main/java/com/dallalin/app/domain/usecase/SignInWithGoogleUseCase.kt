/*
 * Runs the auth repository's Google sign-in with no input, returning its result.
 */
package com.dallalin.app.domain.usecase

import com.dallalin.app.domain.repository.AuthRepository

class SignInWithGoogleUseCase(
    private val repository: AuthRepository
) {
    suspend operator fun invoke() = repository.signInWithGoogle()
}
