/*
 * Serializable row shape for a connection between a requester profile and an addressee profile,
 * mapping camelCase fields to snake_case columns. id and the timestamps default to null, and
 * status defaults to PENDING.
 */
package com.dallalin.app.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConnectionDTO(
    val id: String? = null,
    @SerialName("requester_profile_id")  val requesterProfileId: String,
    @SerialName("addressee_profile_id")  val addresseeProfileId: String,
    val status: String = "PENDING",
    val message: String? = null,
    @SerialName("pair_key")              val pairKey: String,
    @SerialName("created_at")            val createdAt: String? = null,
    @SerialName("responded_at")          val respondedAt: String? = null
)
