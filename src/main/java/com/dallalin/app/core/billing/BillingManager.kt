/*
 * Talks to Google Play Billing for the two monthly subscriptions. start connects once and turns
 * the store's product details into SubscriptionUi prices. purchase opens the store's purchase
 * flow for a plan. Only a PURCHASED purchase, once acknowledged, is handed to onPurchaseVerified,
 * which activates the plan; every outcome goes out once on events.
 */
package com.dallalin.app.core.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.dallalin.app.domain.model.PlanType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * onPurchaseVerified runs on the main thread for each purchase that is PURCHASED and acknowledged.
 * Success is emitted only after it returns.
 */
class BillingManager(
    context: Context,
    private val onPurchaseVerified: suspend (PlanType) -> Unit,
) {
    /**
     * SupervisorJob keeps the scope alive when one onPurchaseVerified call throws; that failed
     * call then emits no Success.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _products = MutableStateFlow<List<SubscriptionUi>>(emptyList())
    /**
     * Empty until the first successful product query.
     */
    val products: Flow<List<SubscriptionUi>> = _products
    // No replay: a result reaches only the screens collecting when it happens.
    private val _events = MutableSharedFlow<PurchaseEvent>(extraBufferCapacity = 8)
    val events: Flow<PurchaseEvent> = _events

    @Volatile private var details: Map<PlanType, ProductDetails> = emptyMap()
    @Volatile private var started = false

    private val client = BillingClient.newBuilder(context.applicationContext)
        .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /** Connects and loads the products; later calls do nothing unless the connection was lost. */
    fun start() {
        // started is set before connecting, so a second start during setup opens no second
        // connection. A failed setup or a disconnect resets it, so the next start retries.
        if (started) return
        started = true
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) queryProducts() else started = false
            }

            override fun onBillingServiceDisconnected() {
                started = false
            }
        })
    }

    private fun queryProducts() {
        // Only plans with a productId are queried, all as subscriptions.
        val products = PlanType.values().mapNotNull { it.productId }.map { id ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        // A failed query keeps the previous details and prices.
        client.queryProductDetailsAsync(params) { result, list ->
            if (result.responseCode != BillingResponseCode.OK) return@queryProductDetailsAsync
            // Products that PlanType does not recognise are dropped. If two map to the same plan,
            // the later one wins.
            details = list.mapNotNull { pd -> PlanType.fromProductId(pd.productId)?.let { it to pd } }.toMap()
            _products.value = details.map { (plan, pd) ->
                val phase = pd.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
                val period = when (phase?.billingPeriod) {
                    "P1M" -> "al mes"
                    "P1Y" -> "al año"
                    else -> phase?.billingPeriod.orEmpty()
                }
                SubscriptionUi(pd.productId, plan, phase?.formattedPrice.orEmpty(), period)
            }
        }
    }

    fun purchase(activity: Activity, planType: PlanType) {
        val pd = details[planType]
        val offerToken = pd?.subscriptionOfferDetails?.firstOrNull()?.offerToken
        // Before the products load, or for a plan without an offer, purchase only emits an Error.
        if (pd == null || offerToken == null) {
            _events.tryEmit(PurchaseEvent.Error("El plan no está disponible en la tienda."))
            return
        }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pd).setOfferToken(offerToken).build())
            )
            .build()
        val result = client.launchBillingFlow(activity, params)
        // A flow that fails to launch is reported like a flow result: USER_CANCELED becomes
        // Cancelled, and any other code becomes an Error with that code.
        if (result.responseCode != BillingResponseCode.OK) onPurchasesUpdated(result, null)
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            // OK with no purchases emits nothing.
            BillingResponseCode.OK -> purchases.orEmpty().forEach(::handlePurchase)
            BillingResponseCode.USER_CANCELED -> _events.tryEmit(PurchaseEvent.Cancelled)
            else -> _events.tryEmit(PurchaseEvent.Error("No se pudo completar la compra (código ${result.responseCode})."))
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Any state but PURCHASED, pending included, is reported as awaiting payment and is not
        // activated.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            _events.tryEmit(PurchaseEvent.Error("La compra está pendiente de pago."))
            return
        }
        // A purchase with no recognised product is ignored without an event.
        val plan = purchase.products.firstNotNullOfOrNull { PlanType.fromProductId(it) } ?: return
        // An already acknowledged purchase is activated again, so onPurchaseVerified must cope
        // with repeats for the same plan.
        if (purchase.isAcknowledged) {
            verified(plan)
            return
        }
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        client.acknowledgePurchase(params) { ack ->
            if (ack.responseCode == BillingResponseCode.OK) verified(plan)
            else _events.tryEmit(PurchaseEvent.Error("No se pudo confirmar la compra."))
        }
    }

    private fun verified(plan: PlanType) {
        scope.launch {
            onPurchaseVerified(plan)
            // emit, unlike tryEmit, suspends while the buffer is full, so slow collectors do not
            // lose the Success.
            _events.emit(PurchaseEvent.Success(plan))
        }
    }
}
