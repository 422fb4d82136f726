/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing-ktx), which no registry here
 * serves. There is no store: the client connects, reports no purchases, and every purchase flow
 * ends cancelled. Only a test's own call to BillingClient.approvePurchase makes the next flow for
 * that product end paid; a flow for a product already bought ends ITEM_ALREADY_OWNED. Purchases are kept in the app's own storage; listeners are called on the
 * main thread, as the real client does.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Tracks each product in one of three string sets in shared preferences: approved by the test
 * hook, owned after a paid flow, and acknowledged after acknowledgePurchase. Flows and queries
 * read these sets and reply through the main-thread handler.
 */
class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Does nothing here, whereas the real builder records that pending purchases are allowed.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(context, listener)
    }

    private val store = store(context)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /**
     * The type is ignored and every owned product is returned, whereas the real client returns
     * only purchases of the requested type.
     */
    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        val owned = store.getStringSet(OWNED, emptySet())!!
        val acknowledged = store.getStringSet(ACKNOWLEDGED, emptySet())!!
        val purchases = owned.map { Purchase(listOf(it), TOKEN_PREFIX + it, it in acknowledged) }
        mainHandler.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        queryPurchasesAsync(params.productType, listener)

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // Returns details for every requested id, whereas the real client returns only products
        // set up in the Play Console.
        val productDetailsList = params.productList.map { ProductDetails(it.productId) }
        mainHandler.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), productDetailsList) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productId = params.productDetailsParamsList.first().productDetails.productId
        val approved = store.getStringSet(APPROVED, emptySet())!!
        val owned = store.getStringSet(OWNED, emptySet())!!
        mainHandler.post {
            if (productId in owned) {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
            } else if (productId in approved) {
                store.edit()
                    .putStringSet(APPROVED, approved - productId)
                    .putStringSet(OWNED, owned + productId)
                    .apply()
                listener?.onPurchasesUpdated(
                    BillingResult(BillingResponseCode.OK),
                    listOf(Purchase(listOf(productId), TOKEN_PREFIX + productId, false))
                )
            } else {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    internal fun acknowledge(purchaseToken: String): BillingResult {
        val productId = purchaseToken.removePrefix(TOKEN_PREFIX)
        store.edit().putStringSet(ACKNOWLEDGED, store.getStringSet(ACKNOWLEDGED, emptySet())!! + productId).apply()
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        private const val OWNED = "owned"
        private const val ACKNOWLEDGED = "acknowledged"
        private const val APPROVED = "approved"
        private const val TOKEN_PREFIX = "token:"

        private fun store(context: Context) =
            context.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE)

        fun newBuilder(context: Context) = Builder(context.applicationContext)

        /** Test hook: the next purchase flow for [productId] ends paid. */
        fun approvePurchase(context: Context, productId: String) {
            val store = store(context)
            store.edit().putStringSet(APPROVED, store.getStringSet(APPROVED, emptySet())!! + productId).apply()
        }
    }
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    acknowledge(params.purchaseToken)

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

class Purchase(val products: List<String>, val purchaseToken: String, val isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    /**
     * Always PURCHASED here; the real client can also report pending purchases.
     */
    val purchaseState = PurchaseState.PURCHASED

    val skus: List<String> get() = products
}

class ProductDetails(val productId: String)
