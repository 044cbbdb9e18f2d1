/*
 * Returns the profile repository's result for one user id, unchanged.
 */
package com.dallalin.app.domain.usecase

import com.dallalin.app.domain.repository.ProfileRepository

class GetUserProfileUseCase(private val repo: ProfileRepository) { suspend operator fun invoke(userId: String) = repo.getProfileByUserId(userId) }
