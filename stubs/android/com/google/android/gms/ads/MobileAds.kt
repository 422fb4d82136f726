/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no
 * registry here serves. There is no ad network: initialisation completes at once and the request
 * configuration is only kept.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    private var requestConfiguration = RequestConfiguration.Builder().build()

    fun getRequestConfiguration() = requestConfiguration

    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
        this.requestConfiguration = requestConfiguration
    }

    /**
     * The context is ignored and no adapters are set up. The listener runs only once the main
     * looper is idled, and it receives an InitializationStatus that carries nothing.
     */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

class RequestConfiguration private constructor(
    val tagForChildDirectedTreatment: Int,
    val maxAdContentRating: String
) {
    class Builder {
        private var tagForChildDirectedTreatment = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
        private var maxAdContentRating = ""

        fun setTagForChildDirectedTreatment(tag: Int) = apply { tagForChildDirectedTreatment = tag }

        fun setMaxAdContentRating(rating: String) = apply { maxAdContentRating = rating }

        fun build() = RequestConfiguration(tagForChildDirectedTreatment, maxAdContentRating)
    }

    fun toBuilder() = Builder()
        .setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
        .setMaxAdContentRating(maxAdContentRating)

    companion object {
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1
        const val MAX_AD_CONTENT_RATING_G = "G"
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError

class LoadAdError : AdError()

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}
