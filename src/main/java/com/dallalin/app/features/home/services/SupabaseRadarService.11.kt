/*
 * Describes one nearby-profile row for kotlinx.serialization, mapping snake_case JSON keys such as
 * profile_id and distance_m onto Kotlin properties.
 */
package com.dallalin.app.features.home.services

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, the nullable fields with defaults may be missing from the JSON, but a row missing
 * profile_id, display_name, distance_m or the target coordinates fails to decode.
 */
class SupabaseRadarService {

    // One nearby profile with its distance and target coordinates.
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
}
