/*
 * Watches the Supabase discovery_cache table through a Realtime channel and, after subscribing and
 * again on every change event, rebuilds the list of devices seen by myProfileId.
 * listenDiscoveryCache starts the work in a background scope, refreshDiscoveryCache runs two
 * queries (cache rows, then matching visible profiles) and filters the joined rows, and
 * onResultOnMain hands the list to the caller's callback on the main thread. myProfileId must be
 * non-empty before listening starts.
 */
package com.dallalin.app.features.home.services

import android.util.Log
import com.dallalin.app.domain.model.PlanType
import com.dallalin.app.features.home.DetectedDevice
import com.dallalin.app.features.home.ScanType
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class SupabaseRadarService {
    /**
     * Holds the one active listener; each call to listenDiscoveryCache cancels the previous job
     * before starting a new one.
     */
    private var realtimeJob: Job? = null
    private val TAG = "SupabaseRadarService"
    private val supabase = SupabaseService.client
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the scope or its other
     * children.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    var myProfileId: String = ""
        private set

    /**
     * Escucha cambios en discovery_cache via Supabase Realtime.
     */
    fun listenDiscoveryCache(onUpdate: (List<DetectedDevice>) -> Unit) {
        // With no id there is nothing to filter on, so this returns without subscribing and the
        // callback is never called.
        if (myProfileId.isEmpty()) return

        // Cancelling the old job also stops its flow collector, because launchIn(this) made that
        // collector a child of the job.
        realtimeJob?.cancel()
        realtimeJob =
            scope.launch {
                try {
                    val channel =
                        supabase.channel("discovery_$myProfileId")
                    val changes =
                        channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                            table = "discovery_cache"
                        }

                    // The change flow is created and collected before subscribe(), as supabase-kt
                    // expects flows to exist before the channel subscribes.
                    changes
                        .onEach {
                            try {
                                refreshDiscoveryCache(onUpdate)
                            } catch (e: Exception) {
                                Log.e(TAG, "Error Realtime: ${e.message}")
                            }
                        }.launchIn(this)

                    channel.subscribe()

                    // Carga inicial
                    refreshDiscoveryCache(onUpdate)
                } catch (e: Exception) {
                    // A failure while setting up or subscribing ends this job; there is no retry.
                    Log.e(TAG, "Error Realtime: ${e.message}")
                }
            }
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun refreshDiscoveryCache(onUpdate: (List<DetectedDevice>) -> Unit) {
        try {
            val cached =
                supabase
                    .from("discovery_cache")
                    .select {
                        filter { eq("observer_profile_id", myProfileId) }
                    }.decodeList<DiscoveryCacheRow>()

            // An empty result still reaches the callback, so the caller sees the list become
            // empty.
            if (cached.isEmpty()) {
                onResultOnMain(onUpdate, emptyList())
                return
            }

            val targetIds = cached.map { it.targetProfileId }
            val profiles =
                supabase
                    .from("profiles")
                    .select {
                        filter {
                            isIn("id", targetIds)
                            eq("is_visible", true)
                        }
                    }.decodeList<ProfileRow>()
                    .associateBy { it.id }

            // Rows with no matching visible profile are dropped, but index still counts every
            // cached row. With 4 rows the bearings step by 360/4 = 90, giving 0, 90, 180 and 270;
            // if row 1 is dropped, the others keep 0, 180 and 270.
            val devices =
                cached.mapIndexedNotNull { index, row ->
                    val profile = profiles[row.targetProfileId] ?: return@mapIndexedNotNull null
                    val planType = PlanType.fromString(profile.planType)
                    val dist = row.lastDistanceM

                    // The radius limit comes from the target's own plan. If maxRadiusM is 500, a
                    // distance of 650 drops the row, while a null distance is always kept.
                    if (dist != null && dist > planType.maxRadiusM) return@mapIndexedNotNull null

                    DetectedDevice(
                        id = row.targetProfileId,
                        deviceAddress = profile.userId ?: "",
                        displayName = profile.displayName,
                        scanType = if (row.lastSource == "BLUETOOTH") ScanType.BLUETOOTH else ScanType.GPS,
                        distanceMeters = dist,
                        bearingDegrees = index * (360f / cached.size.coerceAtLeast(1)),
                        latitude = row.lastLat ?: profile.latitude,
                        longitude = row.lastLon ?: profile.longitude,
                        headline = profile.headline,
                        category = profile.category,
                        lastSeen = System.currentTimeMillis(),
                        avatarUrl = profile.avatarUrl,
                        planType = planType,
                    )
                }
            onResultOnMain(onUpdate, devices)
        } catch (e: Exception) {
            // Errors are only logged, and the callback is not called.
            Log.e(TAG, "Error refreshDiscoveryCache: ${e.message}")
        }
    }

    private fun onResultOnMain(
        onResult: (List<DetectedDevice>) -> Unit,
        devices: List<DetectedDevice>,
    ) {
        // Runs in the IO scope but on Dispatchers.Main, so the callback always runs on the Android
        // main thread.
        scope.launch(Dispatchers.Main) {
            onResult(devices)
        }
    }

    /**
     * Maps snake_case columns to fields, and the defaults fill in for missing columns. Any
     * lastSource other than "BLUETOOTH" becomes ScanType.GPS.
     */
    @Serializable
    data class DiscoveryCacheRow(
        @SerialName("target_profile_id") val targetProfileId: String,
        @SerialName("observer_profile_id") val observerProfileId: String,
        @SerialName("last_distance_m") val lastDistanceM: Float? = null,
        @SerialName("last_source") val lastSource: String = "GPS",
        @SerialName("last_seen") val lastSeen: String = "",
        @SerialName("last_lat") val lastLat: Double? = null,
        @SerialName("last_lon") val lastLon: Double? = null,
    )

    /**
     * planType is parsed by PlanType.fromString. latitude and longitude are used only when the
     * cache row has no coordinates.
     */
    @Serializable
    data class ProfileRow(
        val id: String,
        @SerialName("user_id") val userId: String? = null,
        @SerialName("display_name") val displayName: String = "",
        val headline: String = "",
        @SerialName("avatar_url") val avatarUrl: String? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val category: String = "Otro",
        @SerialName("plan_type") val planType: String = "FREE",
    )
}
