/*
 * Derives colours, drawables and theme resources from a theme mode stored as an int in the
 * activity's preferences, where 0 selects the dark variants and any other value the light ones.
 * Most colours come from two color resources per mode, looked up by name. blendColors mixes these
 * into a five-step gradient used for button states, checked colours and gradients. applyTheme must
 * run before getAccentColor or getThemeColors, because it fills the shared themeColors array,
 * which otherwise holds zeros.
 */
package quiz.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import ru.prilevex.painters_quiz.R

object ThemeUtils {
    /**
     * The array is shared by all callers and overwritten on each applyTheme. getThemeColors hands
     * out this same array, so a change made by one caller is seen everywhere.
     */
    private val themeColors = IntArray(3) { 0 }
    private val backgroundRes = intArrayOf(
        R.drawable.granit,
        R.drawable.mramor,
        R.drawable.derevo,
        R.drawable.izumrud
    )
    private val colorIndices = intArrayOf(
        0,
        5,
        22,
        3,
        20
    )

    /**
     * Reads the color resource named f1 or f0 followed by the mode; for example, f10 is the first
     * colour in mode 0.
     */
    fun getThemeColor(context: Context, f: Boolean): Int {
        return ContextCompat.getColor(
            context,
            getResourceId("f" + (if (f) 1 else 0) + getThemeMode(context), "color")
        )
    }

    /**
     * Colours with a value above 0.2 lose 40% of it, while darker ones gain 40%: 0.5 becomes 0.3,
     * and 0.1 becomes 0.14.
     */
    fun darken(color: Int): Int {
        val hsv = FloatArray(3)

        Color.colorToHSV(color, hsv)

        if (hsv[2] > .2f) {
            hsv[2] *= .6f
        } else {
            hsv[2] *= 1.4f
        }

        return Color.HSVToColor(hsv)
    }

    fun createCheckedColorList(context: Context): ColorStateList {
        val steps = getGradientSteps(context)

        return ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
            ),
            intArrayOf(steps[1], steps[4])
        )
    }

    fun createThemedContext(context: Context, themeMode: Int = getThemeMode(context)) =
        ContextThemeWrapper(context, getDialogTheme(context, themeMode))

    fun getBackgroundRes(
        context: Context,
        themeMode: Int = getThemeMode(context)
    ): Int {
        // themeMode must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
        return backgroundRes[themeMode]
    }

    /**
     * A StateListDrawable uses the first added state set that matches. So disabled wins over
     * pressed, and pressed over focused. The empty set must come last because it matches every
     * state.
     */
    fun createButtonBackground(
        context: Context, round: Boolean
    ): StateListDrawable {
        val background = StateListDrawable()
        val steps = getGradientSteps(context)

        background.addState(
            intArrayOf(-android.R.attr.state_enabled),
            createGradientDrawable(
                round, intArrayOf(steps[2], steps[2]), 1, steps[4]
            )
        )
        background.addState(
            intArrayOf(android.R.attr.state_pressed),
            createGradientDrawable(
                round, intArrayOf(steps[3], steps[0]), 1, steps[2]
            )
        )
        // Focused buttons get a stroke three times the normal width, in the fixed ser1 colour.
        background.addState(
            intArrayOf(android.R.attr.state_focused),
            createGradientDrawable(
                round, intArrayOf(steps[0], steps[4]), 3, ContextCompat.getColor(context, R.color.ser1)
            )
        )
        background.addState(
            intArrayOf(),
            createGradientDrawable(
                round, intArrayOf(steps[0], steps[3]), 1, steps[4]
            )
        )

        return background
    }

    fun getAccentColor() = themeColors[2]

    fun getGradientColors(context: Context): IntArray {
        val steps = getGradientSteps(context)

        return intArrayOf(steps[1], steps[4])
    }

    fun getThemeRes(context: Context, themeMode: Int = getThemeMode(context)): Int {
        return when (themeMode) {
            0 -> R.style.DarkTheme
            else -> R.style.LiteTheme
        }
    }

    fun getThemeColors(): IntArray {
        return themeColors
    }

    fun getDialogTheme(context: Context, themeMode: Int = getThemeMode(context)): Int {
        return when (themeMode) {
            0 -> {
                // The comparison is strict, so API 21 itself still gets the Holo dialog theme.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                    android.R.style.Theme_Material_Dialog_NoActionBar_MinWidth
                else android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth
            }
            else -> {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                    android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth
                else android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth
            }
        }
    }

    /**
     * Only an AppCompatActivity's own preferences are read, under the key tem with a default of 0.
     * A wrapper context is unwrapped recursively down to its base, and any other context yields 0.
     */
    fun getThemeMode(context: Context): Int {
        return (context as? AppCompatActivity)
            ?.getPreferences(Context.MODE_PRIVATE)
            ?.getInt("tem", 0) ?: run {
                if (context is ContextThemeWrapper) getThemeMode(context.baseContext) else 0
            }
    }

    fun getBaseColor(
        context: Context,
        themeMode: Int = getThemeMode(context)
    ): Int {
        return ContextCompat.getColor(
            context,
            if (themeMode == 0) android.R.color.white else android.R.color.black
        )
    }

    /**
     * Interpolates each channel linearly: a fraction of 1 gives the f1 colour and 0 gives the f0
     * colour. Color.rgb makes the result fully opaque.
     */
    fun blendColors(context: Context, fraction: Float): Int {
        val color1 = getThemeColor(context, true)
        val color2 = getThemeColor(context, false)

        return Color.rgb(
            (Color.red(color1) * fraction + Color.red(color2) * (1 - fraction)).roundToInt(),
            (Color.green(color1) * fraction + Color.green(color2) * (1 - fraction)).roundToInt(),
            (Color.blue(color1) * fraction + Color.blue(color2) * (1 - fraction)).roundToInt()
        )
    }

    /**
     * Gradients run bottom to top. Round shapes become a radial oval with a radius of 0.7 times
     * buttonSize. The stroke width is the tolram dimension multiplied by stroke.
     */
    fun createGradientDrawable(
        round: Boolean, colors: IntArray, stroke: Int, strokeColor: Int
    ) =
        GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors).apply {
            if (round) {
                shape = GradientDrawable.OVAL
                gradientType = GradientDrawable.RADIAL_GRADIENT
                gradientRadius = buttonSize * .7F
            } else {
                shape = GradientDrawable.RECTANGLE
            }

            setStroke(res.getDimensionPixelSize(R.dimen.tolram) * stroke, strokeColor)
            cornerRadii = radii
            setSize(buttonSize, buttonSize)
        }

    fun applyTheme(context: Context) {
        // The theme is set before the colours are read. The loop resolves the resources w0, w1 and
        // w2, each followed by the mode.
        context.setTheme(getThemeRes(context, getThemeMode(context)))

        for (i in themeColors.indices)
            themeColors[i] = ContextCompat.getColor(
                context,
                getResourceId("w$i${getThemeMode(context)}", "color")
            )
    }

    fun getGradientSteps(context: Context): IntArray {
        val gradientSteps = IntArray(5)

        for (i in gradientSteps.indices)
            // The fractions run 0, 0.2, 0.4, 0.6 and 0.8, so steps[4] never reaches the pure f1
            // colour. With red channels of 200 (f1) and 100 (f0), the steps are 100, 120, 140, 160
            // and 180.
            gradientSteps[i] = blendColors(context, i / gradientSteps.size.toFloat())

        return gradientSteps
    }

    fun getTintedDrawable(context: Context, resId: Int): Drawable? {
        return applyTint(context, ContextCompat.getDrawable(context, resId))
    }

    fun applyTint(context: Context, drawable: Drawable?): Drawable? {
        drawable?.colorFilter = getColorFilter(context)

        return drawable
    }

    fun getColorFilter(context: Context): ColorFilter {
        val color = getThemeColor(context, true)

        // Both filters paint the f1 colour over the drawable's opaque pixels with SRC_ATOP;
        // BlendModeColorFilter exists only from API 29.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }
}
