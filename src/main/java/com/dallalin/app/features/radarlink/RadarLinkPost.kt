/*
 * One feed entry pairing a service with its profile. Like state and comments default to false,
 * zero and an empty list.
 */
package com.dallalin.app.features.radarlink

import com.dallalin.app.data.dto.ProfileDTO
import com.dallalin.app.data.dto.ServiceDTO

data class RadarLinkPost(
    val service: ServiceDTO,
    val profile: ProfileDTO,
    val likedByMe: Boolean = false,
    val likesCount: Int = 0,
    val comments: List<RadarLinkComment> = emptyList(),
)
