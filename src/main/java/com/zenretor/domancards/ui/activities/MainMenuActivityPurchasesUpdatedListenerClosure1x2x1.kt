/*
 * Coroutine body that hands one captured purchase to the activity for acknowledgement.
 */
package com.zenretor.domancards.ui.activities

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope

internal class MainMenuActivityPurchasesUpdatedListenerClosure1x2x1(
    private val activity: MainMenuActivity,
    private val purchase: Purchase
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.acknowledgePurchase(purchase)
    }
}
