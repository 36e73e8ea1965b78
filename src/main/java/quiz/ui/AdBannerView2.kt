/*
 * Creates an inline Yandex banner sized to the width and height given to onCreateView, adds it to
 * fill this layout and starts loading it at once. Its listener acts only on load failures,
 * scheduling another load on the same view, so a banner that keeps failing keeps retrying.
 */
package quiz.ui

import android.annotation.SuppressLint
import android.content.Context
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

@SuppressLint("ViewConstructor")
class AdBannerView2(context: Context) : AutoSizeFrameLayout(context) {
    private fun loadAd(bannerView: BannerAdView) = bannerView.loadAd(AdRequest.Builder().build())

    override fun onCreateView(w: Int, h: Int): BannerAdView {
        return BannerAdView(context).also { bannerView ->
            bannerView.setAdUnitId("YOUR_AD_UNIT_ID")
            // w and h become the inline size, read as the banner's width and its maximum height.
            bannerView.setAdSize(BannerAdSize.inlineSize(bannerView.context, w, h))
            loadAd(bannerView)
            bannerView.setBannerAdEventListener(object : BannerAdEventListener {
                override fun onAdLoaded() {}
                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    // retry later, waiting longer when there was no ad to show
                    when (adRequestError.code) {
                        // Code 4 waits 30 s and every other code waits 10 s before the next load.
                        4 -> 30000L
                        else -> 10000L
                    }.let { bannerView.postDelayed({ loadAd(bannerView) }, it) }
                }
                override fun onAdClicked() {}
                override fun onLeftApplication() {}
                override fun onReturnedToApplication() {}
                override fun onImpression(impressionData: ImpressionData?) {}
            })
            addView(bannerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
    }
}
