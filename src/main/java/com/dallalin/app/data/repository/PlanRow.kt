/*
 * Decodes the plan_type, plan_expires_at and is_verified columns; any field that is absent falls
 * back to the default shown.
 */
package com.dallalin.app.data.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlanRow(
    @SerialName("plan_type") val planType: String? = null,
    @SerialName("plan_expires_at") val planExpiresAt: String? = null,
    @SerialName("is_verified") val isVerified: Boolean? = false
)
