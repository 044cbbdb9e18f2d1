/*
 * Signs out through the auth repository, returning whatever its sign-out call returns.
 */
package com.dallalin.app.domain.usecase

import com.dallalin.app.domain.repository.AuthRepository

class SignOutUseCase(
    private val repo: AuthRepository
) {
    suspend operator fun invoke() = repo.signOut()
}
