/*
 * Hands email, password and a string-to-string metadata map to the auth repository's sign-up,
 * returning its result.
 */
package com.dallalin.app.domain.usecase

import com.dallalin.app.domain.repository.AuthRepository

class SignUpUseCase(
    private val repository: AuthRepository
) {
    suspend operator fun invoke(email: String, pass: String, metadata: Map<String, String>) =
        repository.signUp(email, pass, metadata)
}
