/*
 * Returns the auth repository's cached user, unchanged, from a suspending call.
 */
package com.dallalin.app.domain.usecase

import com.dallalin.app.domain.repository.AuthRepository

class GetCachedUserUseCase(private val repo: AuthRepository) { suspend operator fun invoke() = repo.getCachedUser() }
