/*
 * An image button whose behavior is chosen by a short name, taken from the id argument or, when
 * that is null, from the view's resource entry name. The name selects the content description,
 * drawable, background variant and click route. A leading '!' marks the large size. When
 * isLevelLocked reports the name, a translucent tinted overlay is drawn over the icon, and a click
 * opens a confirm dialog instead of the routed action. Init sets resources. Attaching supplies a
 * path-drawn fallback icon and a square size. A size change centers the overlay, and onDraw paints
 * it.
 */
package ru.prilevex.painters_quiz

import android.content.Context
import android.graphics.Canvas
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import quiz.ui.ThemeUtils
import quiz.ui.VectorPathDrawable
import quiz.ui.applyIf
import quiz.ui.buttonSize
import quiz.ui.ceilToInt
import quiz.ui.dpToPxInt
import quiz.ui.getResourceId
import quiz.ui.isLevelLocked
import quiz.ui.showConfirmDialog
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

class PainterButton constructor(context: Context,
                                    /** Name prefix: icon (! large). */
                                    id: String? = null,
                                    /** Custom on click action. */
                                    private val action: () -> Unit = {})//укзатель,!вид, действие пользователя
    : AppCompatImageView(context) {

    // The cast throws ClassCastException if the button is created with any Context other than
    // Main.
    private val mainActivity = context as Main
    // A null id gives false. For example "!ldr" is large, and its name below drops the prefix to
    // become "ldr".
    private val large = id?.startsWith('!') == true
    /** Name without prefix. */
    private val name = id?.let { name -> applyIf(name, large) { it.drop(1) } } ?: resources.getResourceEntryName(this.id)
    // Evaluated once at construction, so a later unlock does not remove the overlay or the dialog
    // route from an existing button.
    private val tinted = isLevelLocked(name)
    // Alpha 0xB4 is 180 of 255, so the icon stays partly visible under the mask.
    private val overlay = ThemeUtils.applyTint(context, if (tinted)
        VectorPathDrawable(17).apply { alpha = 0xB4 }//натягиваем маску
    else
        null
    )

    init {
        scaleType = ImageView.ScaleType.FIT_XY
        adjustViewBounds = true
        // The flag is true only for three-letter names, e.g. true for "nst" and false for "pole"
        // or "test".
        background = ThemeUtils.createButtonBackground(context, name.length == 3)
        // The "wik" button keeps its original colors.
        if (name != "wik") {
            colorFilter = ThemeUtils.getColorFilter(context)
        }
        setPadding(PADDING, PADDING, PADDING, PADDING)
        isFocusable = true
        isClickable = true
        contentDescription = resources.getString(getResourceId(name, "string"))
        setImageResource(getResourceId(name, "drawable"))
    }

    override fun onAttachedToWindow() {//вычисляем иконку кнопки
        super.onAttachedToWindow()

        // This runs only if init left no drawable, in which case the icon is drawn from the ICONS
        // path string for this name.
        if (drawable == null) {
            setImageDrawable(VectorPathDrawable(ICONS[name]))//code icon
        }
        // layoutParams is read here because a parent has assigned it by attach time; width and
        // height are always equal.
        layoutParams.apply {//размеры иконки
            height = if (large) ICON_SIZE_LARGE else ICON_SIZE
            width = if (large) ICON_SIZE_LARGE else ICON_SIZE
        }
    }

    override fun onDraw(canvas: Canvas) {//рисуем
        super.onDraw(canvas)
        // Drawn after super so the mask covers the icon rather than sitting behind it.
        overlay?.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero sizes are skipped so no bounds are computed for a view that has no area yet.
        if (w > 0 && h > 0) {
            // Scale fits the mask inside the padded content box and keeps its aspect ratio, using
            // the smaller of the two axis ratios.
            overlay?.let { mask ->
                val scale =
                    min((w - paddingLeft - paddingRight).toFloat() / mask.intrinsicWidth,
                        (h - paddingBottom - paddingTop).toFloat() / mask.intrinsicHeight)
                val bgW = mask.intrinsicWidth * scale
                val bgH = mask.intrinsicHeight * scale
                val left = (w.toFloat() - bgW) / 2 //половина разности
                val top = (h.toFloat() - bgH) / 2
                // Example: w=h=100 with padding 6 gives an 88 box; a 44x22 mask scales by
                // min(2,4)=2 to 88x44, so left=6, top=28 and the bounds are 6,28,94,72. Floor on
                // one side and ceiling on the other never shrink the area.
                mask.setBounds(floor(left).toInt(), floor(top).toInt(), ceilToInt(left + bgW), ceilToInt(top + bgH))
                //маска сдвигается на половину разности между размером кнопки и подложкой
            }
        }
    }

    override fun performClick(): Boolean {
        // Keyboard or D-pad clicks also move focus to this button.
        if (!isInTouchMode) requestFocus()
        // The locked check comes before the name routing, so a locked button never runs its own
        // action.
        if (tinted) mainActivity.showDialog { this@PainterButton.showConfirmDialog(name) }
        else when (name) {
            "nst" -> mainActivity.loadAdAndScreen(1)
            "zvz" -> mainActivity.loadAdAndScreen(2)
            "nzd" -> mainActivity.loadAdAndScreen(7)
            "ocn" -> mainActivity.openStore()
            "ldr" -> mainActivity.fetchLeaderboardTask()
            "pole" -> mainActivity.loadAdAndScreen(6)
            "test" -> mainActivity.loadAdAndScreen(5)
            else -> action()
        }
        // super still runs after the custom route, so any OnClickListener and the accessibility
        // click event fire as well.
        return super.performClick()
    }

    companion object {
        /**
         * Computed once, when the companion is first used.
         */
        private val PADDING = dpToPxInt(6F)
        private val ICON_SIZE = buttonSize
        /**
         * Example: a buttonSize of 100 gives 160.
         */
        private val ICON_SIZE_LARGE = (buttonSize * 1.6F).roundToInt()
        /**
         * Used only by the fallback in onAttachedToWindow. Names missing from this map get a null
         * path.
         */
        private val ICONS = hashMapOf(
            "pus" to "4ì,4ì",
            "nst" to "4ì,4ì{285,285r120 0,1-118,30l-73,61r210 0,0 56,24r50 1,1,1ì,0}w1260-85-85 7y1" +
                    "ìy-40~0",
            "nzd" to "4ì,4ì{370,2ìh-330m163,170-167-170 167-170~0,50,1,0",
            "zvz" to "4ì,4ì{x5 105,192 2ì,2ìw1ì8~0,20,0,1",
            "str" to "4ì,4ì{268,382k23-11 35-30 47-71 9-31 16-47 28-68 12-26 54-64 52-89-2-17-13-26-23" +
                    "-20-18,12-63,97-79,84-5-5-5-11 0-27 2-41 40-98 22-137-16-12-22,0-30,17-18,36-28,110-" +
                    "37,118-1,1-6,1-7-2-6-29 28-180-10-182-8,0-13,4-18,13-4,9-5,12-7,39-5,14-3,119-12,119-" +
                    "6,0-10-46-9-103 3-48-29-73-41-22-12,47 2,103-1,142-3,19-7,70-31,70-28-12-34-41-59-59-1" +
                    "5-11-39-16-47-5-6,16 17,45 25,57 21,36 41,72 63,95 37,32 65,43 104,44 25,2 51-4 70-13}" +
                    "~0,10",
            "ocn" to "4ì,4ì{60,330k-6-5-6-7-6-74 1-79-2-72 33-72 34,0 31-7 31,75 0,81 4,73-32,73-23,0-23,0" +
                    "-26-2}m180,10k-28-2-40-3-70-9l-34-6 0-66 0-67 4,0k13,0 31-22 46-60 8-18 9-20 21-31 20-16 30" +
                    "-42 30-76 0-15 29-6 38,12 9,19 6,40-9,70-8,16-11,24-11,32 0,8-2,8 35,8 48,0 55,1 63,11 13,1" +
                    "4 15,22 7,33-7,10-7,11 1,23 6,12 6,12-4,25-6,6-6,8-3,17 6,17 6,18-3,28-10,10-11,11-11,20 0,1" +
                    "6-13,31-32,35-5,1-55,2-67,1}~0,15",
            "ldr" to "4ì,4ì{215,190h-20v-79q-11,10-27,16v-20q9-3 18-10 9-7 13-17h16}m-1ì,60v20h-72q1-11 7" +
                    "-21 6-10 23-26 14-14 17-18 5-7 5-13 0-7-4-11-4-4-10-4-7,0-10,4-4,4-5,13l-20-2q2-17 11-25 " +
                    "10-7 24-7 16,0 25,9 9,8 9,21 0,8-2,14-3,7-9,14-3,5-13,14-10,10-12,13-3,3-5,5}m170,70l20-3q" +
                    "1,8 5,12 4,4 10,4 6,0 11-5 4-5 4-13 0-8-4-12-4-5-10-5-4,0-10,2l3-17q8,0 12-4 5-4 5-10 0-6" +
                    "-3-9-4-3-9-3-5,0-9,4-4,3-5,10l-19-3q2-10 6-16 4-5 11-9 8-3 17-3 15,0 24,10 8,8 8,18 0,14-" +
                    "16,22 9,2 15,9 5,7 5,17 0,14-10,24-10,10-26,10-14,0-24-8-10-9-11-22}~0{260,210h120v150m-3" +
                    "60,0v-230h120m0,230v-310h120v310~0,16",
            "nach" to "4ì,4ì{50,50h3ìv3ì}0~0,32{60,35o50,30 0,1,1 1ì,0}z90,0 2w2520-40,165 3{430,2ìy" +
                    "40-10w1260-230,0w2520 3{1ì,1ìv2ìl2ì-1ì}~0",
            "pole" to "4ì,4ì{5,143h114v114}0z138,0 2~0,10{26,236v-72h9l27,42l27-42h9v72m210,0v-72m60" +
                    ",0v72m0-36h-60~0,18,2,0",
            "test" to "80,80{1,5h18v18}0z0,26 2~0,2{4,9 6,10 12-20~0,4{25,14h54z0,26 2~0,5",
            "zab" to "2ì,2ì{50,50-42,50 42,50h142}1m0,25 50,50m-50,0 50-50~0,8",
        )

        /** Standard button size in pixels. */
        val size
            get() = ICON_SIZE

        /** Large button size in pixels. */
        val largeSize
            get() = ICON_SIZE_LARGE
    }
}
