/*
 * Records what this device observes nearby by writing rows to two Supabase tables: an append-only
 * presence_events history and a discovery_cache holding one row per observer and target pair. Both
 * writers skip the call while incognito mode is on or the needed identifiers are still empty. Both
 * catch any failure and only log it, so scanning code that calls them never sees an exception.
 * calculateBearing is a separate pure helper for the compass direction between two coordinates.
 */
package com.dallalin.app.features.home.services

import android.app.Application
import android.util.Log
import com.dallalin.app.features.home.ScanType
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.Serializable
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class SupabaseRadarService(application: Application) {

    /**
     * The cast requires the Application to be a DallaLinApp, otherwise constructing this service
     * throws a ClassCastException.
     */
    private val supabase = (application as DallaLinApp).supabase
    private val prefsHelper = PrefsHelper(application.applicationContext)
    private val TAG = "SupabaseRadarService"

    /**
     * An empty string means "not set yet", and both writers check for it before sending anything.
     */
    private var myProfileId: String = ""
    private var currentSessionId: String = ""
    /**
     * Volatile so that a toggle made on one thread is seen by writers running in coroutines on
     * other threads.
     */
    @Volatile private var isIncognitoMode: Boolean = false

    // ─── Inserciones en presence_events (historial de trayectos) ───
    private suspend fun logPresenceEvent(
        targetDeviceId: String? = null,
        targetProfileId: String? = null,
        source: ScanType,
        rssi: Int? = null,
        distanceM: Float? = null,
        lat: Double? = null,
        lon: Double? = null
    ) {
        // History rows need a session, so nothing is logged until currentSessionId is non-empty.
        if (isIncognitoMode || currentSessionId.isEmpty()) return
        try {
            supabase.from("presence_events").insert(
                PresenceEventInsert(
                    session_id = currentSessionId,
                    observer_profile_id = myProfileId,
                    target_device_id = targetDeviceId,
                    target_profile_id = targetProfileId,
                    source = source.name,
                    rssi = rssi,
                    distance_m = distanceM,
                    observer_lat = lat,
                    observer_lon = lon
                )
            )
        } catch (e: Exception) {
            // Only the message is logged, so a failed insert drops that event silently.
            Log.e(TAG, "Error logPresenceEvent: ${e.message}")
        }
    }

    private suspend fun upsertDiscoveryCache(
        targetProfileId: String,
        source: ScanType,
        rssi: Int? = null,
        distanceM: Float? = null,
        lat: Double? = null,
        lon: Double? = null
    ) {
        // Unlike logPresenceEvent this needs only the profile id, not a session.
        if (isIncognitoMode || myProfileId.isEmpty()) return
        try {
            supabase.from("discovery_cache").upsert(
                DiscoveryCacheUpsert(
                    observer_profile_id = myProfileId,
                    target_profile_id = targetProfileId,
                    last_seen_at = "now()",
                    source = source.name,
                    rssi = rssi,
                    distance_m = distanceM,
                    observer_lat = lat,
                    observer_lon = lon,
                    closeness_score = 0.5f
                )
            ) {
                // Conflicting on the observer and target pair keeps a single cache row per pair,
                // so a repeat sighting updates that row instead of adding a new one.
                onConflict = "observer_profile_id,target_profile_id"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error upsertDiscoveryCache: ${e.message}")
        }
    }

    @Serializable
    data class PresenceEventInsert(
        val session_id: String,
        val observer_profile_id: String,
        val target_device_id: String?,
        val target_profile_id: String?,
        val source: String,
        val rssi: Int?,
        val distance_m: Float?,
        val observer_lat: Double?,
        val observer_lon: Double?
    )

    @Serializable
    data class DiscoveryCacheUpsert(
        val observer_profile_id: String,
        val target_profile_id: String,
        val last_seen_at: String = "now()",
        val source: String,
        val rssi: Int?,
        val distance_m: Float?,
        val observer_lat: Double?,
        val observer_lon: Double?,
        val closeness_score: Float
    )

    /**
     * Returns the initial great-circle bearing in degrees clockwise from north. For example, (0,0)
     * to (0,1) gives y>0 and x=0, so atan2 yields 90 (east), while (0,0) to (0,-1) yields -90.
     */
    fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val latR1 = Math.toRadians(lat1)
        val latR2 = Math.toRadians(lat2)
        val lonDiff = Math.toRadians(lon2 - lon1)

        val y = sin(lonDiff) * cos(latR2)
        val x = cos(latR1) * sin(latR2) - sin(latR1) * cos(latR2) * cos(lonDiff)

        val bearing = Math.toDegrees(atan2(y, x))
        /**
         * Adding 360 before the modulo maps atan2's range of -180 to 180 onto 0 to 360, so -90
         * becomes 270.
         */
        return ((bearing + 360) % 360).toFloat()
    }
}
