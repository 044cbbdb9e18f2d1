/*
 * Toggles the visibility flags of rows in the Supabase "profiles" table. enableLocationSharing
 * sets share_location and is_visible to true for the current profile. In incognito mode it calls
 * setHiddenVisibility instead, which sets both flags to false. Both methods do nothing until
 * myProfileId is non-empty. setHiddenVisibilityByUserId hides rows by user_id and does not use the
 * current profile. Failures are logged, not thrown.
 */
package com.dallalin.app.features.home.services

import android.content.Context
import android.util.Log
import io.github.jan.supabase.postgrest.from

class SupabaseRadarService(private val context: Context) {

    private val TAG = "SupabaseRadarService"
    private val supabase = SupabaseManager.getClient()

    /**
     * Volatile, so a change made on one thread is seen by coroutines on other threads that call
     * enableLocationSharing.
     */
    @Volatile
    private var isIncognitoMode = false

    // Empty until the current profile is known; the profile operations skip while empty.
    private var myProfileId = ""

    // ═════════════════════════════════════════════
    // Operaciones de perfil en Supabase
    // ═════════════════════════════════════════════

    /**
     * Activa la visibilidad y compartición de ubicación del usuario actual en Supabase.
     * En modo incógnito oculta el perfil en su lugar.
     */
    suspend fun enableLocationSharing() {
        if (myProfileId.isEmpty()) return
        // Incognito overrides the request, so the row ends with both flags false instead of true.
        if (isIncognitoMode) {
            setHiddenVisibility()
            return
        }
        try {
            // Both columns change in one update filtered by id; an exception is only logged, so
            // callers cannot tell whether the update succeeded.
            supabase.from("profiles").update({
                set("share_location", true)
                set("is_visible", true)
            }) { filter { eq("id", myProfileId) } }
            Log.d(TAG, "Visibilidad y compartición de ubicación habilitadas (is_visible=true, share_location=true)")
        } catch (e: Exception) {
            Log.e(TAG, "Error enableLocationSharing: ${e.message}")
        }
    }

    /**
     * Marca al usuario actual como NO visible (p. ej. modo incógnito).
     */
    suspend fun setHiddenVisibility() {
        if (myProfileId.isEmpty()) return
        try {
            supabase.from("profiles").update({
                set("share_location", false)
                set("is_visible", false)
            }) { filter { eq("id", myProfileId) } }
            Log.d(TAG, "Visibilidad oculta por modo incógnito (is_visible=false, share_location=false)")
        } catch (e: Exception) {
            Log.e(TAG, "Error setHiddenVisibility: ${e.message}")
        }
    }

    /**
     * Marca como NO visible el perfil asociado a un usuario por `user_id`.
     */
    suspend fun setHiddenVisibilityByUserId(userId: String) {
        // Empty and whitespace-only ids return without sending a request.
        if (userId.isBlank()) return
        try {
            // Filters on user_id rather than id, so every profile row carrying that user_id is
            // hidden.
            supabase.from("profiles").update({
                set("share_location", false)
                set("is_visible", false)
            }) { filter { eq("user_id", userId) } }
            Log.d(TAG, "Visibilidad oculta para user_id=$userId (is_visible=false, share_location=false)")
        } catch (e: Exception) {
            Log.e(TAG, "Error setHiddenVisibilityByUserId: ${e.message}")
        }
    }

}
