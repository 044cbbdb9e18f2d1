/*
 * Declares profile reads by user id or by profile id, plus updates.
 */
package com.dallalin.app.domain.repository

import com.dallalin.app.domain.model.UserProfile

/**
 * Operaciones de perfil expuestas por la capa de dominio.
 */
interface ProfileRepository {
    suspend fun getProfileByUserId(userId: String): Result<UserProfile>
    suspend fun getProfileByProfileId(profileId: String): Result<UserProfile>
    /**
     * imageBytes may be null, so an update can be sent without image data.
     */
    suspend fun updateProfile(profile: UserProfile, imageBytes: ByteArray?): Result<Unit>
}
