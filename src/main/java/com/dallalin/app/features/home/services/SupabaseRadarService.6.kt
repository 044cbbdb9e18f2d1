/*
 * Reads and writes the Supabase "profiles" and "devices" tables for the current profile. It sends
 * a heartbeat update and reads or creates the BLE public ID. Every call depends on myProfileId:
 * while it is empty, the heartbeat does nothing and both lookups return null. The heartbeat runs
 * fire-and-forget on an IO scope, while the BLE calls suspend in the caller.
 */
package com.dallalin.app.features.home.services

import android.os.Build
import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID

class SupabaseRadarService(
    private val supabase: SupabaseClient
) {
    /**
     * Volatile so that a change from another thread is seen by heartbeat coroutines already queued
     * on the IO scope.
     */
    @Volatile
    var isIncognitoMode = false

    private val TAG = "SupabaseRadarService"
    /**
     * Heartbeats are launched here and run apart from the caller's lifecycle.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    var myProfileId: String = ""
        private set

    fun updateHeartbeat() {
        // No actualizar heartbeat si IncognitoMode está activo
        if (isIncognitoMode) return
        scope.launch {
            // Verificar de nuevo dentro de la coroutine
            if (isIncognitoMode || myProfileId.isEmpty()) return@launch
            try {
                supabase.from(table = "profiles").update(
                    { set(column = "updated_at", value = "now()") }
                ) {
                    filter {
                        eq(column = "id", value = myProfileId)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    suspend fun getMyBLEPublicId(): String? {
        if (myProfileId.isEmpty()) return null
        return try {
            val devices = supabase.from(table = "devices")
                .select(columns = Columns.ALL) {
                    filter {
                        eq(column = "profile_id", value = myProfileId)
                    }
                }
                .decodeList<DeviceRow>()
            // Only the first device row counts. Its ID is trimmed and upper-cased, so " rb-1a2b "
            // becomes "RB-1A2B".
            devices.firstOrNull()?.ble_public_id?.trim()?.uppercase()
        } catch (e: Exception) {
            Log.e(TAG, "Error getMyBLEPublicId: ${e.message}")
            null
        }
    }

    suspend fun getOrCreateBLEId(): String? {
        if (myProfileId.isEmpty()) return null
        return try {
            val existingBleId = getMyBLEPublicId()
            // A failed lookup also returns null, so it leads to inserting a new row.
            if (existingBleId != null) return existingBleId

            // Takes the first 8 characters of a random UUID, so "3f9c2a1b-…" becomes
            // "RB-3F9C2A1B".
            val newBleId = "RB-${UUID.randomUUID().toString().take(8).uppercase()}"
            val deviceData = buildJsonObject {
                put("profile_id", myProfileId)
                put("ble_public_id", newBleId)
                put("device_label", Build.MODEL)
                put("is_active", true)
            }
            supabase.from(table = "devices").insert(values = listOf(deviceData))
            Log.d(TAG, "Nuevo BLE ID creado: $newBleId")
            newBleId
        } catch (e: Exception) {
            Log.e(TAG, "Error getOrCreateBLEId: ${e.message}")
            null
        }
    }

}
