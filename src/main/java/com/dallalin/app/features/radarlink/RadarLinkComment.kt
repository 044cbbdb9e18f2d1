/*
 * Serializable record of a comment on a service that maps snake_case JSON keys to properties,
 * where id and created_at may be null before they are set and a non-null parent_comment_id marks a
 * reply.
 */
package com.dallalin.app.features.radarlink

import com.dallalin.app.data.dto.ProfileDTO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class RadarLinkComment(
    val id: String? = null,
    @SerialName("service_id") val serviceId: String,
    @SerialName("profile_id") val profileId: String,
    val content: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("parent_comment_id") val parentCommentId: String? = null,
    @Transient val author: ProfileDTO? = null
)
