/*
 * Takes the radar's presence offline in Supabase. deactivate cancels the realtime job at once. It
 * then launches a coroutine on the injected scope that hides the own profile and stamps the open
 * scan session as ended. currentSessionId is shared state and is cleared whether or not the
 * updates succeed.
 */
package com.dallalin.app.features.home.services

import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * Servicio que conecta DallaLin con Supabase para las operaciones de red del radar.
 */
class SupabaseRadarService private constructor(
    private val TAG: String,
    private val supabase: SupabaseClient,
    private val scope: CoroutineScope,
) {
    /**
     * Property names stay in snake_case so kotlinx.serialization maps them to fields with exactly
     * those names.
     */
    @Serializable
    data class DeviceRow(
        val id: String,
        val profile_id: String,
        val ble_public_id: String,
    )

    /**
     * An empty value means no open session, and deactivate then skips the scan_sessions update.
     */
    var currentSessionId: String = ""

    // Guarda la referencia para cancelar cuando se apaga el motor
    private var realtimeJob: Job? = null

    /**
     * Cancela la suscripción a realtime, marca el perfil propio como no visible y sin ubicación
     * compartida, y cierra la sesión de escaneo actual.
     */
    fun deactivate() {
        // Cancelled synchronously, before the coroutine starts, so realtime delivery stops even if
        // the network updates later fail.
        realtimeJob?.cancel()
        scope.launch {
            try {
                if (myProfileId.isNotEmpty()) {
                    // Both flags go in a single update, so they change together.
                    supabase.from("profiles").update(
                        {
                            set("share_location", false)
                            set("is_visible", false)
                        },
                    ) {
                        filter { eq("id", myProfileId) }
                    }
                }
                // Runs only after the profile update returns; if that update throws, this session
                // is never marked ended.
                if (currentSessionId.isNotEmpty()) {
                    supabase.from("scan_sessions").update(
                        {
                            set("ended_at", "now()")
                        },
                    ) { filter { eq("id", currentSessionId) } }
                }
            } catch (e: Exception) {
                // Ante un error se descarta la sesión sin registrar la desactivación
                currentSessionId = ""
                // The early return skips the log below, and the session id is already cleared.
                return@launch
            }
            try {
                Log.d(TAG, "Radar desactivado (is_visible=false, share_location=false)")
            } catch (e: Exception) {
            }
            currentSessionId = ""
        }
    }
}
