/*
 * Reads and writes user profiles through the shared Supabase client. Each read first queries the
 * v_profile_details view and, on any exception, logs a warning and repeats the same filter against
 * the profiles table. Both paths decode the matching rows and map the first one to the domain
 * model. The update may upload a new avatar to storage before writing the profile row. Every
 * method wraps failures in a Result instead of throwing.
 */
package com.dallalin.app.data.repository

import android.util.Log
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.dto.ProfileDTO
import com.dallalin.app.data.dto.toDomain
import com.dallalin.app.domain.model.UserProfile
import com.dallalin.app.domain.repository.ProfileRepository
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage

class ProfileRepositoryImpl : ProfileRepository {

    /**
     * An empty result from the view makes first() throw NoSuchElementException, which also sends
     * the call to the table fallback; if the table is empty too, runCatching returns a failure.
     */
    override suspend fun getProfileByUserId(userId: String): Result<UserProfile> = runCatching {
        val client = SupabaseProvider.client
        try {
            // Intentar primero con la vista v_profile_details
            client.postgrest["v_profile_details"]
                .select {
                    filter { eq("user_id", userId) }
                }
                .decodeList<ProfileDTO>()
                .first()
                .toDomain()
        } catch (e: Exception) {
            // Si la vista falla, usar la tabla principal 'profiles'
            Log.w("ProfileRepository", "v_profile_details falló, usando tabla profiles: ${e.message}")
            client.postgrest["profiles"]
                .select {
                    filter { eq("user_id", userId) }
                }
                .decodeList<ProfileDTO>()
                .first()
                .toDomain()
        }
    }

    /**
     * Same lookup as getProfileByUserId, keyed on the row's id column instead of user_id.
     */
    override suspend fun getProfileByProfileId(profileId: String): Result<UserProfile> = runCatching {
        val client = SupabaseProvider.client
        try {
            client.postgrest["v_profile_details"]
                .select {
                    filter { eq("id", profileId) }
                }
                .decodeList<ProfileDTO>()
                .first()
                .toDomain()
        } catch (e: Exception) {
            Log.w("ProfileRepository", "v_profile_details falló, usando tabla profiles: ${e.message}")
            client.postgrest["profiles"]
                .select {
                    filter { eq("id", profileId) }
                }
                .decodeList<ProfileDTO>()
                .first()
                .toDomain()
        }
    }

    /**
     * The stored avatarUrl is kept unless imageBytes is non-null.
     */
    override suspend fun updateProfile(profile: UserProfile, imageBytes: ByteArray?): Result<Unit> = runCatching {
        val client = SupabaseProvider.client
        var finalAvatarUrl = profile.avatarUrl

        // 1. Si hay imagen nueva, subirla al storage 'fotosperfil'
        if (imageBytes != null) {
            // The millisecond suffix gives each upload its own path, for example "u1_1234.jpg", so
            // the public URL differs on every upload.
            val fileName = "${profile.userId}_${System.currentTimeMillis()}.jpg"
            val bucket = client.storage.from("fotosperfil")
            bucket.upload(fileName, imageBytes) {
                upsert = true
            }
            // This line runs only after the upload returns; if the upload throws, the row update
            // below is skipped and the profile stays unchanged.
            finalAvatarUrl = bucket.publicUrl(fileName)
        }

        // 2. Actualizar tabla de perfiles
        client.postgrest["profiles"].update(
            {
                set("display_name", profile.displayName)
                set("handle", profile.handle)
                set("headline", profile.headline)
                set("bio", profile.bio)
                set("city", profile.city)
                set("phone", profile.phone)
                set("avatar_url", finalAvatarUrl)
                set("category", profile.category)
                set("website", profile.website)
                set("website1", profile.website1)
                set("website2", profile.website2)
                set("website3", profile.website3)
                set("website4", profile.website4)
                set("location_precision_m", profile.locationPrecisionM)
            },
            {
                // Every listed column is overwritten with the model's current value, so callers
                // must pass a fully populated profile.
                filter { eq("user_id", profile.userId) }
            }
        )
        // This makes the block's value Unit, matching Result<Unit> rather than whatever update
        // returns.
        Unit
    }
}
