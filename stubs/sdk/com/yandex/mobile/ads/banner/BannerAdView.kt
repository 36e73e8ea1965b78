// Stand-in for Yandex Mobile Ads' banner (com.yandex.mobile.ads.banner), which no registry serves:
// the banner stays empty and every load reports a no-fill error.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.view.View
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.reportNoFill

class BannerAdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun inlineSize(context: Context, width: Int, maxHeight: Int) = BannerAdSize(width, maxHeight)
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(adRequestError: AdRequestError)
    fun onAdClicked()
    fun onLeftApplication()
    fun onReturnedToApplication()
    fun onImpression(impressionData: ImpressionData?)
}

class BannerAdView(context: Context) : View(context) {
    private var adUnitId: String? = null
    private var adSize: BannerAdSize? = null
    private var listener: BannerAdEventListener? = null

    fun setAdUnitId(id: String) { adUnitId = id }
    fun setAdSize(size: BannerAdSize) { adSize = size }
    fun setBannerAdEventListener(l: BannerAdEventListener?) { listener = l }
    /**
     * No ad is ever requested here, unlike the Yandex SDK, which loads one; the listener, if set,
     * only hears of failure.
     */
    fun loadAd(request: AdRequest) = reportNoFill { listener?.onAdFailedToLoad(it) }
    fun destroy() { listener = null }
}
