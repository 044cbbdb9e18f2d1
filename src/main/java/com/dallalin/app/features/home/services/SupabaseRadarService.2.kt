package com.dallalin.app.features.home.services

import android.util.Log
import com.dallalin.app.domain.model.PlanType
import com.dallalin.app.features.home.DetectedDevice
import com.dallalin.app.features.home.ScanType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseRadarService {

    private val supabase = com.dallalin.app.core.supabase.SupabaseModule.client
    private val TAG = "SupabaseRadarService"

    // Scope for background logging and cache updates
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── Cached identity from Supabase session ──
    private var myProfileId = ""

    init {
        loadIdentityCache()
    }

    /**
     * Loads the cached identity from the Supabase Auth session.
     */
    private fun loadIdentityCache() {
        if (myProfileId.isNotEmpty()) return
        
        scope.launch {
            try {
                val user = supabase.auth.currentUserOrNull() ?: return@launch
                
                // 1. Identidad directa via Supabase Auth
                val appMeta = user.appMetadata
                val metaId = appMeta?.get("profile_id")?.toString()?.trim('"')
                if (!metaId.isNullOrEmpty()) {
                    myProfileId = metaId ?: ""
                    return@launch
                }

                val userMeta = user.userMetadata
                myProfileId = userMeta?.get("profile_id")?.toString()?.trim('"') ?: ""
            } catch (e: Exception) {
                Log.e(TAG, "Error loading identity: ${e.message}")
            }
        }
    }

    // ── Fetch NEARBY GPS users ──

    suspend fun fetchNearbyGPSUsers(
        latitude: Double, longitude: Double, radiusM: Double,
        onResult: (List<DetectedDevice>) -> Unit
    ) {
        if (myProfileId.isEmpty()) return
        
        try {
            Log.d(TAG, "fetchNearbyGPSUsers: llamando RPC...")
            val result = supabase.postgrest.rpc(
                function = "get_nearby_profiles", 
                parameters = buildJsonObject { 
                    put("observer_lat", latitude)
                    put("observer_lon", longitude)
                    put("observer_id", myProfileId)
                    put("radius_m", radiusM)
                }
            )
            val nearbyProfiles = result.decodeList<NearbyProfileResult>()
            
            if (nearbyProfiles.isEmpty()) {
                onResultOnMain(onResult, emptyList())
                return
            }

            val profileIds = nearbyProfiles.map { it.profileId }
            val profilesList = try {
                val result = supabase.postgrest.from("profiles").select {
                    filter { isIn("id", profileIds) }
                }
                result.decodeList<ProfileRow>()
            } catch (e: Exception) {
                Log.e(TAG, "Error recuperando perfiles GPS: ${e.message}")
                emptyList()
            }
            
            val profileMap = profilesList.associateBy { it.id }
            val detected = ArrayList<DetectedDevice>()
            
            for (result in nearbyProfiles) {
                val profileRow = profileMap[result.profileId] ?: continue
                if (!profileRow.isVisible) continue
                
                val planType = PlanType.fromString(profileRow.planType)
                val effectiveRadius = planType.maxRadiusM.toDouble()
                
                if (result.distanceM <= effectiveRadius) {
                    val bearing = calculateBearing(latitude, longitude, result.targetLat, result.targetLon)
                    
                    // Log discovery and update cache in the background
                    scope.launch {
                        logPresenceEvent(
                            targetProfileId = result.profileId,
                            scanType = ScanType.GPS,
                            distanceM = result.distanceM.toFloat(),
                            lat = result.targetLat,
                            lon = result.targetLon
                        )
                        upsertDiscoveryCache(
                            result.profileId,
                            ScanType.GPS,
                            distanceM = result.distanceM.toFloat(),
                            lat = result.targetLat,
                            lon = result.targetLon
                        )
                    }
                    
                    detected.add(
                        DetectedDevice(
                            id = result.profileId, // Usamos profileId
                            userId = profileRow.userId ?: result.userId ?: "",
                            name = profileRow.displayName,
                            type = ScanType.GPS,
                            distanceMeters = result.distanceM.toFloat(),
                            bearingDegrees = bearing,
                            lat = result.targetLat,
                            lon = result.targetLon,
                            headline = profileRow.headline,
                            category = profileRow.category,
                            lastSeenMs = System.currentTimeMillis(),
                            avatarUrl = profileRow.avatarUrl,
                            planType = planType
                        )
                    )
                }
            }
            
            onResultOnMain(onResult, detected)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetchNearbyGPSUsers: ${e.message}")
        }
    }

    // ── Serializable models ──

    @Serializable
    class NearbyProfileResult(
        @SerialName("profile_id") val profileId: String,
        @SerialName("user_id") val userId: String? = null,
        @SerialName("distance_m") val distanceM: Double,
        @SerialName("target_lat") val targetLat: Double,
        @SerialName("target_lon") val targetLon: Double
    )

    @Serializable
    class ProfileRow(
        val id: String,
        @SerialName("user_id") val userId: String? = null,
        @SerialName("display_name") val displayName: String,
        val headline: String? = null,
        @SerialName("avatar_url") val avatarUrl: String? = null,
        @SerialName("is_visible") val isVisible: Boolean = true,
        @SerialName("is_online") val isOnline: Boolean = false,
        val category: String? = null,
        @SerialName("plan_type") val planType: String? = null
    )
}
