/*
 * Holds display-ready subscription fields: product id, plan type, formatted price and period.
 */
package com.dallalin.app.core.billing

import com.dallalin.app.domain.model.PlanType

data class SubscriptionUi(
    val productId: String,
    val planType: PlanType,
    val priceText: String,
    val periodText: String
)
