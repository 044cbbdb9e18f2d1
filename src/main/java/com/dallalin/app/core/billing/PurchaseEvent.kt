/*
 * Outcome of one subscription purchase, as BillingManager reports it: the plan bought, an error
 * text, or a purchase the buyer left.
 */
package com.dallalin.app.core.billing

import com.dallalin.app.domain.model.PlanType

sealed class PurchaseEvent {
    data class Success(val planType: PlanType) : PurchaseEvent()
    data class Error(val message: String) : PurchaseEvent()
    object Cancelled : PurchaseEvent()
}
