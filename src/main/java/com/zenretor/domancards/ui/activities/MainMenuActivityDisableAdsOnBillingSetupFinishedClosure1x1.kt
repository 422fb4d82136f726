/*
 * Coroutine body that asks the held activity to start the purchase whose product key is ads.
 */
package com.zenretor.domancards.ui.activities

import kotlinx.coroutines.CoroutineScope

internal class MainMenuActivityDisableAdsOnBillingSetupFinishedClosure1x1(
    private val activity: MainMenuActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.launchPurchase("ads")
    }
}
