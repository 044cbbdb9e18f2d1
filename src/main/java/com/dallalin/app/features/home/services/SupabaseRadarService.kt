/*
 * Keeps the current user's profile id and display name in memory and uses them to write to a
 * Supabase backend through Postgrest. It can insert a scan session row and push live coordinates
 * onto the user's profile row. setCurrentUser must be called first: until a non-empty profile id
 * is set, or while incognito mode is on, both writes are skipped. Errors are logged and swallowed,
 * so callers get an empty session id or nothing instead of an exception.
 *
 * It also fetches nearby GPS users through the get_nearby_profiles RPC, resolves scanned Bluetooth
 * ids through the devices table, records sightings in presence_events and discovery_cache, watches
 * discovery_cache through a Realtime channel, toggles the visibility flags of the profile row and
 * takes the radar's presence offline in deactivate.
 */
package com.dallalin.app.features.home.services

import android.os.Build
import android.util.Log
import com.dallalin.app.domain.model.PlanType
import com.dallalin.app.features.home.DetectedDevice
import com.dallalin.app.features.home.ScanType
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Locale
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Servicio que conecta DallaLin con Supabase para las operaciones de red del radar.
 */
class SupabaseRadarService(private val supabase: SupabaseClient) {

    private val TAG = "SupabaseRadar"

    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the scope or its other
     * children. Heartbeats, background logging and cache updates are launched here and run apart
     * from the caller's lifecycle.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Holds the one active listener; each call to listenDiscoveryCache cancels the previous job
     * before starting a new one. deactivate cancels it too.
     */
    private var realtimeJob: Job? = null

    // ── Estado interno ────────────────────────────────────────────────────────
    private var myProfileId: String = ""
    private var myDisplayName: String = ""
    /**
     * Overwritten by each successful createScanSession; it keeps its previous value when a call is
     * skipped or fails. An empty value means no open session, and deactivate then skips the
     * scan_sessions update.
     */
    private var currentSessionId: String = ""

    init {
        loadIdentityCache()
    }

    /** Devuelve el ID del perfil actual */
    fun getMyProfileId(): String = myProfileId

    /**
     * Indica si el modo incógnito está activo. Volatile so that a toggle made on one thread is seen
     * by writers running in coroutines on other threads.
     */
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
                    myProfileId = metaId
                    return@launch
                }

                val userMeta = user.userMetadata
                myProfileId = userMeta?.get("profile_id")?.toString()?.trim('"') ?: ""
            } catch (e: Exception) {
                Log.e(TAG, "Error loading identity: ${e.message}")
            }
        }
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

    // ── Fetch NEARBY GPS users ──

    /**
     * radiusM is only the search radius of the RPC; each result is then filtered by the target's
     * own plan radius, so the default covers the largest plan (ELITE, 25 km).
     */
    suspend fun fetchNearbyGPSUsers(
        latitude: Double, longitude: Double, radiusM: Double = PlanType.ELITE.maxRadiusM,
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
                            source = ScanType.GPS,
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
                            distance = result.distanceM.toFloat(),
                            angle = bearing,
                            latitude = result.targetLat,
                            longitude = result.targetLon,
                            profession = profileRow.headline,
                            category = profileRow.category,
                            timestamp = System.currentTimeMillis(),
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
    internal suspend fun refreshDiscoveryCache(onUpdate: (List<DetectedDevice>) -> Unit) {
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
                        userId = profile.userId ?: "",
                        name = profile.displayName,
                        type = if (row.lastSource == "BLUETOOTH") ScanType.BLUETOOTH else ScanType.GPS,
                        distance = dist,
                        angle = index * (360f / cached.size.coerceAtLeast(1)),
                        latitude = row.lastLat ?: profile.latitude,
                        longitude = row.lastLon ?: profile.longitude,
                        profession = profile.headline,
                        category = profile.category,
                        timestamp = System.currentTimeMillis(),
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
                    lat = lat,
                    lon = lon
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
                    last_source = source.name,
                    last_rssi = rssi,
                    last_distance_m = distanceM,
                    last_lat = lat,
                    last_lon = lon,
                    score = 0.5f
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

    // ═════════════════════════════════════════════
    // Operaciones de perfil en Supabase
    // ═════════════════════════════════════════════

    /**
     * Activa la visibilidad y compartición de ubicación del usuario actual en Supabase.
     * En modo incógnito oculta el perfil en su lugar.
     */
    suspend fun enableLocationSharing() {
        if (myProfileId.isEmpty()) return
        // Incognito overrides the request, so the row ends with both flags false instead of true.
        if (isIncognitoMode) {
            setHiddenVisibility()
            return
        }
        try {
            // Both columns change in one update filtered by id; an exception is only logged, so
            // callers cannot tell whether the update succeeded.
            supabase.from("profiles").update({
                set("share_location", true)
                set("is_visible", true)
            }) { filter { eq("id", myProfileId) } }
            Log.d(TAG, "Visibilidad y compartición de ubicación habilitadas (is_visible=true, share_location=true)")
        } catch (e: Exception) {
            Log.e(TAG, "Error enableLocationSharing: ${e.message}")
        }
    }

    /**
     * Marca al usuario actual como NO visible (p. ej. modo incógnito).
     */
    suspend fun setHiddenVisibility() {
        if (myProfileId.isEmpty()) return
        try {
            supabase.from("profiles").update({
                set("share_location", false)
                set("is_visible", false)
            }) { filter { eq("id", myProfileId) } }
            Log.d(TAG, "Visibilidad oculta por modo incógnito (is_visible=false, share_location=false)")
        } catch (e: Exception) {
            Log.e(TAG, "Error setHiddenVisibility: ${e.message}")
        }
    }

    /**
     * Marca como NO visible el perfil asociado a un usuario por `user_id`.
     */
    suspend fun setHiddenVisibilityByUserId(userId: String) {
        // Empty and whitespace-only ids return without sending a request.
        if (userId.isBlank()) return
        try {
            // Filters on user_id rather than id, so every profile row carrying that user_id is
            // hidden.
            supabase.from("profiles").update({
                set("share_location", false)
                set("is_visible", false)
            }) { filter { eq("user_id", userId) } }
            Log.d(TAG, "Visibilidad oculta para user_id=$userId (is_visible=false, share_location=false)")
        } catch (e: Exception) {
            Log.e(TAG, "Error setHiddenVisibilityByUserId: ${e.message}")
        }
    }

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

    // Resolves a BLE public id to its device and profile, records the presence and discovery,
    // and returns the detected device when the profile is visible and within the plan's radius.
    // The lookup runs only once myProfileId is non-empty. Presence and discovery-cache writes
    // happen for every visible match before the radius check, so sightings outside the plan's
    // range are still recorded.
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

    /**
     * Cancela la suscripción a realtime, marca el perfil propio como no visible y sin ubicación
     * compartida, y cierra las sesiones de escaneo abiertas (un radar combinado abre una GPS y una
     * Bluetooth). currentSessionId is cleared whether or not the updates succeed.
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
                    ) { filter { eq("observer_profile_id", myProfileId); exact("ended_at", null) } }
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

    // ── Serializable models ──

    /**
     * When decoding, the nullable fields with defaults may be missing from the JSON, but a row missing
     * profile_id, display_name, distance_m or the target coordinates fails to decode.
     */
    @Serializable
    data class NearbyProfileResult(
        @SerialName("profile_id")
        val profileId: String,
        @SerialName("user_id")
        val userId: String? = null,
        @SerialName("display_name")
        val displayName: String,
        val headline: String? = null,
        @SerialName("avatar_url")
        val avatarUrl: String? = null,
        @SerialName("distance_m")
        val distanceM: Double,
        @SerialName("target_lat")
        val targetLat: Double,
        @SerialName("target_lon")
        val targetLon: Double,
        val category: String? = null
    )

    /**
     * Only id and display_name must be present; any other missing key takes its default, so a row
     * decodes as visible and not sharing location unless it says otherwise. planType is parsed by
     * PlanType.fromString.
     */
    @Serializable
    data class ProfileRow(
        val id: String,
        @SerialName("user_id") val userId: String? = null,
        @SerialName("display_name") val displayName: String,
        val headline: String? = null,
        @SerialName("avatar_url") val avatarUrl: String? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
        @SerialName("is_visible") val isVisible: Boolean = true,
        @SerialName("share_location") val shareLocation: Boolean = false,
        val category: String? = null,
        @SerialName("plan_type") val planType: String? = null
    )

    /**
     * Cached discovery of a target profile by an observer profile. Maps snake_case columns to
     * fields, and the defaults fill in for missing columns. Any lastSource other than "BLUETOOTH"
     * becomes ScanType.GPS.
     */
    @Serializable
    data class DiscoveryCacheRow(
        @SerialName("observer_profile_id") val observerProfileId: String = "",
        @SerialName("target_profile_id") val targetProfileId: String,
        @SerialName("last_distance_m") val lastDistanceM: Float? = null,
        @SerialName("last_source") val lastSource: String = "GPS",
        @SerialName("last_seen") val lastSeen: String = "",
        @SerialName("last_rssi") val lastRssi: Int? = null,
        @SerialName("last_lat") val lastLat: Double? = null,
        @SerialName("last_lon") val lastLon: Double? = null
    )

    // Row written to the discovery cache for an observer/target pair.
    @Serializable
    data class DiscoveryCacheUpsert(
        val observer_profile_id: String,
        val target_profile_id: String,
        val last_seen_at: String,
        val last_source: String,
        val last_rssi: Int? = null,
        val last_distance_m: Float? = null,
        val last_lat: Double? = null,
        val last_lon: Double? = null,
        val score: Float = 0f
    )

    /**
     * Only session_id, observer_profile_id and source are required; the rest default to null, and
     * whether those nulls are written depends on the Json configuration.
     */
    @Serializable
    data class PresenceEventInsert(
        val session_id: String,
        val observer_profile_id: String,
        val target_device_id: String? = null,
        val target_profile_id: String? = null,
        val source: String,
        val rssi: Int? = null,
        val distance_m: Float? = null,
        val lat: Double? = null,
        val lon: Double? = null
    )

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

    @Serializable
    data class ScanSessionInsert(
        val observer_profile_id: String,
        val source: String
    )

    @Serializable
    data class ScanSessionRow(
        val id: String
    )
}
