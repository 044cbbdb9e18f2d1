/*
 * Serializable like payload holding only the service and profile ids, under snake_case
 * keys.
 */
package com.dallalin.app.features.radarlink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RadarLinkLikeInsert(
    @SerialName("service_id") val serviceId: String,
    @SerialName("profile_id") val profileId: String,
)
