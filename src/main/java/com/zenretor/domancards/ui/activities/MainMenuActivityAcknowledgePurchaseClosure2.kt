/*
 * Coroutine body that reports a purchase failure through an alert.
 */
package com.zenretor.domancards.ui.activities

import com.zenretor.domancards.utils.alertDialog
import kotlinx.coroutines.CoroutineScope

internal class MainMenuActivityAcknowledgePurchaseClosure2(
    private val activity: MainMenuActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Text is looked up by key in the activity's settings translations.
        alertDialog(activity, activity.settings.getTranslation("error_purchasing"))
    }
}
