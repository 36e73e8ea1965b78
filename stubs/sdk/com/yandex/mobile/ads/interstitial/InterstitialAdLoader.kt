// Stand-in for Yandex Mobile Ads' interstitials (com.yandex.mobile.ads.interstitial), which no
// registry serves: loading always reports a no-fill error, so no InterstitialAd is handed out.
package com.yandex.mobile.ads.interstitial

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.reportNoFill

interface InterstitialAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(impressionData: ImpressionData?)
}

interface InterstitialAdLoadListener {
    fun onAdLoaded(interstitialAd: InterstitialAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

abstract class InterstitialAd {
    abstract fun setAdEventListener(listener: InterstitialAdEventListener?)
    abstract fun show(activity: Activity)
}

/**
 * The context, and loadAd's configuration, go unused here, whereas the SDK's loader requests a
 * real ad with them.
 */
class InterstitialAdLoader(context: Context) {
    private var listener: InterstitialAdLoadListener? = null

    fun setAdLoadListener(l: InterstitialAdLoadListener?) { listener = l }
    fun loadAd(configuration: AdRequestConfiguration) = reportNoFill { listener?.onAdFailedToLoad(it) }
}
