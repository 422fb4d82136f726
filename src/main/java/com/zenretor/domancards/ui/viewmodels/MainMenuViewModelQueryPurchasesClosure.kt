/*
 * Serves as the billing client's connection listener. When setup finishes, it queries the in-app
 * purchases through the model's billing client and passes the response to the supplied purchases
 * listener. On disconnect, it sends an empty list straight to the callback.
 */
package com.zenretor.domancards.ui.viewmodels

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams

class MainMenuViewModelQueryPurchasesClosure internal constructor(
    private val callback: (List<String>) -> Unit,
    private val model: MainMenuViewModel,
    private val purchasesResponseListener: PurchasesResponseListener
) : BillingClientStateListener {
    override fun onBillingServiceDisconnected() {
        // A lost connection gives the callback an empty list, so it receives no product entries.
        callback(listOf())
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)

        // The query result goes to purchasesResponseListener, not to callback.
        model.billingClient.queryPurchasesAsync(
            queryPurchasesParams.build(),
            purchasesResponseListener,
        )
    }
}
