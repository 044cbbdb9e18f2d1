/*
 * Manages connection requests between two profiles in the Supabase "connections" table. Each pair
 * of profiles has one row, identified by a pair_key made of both profile ids sorted and joined
 * with an underscore. Sending a request first looks up that row, then inserts a new one, reopens
 * it or leaves it alone; after a write it reads the row back to get its id for the notification.
 * Accepting and rejecting change the status by row id, and the list methods filter by profile and
 * status. Errors come back as Result.failure, null or an empty list instead of being thrown.
 */
package com.dallalin.app.data.repository

import android.util.Log
import com.dallalin.app.core.notifications.NotificationEventSender
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.dto.ConnectionDTO
import io.github.jan.supabase.postgrest.from

class ConnectionRepository {

    private val client = SupabaseProvider.client
    private val notificationEventSender = NotificationEventSender()
    private val TAG = "ConnectionRepository"

    /**
     * Returns the first row whose pair_key matches, or null both when no row exists and when the
     * query fails, so callers cannot tell the two apart.
     */
    suspend fun getConnectionDetail(myProfileId: String, targetProfileId: String): ConnectionDTO? {
        return try {
            // Same key regardless of which profile is passed first
            val sortedIds = listOf(myProfileId, targetProfileId).sorted().joinToString("_")

            client.from("connections")
                .select {
                    filter { eq("pair_key", sortedIds) }
                }
                .decodeList<ConnectionDTO>()
                .firstOrNull()
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo detalle: ${e.message}")
            null
        }
    }

    suspend fun sendConnectionRequest(myProfileId: String, targetProfileId: String): Result<Unit> {
        return try {
            if (myProfileId.isBlank()) {
                throw IllegalArgumentException("No se encontro el perfil del usuario actual")
            }
            if (targetProfileId.isBlank()) {
                throw IllegalArgumentException("No se encontro el perfil destino")
            }
            // Rejecting a self-request keeps the key from being built out of the same id twice.
            if (myProfileId == targetProfileId) {
                throw IllegalArgumentException("No puedes conectarte contigo mismo")
            }

            // For ids "b7" and "a3", sorting gives "a3_b7" whichever side sends.
            val sortedIds = listOf(myProfileId, targetProfileId).sorted().joinToString("_")
            val existingConnection = getConnectionDetail(myProfileId, targetProfileId)

            // No row gives an insert, a REJECTED row gives a reopen, and any other status returns
            // success without writing or notifying.
            if (existingConnection == null) {
                client.from("connections").insert(
                    ConnectionDTO(
                        requesterProfileId = myProfileId,
                        addresseeProfileId = targetProfileId,
                        pairKey = sortedIds
                    )
                )
            } else if (existingConnection.status == "REJECTED") {
                // A rejected request is reopened in the direction of the new requester
                val existingId = existingConnection.id ?: ""
                client.from("connections")
                    .update({
                        set("requester_profile_id", myProfileId)
                        set("addressee_profile_id", targetProfileId)
                        set("status", "PENDING")
                        // Clearing responded_at makes the reopened request look unanswered again.
                        setToNull("responded_at")
                    }) {
                        filter { eq("id", existingId) }
                    }
            } else {
                return Result.success(Unit)
            }

            // The insert and update results are not read, so the row is fetched again to learn its
            // id; a missing id becomes a failure before any notification is sent.
            val createdConnection = getConnectionDetail(myProfileId, targetProfileId)
            val connectionId = createdConnection?.id
                ?: throw IllegalArgumentException("Supabase no devolvio la solicitud creada")
            notificationEventSender.notifyConnectionRequest(myProfileId, targetProfileId, connectionId)
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error enviando solicitud: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Unlike sendConnectionRequest, failures here are returned without logging.
     */
    suspend fun acceptConnection(connectionId: String): Result<Unit> {
        return try {
            client.from("connections")
                .update({
                    set("status", "ACCEPTED")
                    set("responded_at", "now()")
                }) {
                    filter { eq("id", connectionId) }
                }
            Result.success(Unit)
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun rejectConnection(connectionId: String): Result<Unit> {
        return try {
            client.from("connections")
                .update({
                    set("status", "REJECTED")
                    set("responded_at", "now()")
                }) {
                    filter { eq("id", connectionId) }
                }
            Result.success(Unit)
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Lists only incoming requests still waiting on this profile; a query error also yields an
     * empty list.
     */
    suspend fun getPendingRequests(myProfileId: String): List<ConnectionDTO> {
        return try {
            client.from("connections")
                .select { filter { eq("addressee_profile_id", myProfileId); eq("status", "PENDING") } }
                .decodeList()
        } catch (e: Exception) { emptyList() }
    }

    suspend fun getMyConnections(myProfileId: String): List<ConnectionDTO> {
        return try {
            client.from("connections")
                .select {
                    filter {
                        // The or group lets the profile be on either side of the connection, and
                        // the ACCEPTED check applies on top of it.
                        or {
                            eq("requester_profile_id", myProfileId)
                            eq("addressee_profile_id", myProfileId)
                        }
                        eq("status", "ACCEPTED")
                    }
                }.decodeList()
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Deletes the pair's row by pair_key whatever its status and whichever side requested it.
     */
    suspend fun cancelRequest(myProfileId: String, targetProfileId: String): Result<Unit> {
        return try {
            val sortedIds = listOf(myProfileId, targetProfileId).sorted().joinToString("_")
            client.from("connections").delete { filter { eq("pair_key", sortedIds) } }
            Result.success(Unit)
        } catch (e: Exception) { Result.failure(e) }
    }
}
