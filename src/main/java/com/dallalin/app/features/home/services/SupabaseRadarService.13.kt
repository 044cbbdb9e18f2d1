/*
 * Holds a serializable profile row whose snake_case keys map onto Kotlin properties.
 */
package com.dallalin.app.features.home.services

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class SupabaseRadarService {

    /**
     * Only id and display_name must be present; any other missing key takes its default, so a row
     * decodes as visible and not sharing location unless it says otherwise.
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
}
