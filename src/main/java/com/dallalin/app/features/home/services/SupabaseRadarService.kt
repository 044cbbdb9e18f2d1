/*
 * Keeps the current user's profile id and display name in memory and uses them to write to a
 * Supabase backend through Postgrest. It can insert a scan session row and push live coordinates
 * onto the user's profile row. setCurrentUser must be called first: until a non-empty profile id
 * is set, or while incognito mode is on, both writes are skipped. Errors are logged and swallowed,
 * so callers get an empty session id or nothing instead of an exception.
 */
package com.dallalin.app.features.home.services

import android.util.Log
import com.dallalin.app.features.home.ScanType
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class SupabaseRadarService(private val supabase: SupabaseClient) {

    private val TAG = "SupabaseRadar"

    // Scope para hilos en segundo plano
    private val scope = CoroutineScope(Dispatchers.IO)

    private var realtimeJob: Job? = null

    // ── Estado interno ────────────────────────────────────────────────────────
    private var myProfileId: String = ""
    private var myDisplayName: String = ""
    /**
     * Overwritten by each successful createScanSession; it keeps its previous value when a call is
     * skipped or fails.
     */
    private var currentSessionId: String = ""

    /** Devuelve el ID del perfil actual */
    fun getMyProfileId(): String = myProfileId

    /** Indica si el modo incógnito está activo */
    @Volatile
    var isIncognitoMode: Boolean = false

    /** Fija el perfil y el nombre del usuario actual */
    fun setCurrentUser(profileId: String, displayName: String) {
        this.myProfileId = profileId
        this.myDisplayName = displayName
        try {
            Log.d(TAG, "setCurrentUser: $profileId | $displayName")
        } catch (e: Throwable) {}
    }

    // ── Crear sesión de escaneo ──────────────────────────────────────────────
    suspend fun createScanSession(source: ScanType): String {
        // An empty string means "no session" here and in the catch block, so callers must check
        // for it.
        if (isIncognitoMode || myProfileId.isEmpty()) return ""
        return try {
            val session = ScanSessionInsert(
                myProfileId,
                source.name
            )
            // select() makes the insert return the new row so its generated id can be read; if the
            // list is empty, first() throws, which ends in the catch and returns "".
            val result = supabase.from("scan_sessions")
                .insert(listOf(session)) { select() }
                .decodeList<ScanSessionRow>()
                .first()

            currentSessionId = result.id
            Log.d(TAG, "Sesión creada: $currentSessionId")
            currentSessionId
        } catch (e: Exception) {
            Log.e(TAG, "Error creando sesión: ${e.message}")
            ""
        }
    }

    // ── Enviar Coordenadas en Vivo ───────────────────────────────────────────
    suspend fun updateMyLocation(latitude: Double, longitude: Double) {
        // With incognito on or no profile set, the call returns without writing anything.
        if (isIncognitoMode || myProfileId.isEmpty()) return
        try {
            // Marca el perfil como visible con la nueva ubicación
            supabase.from("profiles").update({
                set("latitude", latitude)
                set("longitude", longitude)
                set("updated_at", "now()")
                set("share_location", true)
                set("is_visible", true)
            }) {
                // Limits the update to the row whose id matches the current profile.
                filter { eq("id", myProfileId) }
            }
            Log.d(TAG, "Ubicación actualizada: $latitude, $longitude (is_visible=true, share_location=true)")
        } catch (e: Exception) {
            Log.e(TAG, "Error actualizando ubicación: ${e.message}")
        }
    }
}
