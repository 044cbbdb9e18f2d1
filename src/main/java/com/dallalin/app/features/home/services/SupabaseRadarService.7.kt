/*
 * Turns a scanned Bluetooth identifier into a displayable nearby profile by querying the devices
 * table and then the profiles table through the Supabase Postgrest client. The lookup runs only
 * once myProfileId is non-empty. Presence and discovery-cache writes happen for every visible
 * match before the radius check, so sightings outside the plan's range are still recorded.
 */
package com.dallalin.app.features.home.services

import android.util.Log
import com.dallalin.app.domain.model.PlanType
import com.dallalin.app.features.home.DetectedDevice
import com.dallalin.app.features.home.ScanType
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import java.util.Locale

class SupabaseRadarService {
    private val supabase: SupabaseClient
    private val TAG: String
    /**
     * An empty value makes lookupProfileByBLE return null before any query is sent.
     */
    private var myProfileId: String

    // Resolves a BLE public id to its device and profile, records the presence and discovery,
    // and returns the detected device when the profile is visible and within the plan's radius.
    suspend fun lookupProfileByBLE(
        blePublicId: String,
        rssi: Int,
        distanceM: Float,
        angle: Float
    ): DetectedDevice? {
        if (myProfileId.isEmpty()) {
            return null
        }
        // Normalizing means " ab12 " and "AB12" match the same stored ble_public_id, and
        // Locale.ROOT keeps the case mapping independent of the device locale.
        val cleanBleId = blePublicId.trim().uppercase(Locale.ROOT)
        try {
            // If several rows share the id, only the first one returned is used.
            val dev = supabase.from("devices").select {
                filter {
                    eq("ble_public_id", cleanBleId)
                }
            }.decodeList<DeviceRow>().firstOrNull()
            if (dev == null) {
                Log.w(TAG, "Dispositivo no encontrado para BLE ID: $cleanBleId")
                return null
            }

            val profile = supabase.from("profiles").select {
                filter {
                    eq("id", dev.profile_id)
                }
            }.decodeList<ProfileRow>().firstOrNull()
            if (profile == null) {
                Log.w(TAG, "Perfil no encontrado para ID: ${dev.profile_id}")
                return null
            }
            if (!profile.isVisible) {
                Log.d(TAG, "Perfil encontrado (${profile.displayName}) pero no está visible actualmente.")
                return null
            }

            // These run before the radius check, so a device with distanceM above the plan's
            // maxRadiusM is logged and cached even though null is returned.
            logPresenceEvent(dev.id, profile.id, ScanType.BLUETOOTH, rssi, distanceM)
            upsertDiscoveryCache(profile.id, ScanType.BLUETOOTH, rssi, distanceM)

            val planType = PlanType.fromString(profile.planType)
            // Devices beyond the plan's maximum radius are not reported
            if (distanceM > planType.maxRadiusM) {
                return null
            }
            // A missing userId becomes an empty string, and the timestamp is the lookup time
            // rather than the scan time.
            return DetectedDevice(
                profile.id,
                profile.userId ?: "",
                profile.displayName,
                ScanType.BLUETOOTH,
                distanceM,
                angle,
                profile.latitude,
                profile.longitude,
                profile.headline,
                profile.category,
                System.currentTimeMillis(),
                profile.avatarUrl,
                planType
            )
        } catch (e: Exception) {
            // Any failure in the queries or the two writes yields null, which callers cannot tell
            // apart from a non-match.
            Log.e(TAG, "Error lookupProfileByBLE: ${e.message}")
            return null
        }
    }
}
