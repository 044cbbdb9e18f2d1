/*
 * Defines a serializable row linking an observer profile to a target profile, with the latest
 * sighting's time and source, optional signal, distance and coordinates, and a score defaulting to
 * zero.
 */
package com.dallalin.app.features.home.services

import kotlinx.serialization.Serializable

/**
 * Holds no state and serves only as a namespace for the nested row type.
 */
object SupabaseRadarService {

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

}
