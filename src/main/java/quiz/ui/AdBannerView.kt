package quiz.ui

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import i2.c_2
import i2.f_2
import i2.g_2
import i2.h_2
import i2.l_2

class AdBannerView(context: Context) : AutoSizeFrameLayout(context) {
    private val sizes = arrayOf(
        g_2.i,
        g_2.j,
        g_2.k,
        g_2.m
    )
    private var sizeIndex = -1

    private fun loadAd(adView: h_2) {
        adView.b(f_2.a_2().c())
    }

    override fun createView(w: Int, h: Int): h_2? {
        val newSizeIndex =
            sizes.indices.reversed().find {
                sizes[it].a() <= h && sizes[it].c() <= w
            } ?: -1

        if (newSizeIndex != sizeIndex) {
            sizeIndex = newSizeIndex

            if (sizeIndex >= 0) {
                val adView = h_2(context)
                adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
                adView.adSize = sizes[sizeIndex]
                loadAd(adView)

                adView.adListener =
                    object : c_2() {
                        override fun m(adError: l_2) {
                            super.m(adError)
                            adView.postDelayed({ loadAd(adView) }, 10000L)
                        }
                    }

                if (visibility != VISIBLE) act.runOnUiThread { adView.c() }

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
        (act.adView as? h_2)?.let { adView ->
            act.runOnUiThread {
                if (this.visibility != VISIBLE) adView.c() else adView.d()
            }
        }
    }
}
