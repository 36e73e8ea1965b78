/*
 * Hosts a Mobile Ads banner inside an auto-sizing frame. When given an available width and height,
 * it picks the largest standard ad size that fits, builds an AdView of that size, starts loading
 * it and adds it at the bottom centre. A new view is created only when the chosen size changes, so
 * repeated calls that settle on the same size return null. Visibility changes pause or resume the
 * ad held in act.banner on the UI thread, and a new ad is paused at once if this view is not
 * visible.
 */
package quiz.ui

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class AdBannerView(context: Context) : AutoSizeFrameLayout(context) {
    private val sizes = arrayOf(
        AdSize.BANNER,
        AdSize.LARGE_BANNER,
        AdSize.MEDIUM_RECTANGLE,
        AdSize.LEADERBOARD
    )
    private var sizeIndex = -1

    private fun loadAd(adView: AdView) {
        adView.loadAd(AdRequest.Builder().build())
    }

    override fun onCreateView(w: Int, h: Int): AdView? {
        // The search runs from the last entry back, so a later size wins when several fit: with
        // w=800 and h=300, LEADERBOARD (728x90) is chosen over MEDIUM_RECTANGLE (300x250). A
        // result of -1 means no size fits.
        val newSizeIndex =
            sizes.indices.reversed().find {
                sizes[it].height <= h && sizes[it].width <= w
            } ?: -1

        if (newSizeIndex != sizeIndex) {
            sizeIndex = newSizeIndex

            if (sizeIndex >= 0) {
                val adView = AdView(context)
                adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
                adView.adSize = sizes[sizeIndex]
                loadAd(adView)

                adView.adListener =
                    object : AdListener() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            super.onAdFailedToLoad(adError)
                            // Every failure schedules another load after 10 seconds, with no limit
                            // on retries.
                            adView.postDelayed({ loadAd(adView) }, 10000L)
                        }
                    }

                if (visibility != VISIBLE) act.runOnUiThread { adView.pause() }

                addView(
                    adView,
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    )
                )

                return adView
            }
        }

        return null
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        (act.banner as? AdView)?.let { adView ->
            act.runOnUiThread {
                if (this.visibility != VISIBLE) adView.pause() else adView.resume()
            }
        }
    }
}
