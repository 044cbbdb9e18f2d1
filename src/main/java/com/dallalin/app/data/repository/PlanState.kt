/*
 * Plan status whose defaults are an INITIAL plan, no expiry and not verified.
 */
package com.dallalin.app.data.repository

import com.dallalin.app.domain.model.PlanType

data class PlanState(
    val planType: PlanType = PlanType.INITIAL,
    val expiresAt: String? = null,
    val isVerified: Boolean = false
)
