/*
 * Groups two kotlinx-serialization data classes, an insert payload for presence events and a
 * profile row; the outer class holds no state or logic.
 */
package com.dallalin.app.features.home.services

import kotlinx.serialization.Serializable

// Serializable row and insert payloads for presence events and profiles.
public class SupabaseRadarService {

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
     * When decoding, missing optional keys take these defaults, so a row without visibility flags
     * reads as visible and not sharing location.
     */
    @Serializable
    data class ProfileRow(
        val id: String,
        val userId: String? = null,
        val displayName: String,
        val headline: String? = null,
        val avatarUrl: String? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val isVisible: Boolean = true,
        val shareLocation: Boolean = false,
        val category: String? = null,
        val planType: String? = null
    )

}
