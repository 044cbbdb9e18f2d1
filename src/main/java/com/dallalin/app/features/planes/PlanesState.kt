/*
 * Holds the plans screen state: current plan, products, loading, purchase and message.
 */
package com.dallalin.app.features.planes

import com.dallalin.app.core.billing.SubscriptionUi
import com.dallalin.app.domain.model.PlanType

/**
 * Loading starts true with no products, and purchasing stays null until a plan is set.
 */
data class PlanesState(
    val currentPlan: PlanType = PlanType.INITIAL,
    val products: List<SubscriptionUi> = emptyList(),
    val loading: Boolean = true,
    val purchasing: PlanType? = null,
    val message: String? = null
)
