/*
 * Reads and writes rows of the Supabase "profiles" table to track when users were last active.
 * updateMyPresence stamps the signed-in user's row, syncProfileInfo creates a row only when none
 * exists for a user id, and the two getters read last_seen_at back by user_id or by the row's own
 * id. Every method catches its own exceptions and logs them, returning normally or null, so
 * failures show up only in the log.
 *
 * Turns a last-seen timestamp string into presence. isOnline gives a boolean and getStatusText
 * gives a Spanish label. Both parse through DateTimeUtils and treat null, unparsable or throwing
 * input as offline.
 */
package com.dallalin.app.data.repository

import android.util.Log
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.core.utils.DateTimeUtils
import com.dallalin.app.data.dto.ProfileDTO
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PresenceRepository {
    private val client = SupabaseProvider.client
    private val tag = "PresenceRepository"

    /**
     * Does nothing when no user is signed in, and the filter limits the update to the row whose
     * user_id matches the session user.
     */
    suspend fun updateMyPresence() {
        try {
            val user = client.auth.currentUserOrNull()
            if (user != null) {
                // Actualización directa con now()
                client.from("profiles").update(
                    {
                        set("last_seen_at", "now()")
                    }
                ) {
                    filter {
                        eq("user_id", user.id)
                    }
                }
                Log.d(tag, "Presencia (last_seen_at) actualizada directamente para: ${user.id}")
            }
        } catch (e: Exception) {
            Log.e(tag, "Error actualizando presencia: ${e.message}")
        }
    }

    /**
     * Crea el perfil con nombre y email si aún no existe.
     */
    suspend fun syncProfileInfo(userId: String, email: String) {
        try {
            // Primero revisamos si el perfil ya existe para no sobrescribirlo; si la consulta falla,
            // el catch de abajo la registra y no se escribe nada.
            val existingProfile = client.from("profiles").select(Columns.ALL) {
                filter { eq("user_id", userId) }
            }.decodeList<ProfileDTO>().firstOrNull()

            if (existingProfile != null) {
                Log.d(tag, "El perfil ya existe para el usuario $userId. No se sobrescribirá.")
                return
            }

            val user = client.auth.currentUserOrNull()
            val fullName = user?.userMetadata?.get("full_name")?.toString()?.removeSurrounding("\"")
                ?: user?.userMetadata?.get("display_name")?.toString()?.removeSurrounding("\"")
                ?: email.split("@")[0]

            val profileObject = buildJsonObject {
                put("user_id", userId)
                put("display_name", fullName)
                put("email", email)
                put("updated_at", "now()")
            }

            // With onConflict on user_id, a row that already has this user_id is updated rather
            // than duplicated.
            client.from("profiles").upsert(listOf(profileObject)) {
                onConflict = "user_id"
            }
            Log.d(tag, "Perfil inicial creado para: $fullName")
        } catch (e: Exception) {
            Log.e(tag, "Error sincronizando perfil: ${e.message}")
        }
    }

    /**
     * Returns lastSeenAt from the first matching row, or null when no row matches or the query
     * throws.
     */
    suspend fun getLastSeen(userId: String): String? {
        return try {
            val profile = client.from("profiles").select(Columns.ALL) {
                filter { eq("user_id", userId) }
            }.decodeList<LastSeenDTO>().firstOrNull()
            profile?.lastSeenAt
        } catch (e: Exception) {
            Log.e(tag, "Error obteniendo presencia: ${e.message}")
            null
        }
    }

    /**
     * Works like getLastSeen but matches on the row's id column instead of user_id.
     */
    suspend fun getLastSeenByProfileId(profileId: String): String? {
        return try {
            val profile = client.from("profiles").select(Columns.ALL) {
                filter { eq("id", profileId) }
            }.decodeList<LastSeenDTO>().firstOrNull()
            profile?.lastSeenAt
        } catch (e: Exception) {
            Log.e(tag, "Error obteniendo presencia por id: ${e.message}")
            null
        }
    }
}

fun isOnline(lastSeenAt: String?): Boolean {
    if (lastSeenAt == null) return false
    return try {
        val lastSeenInstant = DateTimeUtils.parseStringToInstant(lastSeenAt) ?: return false
        val now = Instant.now()
        // A future timestamp gives a negative diff, which is clamped to 0, so clock skew reads as
        // online.
        val diffSeconds = Duration.between(lastSeenInstant, now).seconds
        // Online: activo en los últimos 2 minutos
        diffSeconds.coerceAtLeast(0) < 120
    } catch (e: Exception) {
        false
    }
}

fun getStatusText(lastSeenAt: String?): String {
    if (lastSeenAt == null) return "Desconectado"
    return try {
        val lastSeenInstant = DateTimeUtils.parseStringToInstant(lastSeenAt) ?: return "Desconectado"
        val now = Instant.now()
        val diffSeconds = Duration.between(lastSeenInstant, now).seconds
        val safeDiff = diffSeconds.coerceAtLeast(0)
        when {
            safeDiff < 120 -> "En línea"
            // Minutes are floored by integer division, so 3599 s shows "Hace 59 min".
            safeDiff < 3600 -> "Hace ${safeDiff/60} min"
            // Hours are floored too, so 7199 s shows "Hace 1 h". A day or more falls through to
            // Desconectado.
            safeDiff < 86400 -> "Hace ${safeDiff/3600} h"
            else -> "Desconectado"
        }
    } catch (e: Exception) {
        "Desconectado"
    }
}
