/*
 * Asks the auth repository to restore a prior session, returning its Boolean answer.
 */
package com.dallalin.app.domain.usecase

import com.dallalin.app.domain.repository.AuthRepository

class RestoreSessionUseCase(
    private val repo: AuthRepository
) {
    suspend operator fun invoke(): Boolean = repo.restoreSessionIfPossible()
}
