/*
 * Holds the subscription-plans screen state in one StateFlow and keeps it current from three
 * coroutines started in init: a one-time load of the user's plan, a stream of product prices and a
 * stream of purchase results. onBuyClicked marks a plan as purchasing and starts the billing flow.
 * The purchase result later clears that mark and sets a message, which the UI clears through
 * consumeMessage.
 */
package com.dallalin.app.features.planes

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dallalin.app.core.billing.BillingManager
import com.dallalin.app.core.billing.PurchaseEvent
import com.dallalin.app.core.billing.SubscriptionUi
import com.dallalin.app.data.repository.PlanRepository
import com.dallalin.app.domain.model.PlanType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlanesViewModel(
    private val billingManager: BillingManager,
    private val planRepository: PlanRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(PlanesState())
    val state: StateFlow<PlanesState> = _state

    init {
        // Plan actual del usuario
        viewModelScope.launch {
            // On failure only loading is cleared, so currentPlan keeps its default from PlanesState.
            planRepository.getMyPlan().onSuccess { plan ->
                _state.update { it.copy(currentPlan = plan.planType, loading = false) }
            }.onFailure { _state.update { it.copy(loading = false) } }
        }
        // Precios de las suscripciones desde el gestor de facturación
        viewModelScope.launch {
            // Each emission replaces the whole product list rather than merging it.
            billingManager.products.collect { prods ->
                _state.update { it.copy(products = prods) }
            }
        }
        // Resultado de compras
        viewModelScope.launch {
            // Every outcome resets purchasing to null, which lets onBuyClicked accept a new
            // purchase again.
            billingManager.events.collect { event ->
                when (event) {
                    is PurchaseEvent.Success -> _state.update {
                        it.copy(
                            currentPlan = event.planType,
                            purchasing = null,
                            message = "¡Plan ${event.planType.name} activado!",
                        )
                    }
                    is PurchaseEvent.Error -> _state.update {
                        it.copy(purchasing = null, message = event.message)
                    }
                    PurchaseEvent.Cancelled -> _state.update { it.copy(purchasing = null) }
                }
            }
        }
        billingManager.start()
    }

    /** Lanza el flujo de compra del plan indicado. */
    fun onBuyClicked(activity: Activity, planType: PlanType) {
        // While a plan is purchasing, a second tap does nothing until a result event arrives.
        if (_state.value.purchasing != null) return // evitar doble compra mientras procesa
        _state.update { it.copy(purchasing = planType, message = null) }
        billingManager.purchase(activity, planType)
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }

    /**
     * This reads a one-time snapshot of the products. It returns null while products are still
     * empty or when no product matches planType.
     */
    fun priceFor(planType: PlanType): SubscriptionUi? = _state.value.products.firstOrNull { it.planType == planType }
}
