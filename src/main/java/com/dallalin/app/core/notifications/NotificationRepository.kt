/*
 * Links this installation and the signed-in profile to push delivery, and reads and updates that
 * profile's rows in the Supabase notifications table. A per-installation id kept in shared
 * preferences identifies the device in every server call: registering the token, recording client
 * events and unregistering all send it through Postgrest RPCs. Before a token can be saved, the
 * companion maps the auth user to a profile row, so nothing is registered without a session.
 * Notifications are read either once or as a Realtime flow keyed by id. Failures are logged and
 * swallowed, so callers get empty results or silent no-ops instead of exceptions.
 */
package com.dallalin.app.core.notifications

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.dallalin.app.core.supabase.SupabaseProvider
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseExperimental
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.selectAsFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID

/**
 * Repositorio de notificaciones push.
 *
 * Proporciona métodos para:
 * - Guardar/actualizar tokens FCM del dispositivo
 * - Ver historial de notificaciones (con Realtime)
 * - Marcar notificaciones como leídas
 *
 * Tabla de Supabase: notifications
 */
class NotificationRepository {

    private val client: SupabaseClient = SupabaseProvider.client
    private val TAG = "NotificationRepository"

    companion object {
        private const val DEVICE_PREFS = "dallalin_installation"
        private const val DEVICE_ID_KEY = "device_id"

        /**
         * The first call generates a random UUID, stores it with an asynchronous apply and returns
         * it. Later calls read the stored value back, so token registration, events and
         * unregistering all use the same id. Clearing the app's data produces a new id.
         */
        fun installationId(): String {
            val prefs = SupabaseProvider.appContext.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE)
            return prefs.getString(DEVICE_ID_KEY, null) ?: UUID.randomUUID().toString().also { generated ->
                prefs.edit().putString(DEVICE_ID_KEY, generated).apply()
            }
        }

        /**
         * Guarda un nuevo token FCM para el usuario logueado.
         *
         * @param token Token FCM nuevo del dispositivo
         */
        fun saveTokenIfLoggedIn(token: String) {
            val client = SupabaseProvider.client
            // Without a signed-in user the token is dropped here and nothing is queued, so the
            // token has to be saved again after login.
            val user = client.auth.currentUserOrNull() ?: return

            // Runs fire-and-forget in a new IO scope that belongs to no lifecycle, so the caller
            // gets neither a result nor an error.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Obtener profile id desde el user id de auth
                    val profile = client.from("profiles")
                        .select(io.github.jan.supabase.postgrest.query.Columns.ALL) {
                            // The profile is found by its auth user id. If several rows match,
                            // firstOrNull keeps the first. If none match, no token is saved.
                            filter { eq("user_id", user.id) }
                        }
                        .decodeList<ProfileIdDTO>()
                        .firstOrNull()

                    // The companion has no instance, so a fresh repository is created.
                    // saveFcmToken catches its own errors.
                    profile?.id?.let { profileId ->
                        NotificationRepository().saveFcmToken(profileId, token)
                    }
                } catch (e: Exception) {
                    Log.e("NotificationRepository", "Error saveTokenIfLoggedIn: ${e.message}")
                }
            }
        }
    }

    /**
     * Guarda o actualiza el token FCM del dispositivo actual en Supabase.
     *
     * @param profileId ID del perfil del usuario
     * @param token Token FCM del dispositivo
     */
    suspend fun saveFcmToken(profileId: String, token: String) {
        try {
            val deviceId = installationId()
            // Produces text in the form "Google Pixel 7; Android 14; sdk=34", taken from the build
            // constants.
            val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE}; sdk=${Build.VERSION.SDK_INT}"
            // The profile, token, installation id and device description go to the server function
            // in a single call, which ties the token to this installation.
            client.postgrest.rpc(
                function = "register_fcm_token",
                parameters = buildJsonObject {
                    put("p_profile_id", profileId)
                    put("p_token", token)
                    put("p_device_id", deviceId)
                    put("p_device_info", deviceInfo)
                }
            )
            Log.d(TAG, "Token FCM guardado correctamente")
        } catch (e: Exception) {
            Log.e(TAG, "Error guardando token FCM: ${e.message}")
        }
    }

    /**
     * Obtiene el token FCM actual del dispositivo.
     * @return Token FCM o null si no se pudo obtener
     */
    suspend fun getCurrentFcmToken(): String? {
        return try {
            // await suspends until the Firebase Task finishes. Any failure is logged and turned
            // into null.
            FirebaseMessaging.getInstance().token.await()
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo token FCM: ${e.message}")
            null
        }
    }

    /**
     * Observa el historial de notificaciones con Realtime.
     * Se actualiza cuando llegan nuevas notificaciones.
     *
     * @param profileId ID del perfil del usuario
     * @return Flujo de lista de notificaciones
     */
    @OptIn(SupabaseExperimental::class)
    fun observeNotifications(profileId: String): Flow<List<NotificationDTO>> {
        val query = client.from("notifications")
        val filter = FilterOperation("profile_id", FilterOperator.EQ, profileId)

        // NotificationDTO::id acts as the primary key, so Realtime changes are matched to rows by
        // id and the whole current list is emitted after each change. Only profile_id is filtered,
        // so both read and unread rows are included.
        return query.selectAsFlow(NotificationDTO::id, filter = filter)
    }

    /**
     * Obtiene las notificaciones no leídas de un perfil (sin Realtime).
     * @param profileId ID del perfil
     * @return Lista de notificaciones no leídas
     */
    suspend fun getUnreadNotifications(profileId: String): List<NotificationDTO> {
        return try {
            client.from("notifications")
                .select(Columns.ALL) {
                    filter {
                        eq("profile_id", profileId)
                        // Both conditions must hold: the row belongs to the profile and is still
                        // unread.
                        eq("is_read", false)
                    }
                }
                .decodeList<NotificationDTO>()
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo notificaciones: ${e.message}")
            // On error an empty list comes back, which looks the same as a profile with no unread
            // notifications.
            emptyList()
        }
    }

    /**
     * Marca una notificación como leída.
     * @param notificationId ID de la notificación
     */
    suspend fun markAsRead(notificationId: Long) {
        try {
            client.from("notifications")
                .update({
                    set("is_read", true)
                }) {
                    // Only the row with this id is updated. No profile condition is added on the
                    // client side.
                    filter { eq("id", notificationId) }
                }
        } catch (e: Exception) {
            Log.e(TAG, "Error marcando notificación: ${e.message}")
        }
    }

    /**
     * Marca todas las notificaciones de un perfil como leídas.
     * @param profileId ID del perfil
     */
    suspend fun markAllAsRead(profileId: String) {
        try {
            client.from("notifications")
                .update({
                    set("is_read", true)
                }) {
                    filter {
                        eq("profile_id", profileId)
                        // Limiting the update to unread rows gives the same end state but touches
                        // fewer rows.
                        eq("is_read", false)
                    }
                }
        } catch (e: Exception) {
            Log.e(TAG, "Error marcando todas: ${e.message}")
        }
    }

    /**
     * La app sólo confirma eventos de recepción y apertura.
     */
    suspend fun recordClientEvent(notificationId: Long, eventType: String) {
        // Any other event type returns here without a network call.
        if (eventType != "RECEIVED_BY_APP" && eventType != "OPENED") return
        try {
            client.postgrest.rpc("record_notification_client_event", buildJsonObject {
                put("p_notification_id", notificationId)
                put("p_event_type", eventType)
                // Sending the installation id lets the server attribute receipt and open events to
                // this device.
                put("p_device_id", installationId())
            })
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo registrar evento $eventType: ${e.message}")
        }
    }

    /** Desvincula el token del dispositivo actual. */
    suspend fun unregisterCurrentDevice() {
        try {
            client.postgrest.rpc("unregister_fcm_device", buildJsonObject {
                // The device is identified only by its installation id, the same value
                // saveFcmToken sent, so no profile id is needed.
                put("p_device_id", installationId())
            })
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo desvincular el token del dispositivo: ${e.message}")
        }
    }
}
