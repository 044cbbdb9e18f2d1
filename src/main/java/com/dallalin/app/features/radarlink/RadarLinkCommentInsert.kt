/*
 * Write payload for a new comment that carries only the caller's fields, leaving out id,
 * created_at and author.
 */
package com.dallalin.app.features.radarlink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RadarLinkCommentInsert(
    @SerialName("service_id") val serviceId: String,
    @SerialName("profile_id") val profileId: String,
    val content: String,
    @SerialName("parent_comment_id") val parentCommentId: String? = null
)
