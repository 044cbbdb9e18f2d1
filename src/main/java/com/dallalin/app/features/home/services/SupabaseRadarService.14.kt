/*
 * Two kotlinx-serializable payloads: one with an observer profile id and source, one with only an
 * id.
 */
package com.dallalin.app.features.home.services

import kotlinx.serialization.Serializable

class SupabaseRadarService {

    /**
     * Property names are snake_case, so the serialized keys use exactly those names.
     */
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
