// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry serves. No ad
// ever loads: every load reports its failure to the listener on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

internal fun reportNoFill(report: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post { report(LoadAdError(3, "No fill")) }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val LARGE_BANNER = AdSize(320, 100)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
        @JvmField val LEADERBOARD = AdSize(728, 90)
    }
}

abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) = reportNoFill { adListener?.onAdFailedToLoad(it) }
    /**
     * These do nothing here, while the real AdView pauses, resumes and destroys its ad.
     */
    fun pause() {}
    fun resume() {}
    fun destroy() {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdDismissedFullScreenContent() {}
}

object MobileAds {
    /**
     * Does nothing here, where the real call starts the SDK.
     */
    @JvmStatic
    fun initialize(context: Context) {}
}
