/*
 * Serializable like record tying a profile to a service, with fields mapped to snake_case keys.
 */
package com.dallalin.app.features.radarlink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id and createdAt fields default to null, so decoding still succeeds when they are absent.
 */
@Serializable
data class RadarLinkLike(
    val id: String? = null,
    @SerialName("service_id") val serviceId: String,
    @SerialName("profile_id") val profileId: String,
    @SerialName("created_at") val createdAt: String? = null,
)
