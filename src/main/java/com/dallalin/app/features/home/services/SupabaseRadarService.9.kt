/*
 * Defines a serializable row for cached discoveries that maps snake_case column names to Kotlin
 * properties. When decoding, only the target profile id and source must be present; the other
 * fields default to an empty string or null.
 */
package com.dallalin.app.features.home.services

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Acts here only as a namespace for the nested row type and holds no state of its own.
 */
class SupabaseRadarService {

    // Cached discovery of a target profile by an observer profile.
    @Serializable
    data class DiscoveryCacheRow(
        @SerialName("observer_profile_id") val observerProfileId: String = "",
        @SerialName("target_profile_id") val targetProfileId: String,
        @SerialName("last_distance_m") val lastDistanceM: Float? = null,
        @SerialName("last_source") val lastSource: String,
        @SerialName("last_rssi") val lastRssi: Int? = null,
        @SerialName("last_lat") val lastLat: Double? = null,
        @SerialName("last_lon") val lastLon: Double? = null
    )
}
