/*
 * Stand-in for the Google Play Billing library (com.android.billingclient.api), which needs the
 * Play Store and cannot run here. It has only the members BillingManager calls, with the same
 * names and shapes. It connects at once, lists the app's two monthly subscriptions from a small
 * catalog of its own, and answers every purchase as not paid (USER_CANCELED), so no plan can be
 * bought through it. Only test code may set StandInPlayStore.answerPaid to drive a paid purchase.
 * Listeners are called on the main thread, as the library does.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** The stand-in's store side: its catalog and the answer it gives to a purchase. */
object StandInPlayStore {
    /** Product id to formatted monthly price. */
    val catalog = linkedMapOf("radar_pro_monthly" to "US$ 6.99", "radar_elite_monthly" to "US$ 14.99")

    /** False: every purchase ends unpaid. Set to true only from tests. */
    @Volatile
    var answerPaid = false
}

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        /**
         * enableOneTimeProducts does nothing in this stub, while the library records the choice in
         * the params it builds.
         */
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    class SubscriptionOfferDetails internal constructor(val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase internal constructor(val formattedPrice: String, val billingPeriod: String)
}

class QueryProductDetailsParams private constructor(internal val products: List<Product>) {
    class Product private constructor(internal val productId: String, internal val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }
        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }
    class Builder internal constructor() {
        private var list: List<Product> = emptyList()
        fun setProductList(productList: List<Product>) = apply { list = productList }
        fun build() = QueryProductDetailsParams(list)
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(internal val params: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(internal val details: ProductDetails, internal val offerToken: String) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            private var token = ""
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun setOfferToken(offerToken: String) = apply { token = offerToken }
            fun build() = ProductDetailsParams(requireNotNull(details), token)
        }
        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }
    class Builder internal constructor() {
        private var list: List<ProductDetailsParams> = emptyList()
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = apply { list = productDetailsParamsList }
        fun build() = BillingFlowParams(list)
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class Purchase internal constructor(
    val products: List<String>,
    val purchaseToken: String,
    val purchaseState: Int,
    isAcknowledged: Boolean,
) {
    var isAcknowledged = isAcknowledged
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class AcknowledgePurchaseParams private constructor(internal val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())
    private val purchases = mutableMapOf<String, Purchase>()

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        private var pending = false
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = apply { pending = true }
        fun build(): BillingClient {
            // The library refuses a client without a purchases listener or pending purchases.
            require(pending) { "Pending purchases for one-time products must be supported." }
            return BillingClient(requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
        }
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds at once here, and onBillingServiceDisconnected is never called,
        // unlike the library, which binds to the Play Store service and can report setup failures
        // and disconnects.
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // Details come from StandInPlayStore.catalog, not from Google Play. Ids missing from it,
        // and products not of type subs, are dropped without an error, so the answer is OK even
        // when the list is empty.
        val found = params.products.filter { it.productType == ProductType.SUBS }.mapNotNull { p ->
            StandInPlayStore.catalog[p.productId]?.let { price ->
                ProductDetails(
                    p.productId,
                    ProductType.SUBS,
                    listOf(ProductDetails.SubscriptionOfferDetails("offer-${p.productId}",
                        ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(price, "P1M"))))),
                )
            }
        }
        main.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    /**
     * The activity is ignored and no purchase screen is shown, unlike the library, which opens the
     * Play purchase flow over it. Here the outcome is only posted to the purchases listener.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val item = params.params.singleOrNull()
            ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "One product per purchase.")
        if (item.offerToken != "offer-${item.details.productId}") {
            return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown offer token.")
        }
        if (!StandInPlayStore.answerPaid) {
            // No payment can be made here: the flow ends as if the buyer had left without paying.
            main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Not paid."), null) }
        } else {
            val purchase = Purchase(listOf(item.details.productId), "token-${System.nanoTime()}", Purchase.PurchaseState.PURCHASED, false)
            purchases[purchase.purchaseToken] = purchase
            main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase)) }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = purchases[params.purchaseToken]
        purchase?.isAcknowledged = true
        val code = if (purchase != null) BillingResponseCode.OK else BillingResponseCode.DEVELOPER_ERROR
        main.post { listener.onAcknowledgePurchaseResponse(BillingResult(code)) }
    }

    companion object {
        /**
         * The context is ignored in this stub, while the library uses it to reach the Play Store
         * service.
         */
        @JvmStatic fun newBuilder(context: Context) = Builder()
    }
}
