/*
 * Forwards a profile and its optional image bytes to the profile repository and returns that
 * Result unchanged.
 */
package com.dallalin.app.domain.usecase

import com.dallalin.app.domain.model.UserProfile
import com.dallalin.app.domain.repository.ProfileRepository

class UpdateUserProfileUseCase(private val repo: ProfileRepository) {
    suspend operator fun invoke(profile: UserProfile, imageBytes: ByteArray?): Result<Unit> {
        return repo.updateProfile(profile, imageBytes)
    }
}
