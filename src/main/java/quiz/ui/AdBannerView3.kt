/*
 * Shows a focusable, clickable banner holding either an animated text view or a sliding text
 * carousel, and a click opens a store link. Both inner views share the outer adTextIds,
 * currentAdIndex, progress and clipBounds. On each draw they call updateProgress, which turns
 * elapsed time into a phase from 0 to 4 that repeats every 5000 ms and hands them the next text
 * index when the phase wraps.
 */
package quiz.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import ru.prilevex.painters_quiz.Main
import ru.prilevex.painters_quiz.R

/** Кликабельный рекламный баннер.  */
class AdBannerView3(context: Context, val adIndex: Int) : FrameLayout(context) {
    /**
     * Its init sets the outer adTextIds, which updateProgress needs; that is why exactly one of
     * the two inner views is always built in the outer init.
     */
    private inner class AnimatedAdText : AppCompatTextView(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ThemeUtils.getThemeColors()[2]
        }

        init {
            // Fills the shared lateinit list before setText below indexes it with currentAdIndex,
            // which starts at 1.
            adTextIds = intArrayOf(R.string.adf, R.string.aut, R.string.clh)
            layoutParams = LinearLayout.LayoutParams(defaultSize * 6, defaultSize * 5)
            maxLines = 3
            setText(adTextIds[currentAdIndex])
            setTextColor(ThemeUtils.getThemeColors()[0])
            setTextSize(30.0f)
        }

        override fun onDraw(canvas: Canvas) {
            progress = updateProgress { i ->
                currentAdIndex = i
                setText(adTextIds[currentAdIndex])
            }
            // Fades in over the first half of the cycle and out over the second: progress 1 gives
            // alpha 0.5, 2 gives 1, and 3 gives 0.5.
            alpha = if (progress < 2.0f) progress / 2 else (4 - progress) / 2
            canvas.getClipBounds(this@AdBannerView3.clipBounds)
            val rect = RectF(this@AdBannerView3.clipBounds)
            // The rounded rect grows from the left while progress is at most 1, stays full until
            // 3, then shrinks from the left. With a clip 200 wide, progress 0.5 gives right edge
            // 100 and 3.5 gives left edge 100.
            if (progress <= 1.0f)
                rect.set(rect.left, rect.top, rect.right * progress, rect.bottom)
            else if (progress > 3.0f)
                rect.set(rect.width() * (progress - 3), rect.top, rect.right, rect.bottom)
            canvas.drawRoundRect(rect, cornerSize, cornerSize, paint)
            // Drawing the rect first keeps the text on top of it.
            super.onDraw(canvas)
            // Each frame schedules the next one, which keeps the animation running.
            postInvalidateDelayed(10)
        }
    }

    private inner class AdCarousel : FrameLayout(context) {
        private val textViews: Array<TextView>
        private var currentIndex: Int = 0
        private val hiddenLanguages = arrayOf<String>() // Языки, для которых карусель скрыта

        init {
            adTextIds = intArrayOf(R.string.like, R.string.more)
            textViews = adTextIds.map { id ->
                TextView(context).apply {
                    maxLines = 3
                    text = context.getText(id)
                    setShadowLayer(defaultTextSize / 7, 0f, 0f, ThemeUtils.getAccentColor())
                    setTextColor(Color.WHITE)
                    setTextSize(30f)
                    // All labels start hidden, and only the wrap callback in dispatchDraw makes
                    // one visible.
                    visibility = INVISIBLE
                }
            }.toTypedArray()
            layoutParams = LinearLayout.LayoutParams(defaultSize * 6, LinearLayout.LayoutParams.WRAP_CONTENT)
            val language = locale.language
            if (listOf(*hiddenLanguages).contains(language))
                visibility = INVISIBLE
            else {
                val adBanner = if (ResourceUtils.getStringIds()[adIndex] == R.string.myapp2) GradientTitleView(context, "komp")
                    else ShimmerArcTextView(context, "kart")
                addView(adBanner, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                textViews.forEach { addView(it) }
            }
        }

        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            // On a wrap, the label before the outgoing one is hidden, the label just shown becomes
            // the outgoing currentIndex, and the next label is shown. With two labels, index 1
            // slides out while 0 slides in.
            progress = updateProgress { i ->
                textViews[currentIndex].visibility = INVISIBLE
                currentIndex = currentAdIndex
                currentAdIndex = i
                textViews[currentAdIndex].visibility = VISIBLE
            }
            canvas.getClipBounds(this@AdBannerView3.clipBounds)
            // In the first quarter of the cycle the outgoing label moves down by up to one clip
            // height, and the incoming label follows exactly one height above it. A height of 100
            // at progress 0.25 puts them at 25 and -75.
            if (progress < 1.0f) {
                textViews[currentIndex].translationY = (this@AdBannerView3.clipBounds.height() * progress)
                textViews[currentAdIndex].translationY =
                    textViews[currentIndex].translationY - this@AdBannerView3.clipBounds.height()
            }
        }
    }

    private lateinit var adTextIds: IntArray
    private val activity: Main = context as Main
    private val clipBounds: Rect = Rect()
    /**
     * Starts at 1, so the first text shown is the second entry of adTextIds.
     */
    private var currentAdIndex: Int = 1
    private var progress: Float = 0.0f
    private var startTime: Long = System.currentTimeMillis()

    init {
        isFocusable = true
        setPadding(twentiethSize, twentiethSize, twentiethSize, twentiethSize)
        setOnClickListener { v -> onAdClicked(v) }
        if (ResourceUtils.getStringIds()[adIndex] == R.string.myapp1)
            addView(AnimatedAdText())
        else
            addView(AdCarousel())
    }

    private fun onAdClicked(view: View) {
        activity.openStore(pack.take(18) + resources.getString(ResourceUtils.getStringIds()[adIndex]))
    }

    /**
     * Elapsed time maps to a phase in [0, 4), so 6250 ms gives 1250 mod 5000, which is 1.0. A
     * phase lower than the stored progress means the cycle restarted, so onWrap gets the next
     * index, which wraps to 0 past the last id. Callers store the returned value in progress
     * themselves.
     */
    private fun updateProgress(onWrap: (Int) -> Unit): Float {
        var phase = (System.currentTimeMillis() - startTime) % 5000L * 4.0f / 5000L
        if (phase < progress) onWrap((currentAdIndex + 1).let { i -> if (i < adTextIds.size) i else 0 })
        return phase
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Shows the ramka drawable while focused and clears the background otherwise.
        setBackgroundResource(if (gainFocus) R.drawable.ramka else 0)
    }
}
