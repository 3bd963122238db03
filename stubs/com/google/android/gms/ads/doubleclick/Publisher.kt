// Stand-in for the Google Mobile Ads SDK's Ad Manager classes: no ad server is reached here, so the
// banner stays an empty view of its size and the interstitial never finishes loading.
package com.google.android.gms.ads.doubleclick

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdSize

private fun checkAdUnitId(adUnitId: String?) =
        check(!adUnitId.isNullOrEmpty()) { "The ad unit ID must be set before loadAd is called." }

class PublisherAdRequest private constructor() {
    class Builder {
        fun build() = PublisherAdRequest()
    }
}

class PublisherAdView(context: Context) : View(context) {
    var adUnitId: String? = null

    fun setAdSizes(vararg adSizes: AdSize) {
        // Here only the first size counts, with its dp height times density used as the minimum
        // height; the real view keeps every size.
        minimumHeight = (adSizes[0].height * resources.displayMetrics.density).toInt()
    }

    fun loadAd(request: PublisherAdRequest) {
        checkAdUnitId(adUnitId)
    }
}

class PublisherInterstitialAd(context: Context) {
    var adUnitId: String? = null
    val isLoaded = false

    fun loadAd(request: PublisherAdRequest) {
        checkAdUnitId(adUnitId)
    }

    fun show() {}
}
