// Stand-in for Yandex Mobile Ads' common classes (com.yandex.mobile.ads.common), which no registry
// serves. No ad ever loads: loads report a no-fill error on the main looper.
package com.yandex.mobile.ads.common

import android.content.Context
import android.os.Handler
import android.os.Looper

open class AdError(val description: String)

class AdRequestError(val code: Int, description: String) : AdError(description)

class ImpressionData(val rawData: String)

internal fun reportNoFill(report: (AdRequestError) -> Unit) {
    Handler(Looper.getMainLooper()).post { report(AdRequestError(4, "No fill")) }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdRequestConfiguration private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequestConfiguration(adUnitId)
    }
}

fun interface InitializationListener {
    fun onInitializationCompleted()
}

object MobileAds {
    /**
     * Initializes nothing and calls the listener before returning.
     */
    @JvmStatic
    fun initialize(context: Context, listener: InitializationListener) = listener.onInitializationCompleted()
}
