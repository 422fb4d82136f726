/* Stand-in for the Mobile Ads initialisation callback (see MobileAds.kt). */
package com.google.android.gms.ads.initialization

/**
 * This stub holds no adapter statuses, unlike the SDK's InitializationStatus.
 */
class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
