/*
 * Shared top-level helpers for the quiz UI. They cover preference access through the global
 * sharedPref, resource lookup through res and pack, dp and measure-spec conversions, view
 * animations, bit packing, number formatting and one Volley queue for API posts. The lateinit
 * globals sharedPref, res and pack must be assigned before any helper that reads them runs, or
 * Kotlin throws UninitializedPropertyAccessException. Preference readers fall back first to the
 * flags or defaultParams maps, then to the caller's default. The animation helpers all use
 * animDuration, so slides and unit animators run for the same time.
 */
package quiz.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout

import androidx.core.content.edit
import androidx.core.view.ViewCompat

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

import java.util.Locale

import kotlin.math.abs
import kotlin.math.ceil

import org.json.JSONObject

import ru.prilevex.painters_quiz.R

/**
 * Set once at startup; every preference helper reads and writes through it.
 */
lateinit var sharedPref: SharedPreferences
/**
 * Used for strings, display metrics, configuration and identifier lookup; getResourceId pairs it
 * with pack, the package searched by getIdentifier.
 */
lateinit var res: Resources
lateinit var pack: String

/**
 * Compared against pointsNeeded entries by isLevelLocked and the confirm dialog's caller.
 */
var level = 0

/**
 * Returns null when the key was never stored, and getRecordList passes that null on.
 */
fun getPrefString(key: String): String? = sharedPref.getString(key, null)
/**
 * A default in flags wins over default when the key was never stored.
 */
fun getBoolPref(key: String, default: Boolean = true): Boolean =
        sharedPref.getBoolean(key, flags[key] ?: default)
/**
 * As with getBoolPref, a value in defaultParams wins over default for a key that was never stored.
 */
fun getIntPref(key: String, default: Int = 0): Int =
        sharedPref.getInt(key, defaultParams[key] ?: default)

/**
 * Looks up the string named "z" followed by the number, so 7 finds z7; getIdentifier gives 0 for a
 * missing name, which yields an empty string instead of a lookup error.
 */
fun getNumberedString(number: Int): String = getResourceId("z" + number.toString(), "string")
        .takeIf{ it > 0 }
        ?.let { res.getString(it) }
        ?: ""

fun ceilToInt(value: Float): Int = ceil(value).toInt()
// converts dp to whole pixels, rounding half away from zero; a non-zero input never gives 0
fun dpToPxInt(dp: Float): Int {
    val px = dpToPx(dp)
    // Example at density 1: 0.2 dp gives px 0.2, which rounds to 0, so the check below turns it
    // into 1; -1.6 dp gives -2.1, truncated to -2.
    var i = (if (px >= 0f) px + 0.5f else px - 0.5f).toInt()
    if (i == 0) {
        i = if (dp == 0f) 0 else if (dp > 0f) 1 else -1
    }
    return i
}
/**
 * Tests the lowest bit, which also works for negatives in two's complement: -3 has it set and is
 * odd.
 */
val Int.isEven: Boolean get() = (and(1)) == 0

/**
 * Calls action for each answer count in the kol range plus Int.MAX_VALUE, crossed with each
 * question count in the vop range, but only where a record list is stored. Both ranges are
 * inclusive: kol [2, 3] and vop [5, 5] try (2, 5), (3, 5) and (Int.MAX_VALUE, 5). Nothing runs if
 * either entry is missing.
 */
fun forEachPair(action: (Int, Int, List<String>) -> Unit) {
    val answerCounts = paramsByName["kol"] ?: return
    val questionCounts = paramsByName["vop"] ?: return

    ((answerCounts[0]..answerCounts[1]) + Int.MAX_VALUE).forEach { answers ->
        (questionCounts[0]..questionCounts[1]).forEach {
            getRecordList(answers, it)?.let { parts -> action(answers, it, parts) }
        }
    }
}

/**
 * Passing false clears the background rather than restoring an earlier one.
 */
fun View.setFrameBackground(enabled: Boolean) {
    ViewCompat.setBackground(this, if(enabled) ThemeUtils.getTintedDrawable(context, R.drawable.ramka2) else null)
}

/**
 * Builds a spec for this child from its own layout params; dimension picks width or height, e.g. {
 * it.width }. resolveMeasureSize reads such specs back.
 */
fun View.measureSpec(size: Int, dimension: (ViewGroup.LayoutParams) -> Int): Int {
    val wanted = dimension(layoutParams)
    // WRAP_CONTENT lets the child size freely with size as a hint, MATCH_PARENT caps it at size,
    // and a fixed size is used exactly.
    return when (wanted) {
        ViewGroup.LayoutParams.WRAP_CONTENT ->
            View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.UNSPECIFIED)
        ViewGroup.LayoutParams.MATCH_PARENT ->
            View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST)
        else -> View.MeasureSpec.makeMeasureSpec(wanted, View.MeasureSpec.EXACTLY)
    }
}

/**
 * Slides by the view's full height: for a height of 300, fromBelow true starts 300 px below and
 * false starts 300 px above. height is read at call time, so a view not yet laid out gets an
 * offset of 0.
 */
fun View.slideY(fromBelow: Boolean, show: Boolean) =
        animateVisibility(this, height * boolToDirection(fromBelow), "translationY", show)

/**
 * Showing animates property from offset to 0; hiding plays the same animator reversed, from 0 out
 * to offset, and switches visibility at the matching end.
 */
fun animateVisibility(view: View, offset: Int, property: String, show: Boolean) {
    // Skips calls that would not change state: showing needs the view INVISIBLE and hiding needs
    // it not INVISIBLE, so repeated calls do not restart the animation.
    if (show != (view.visibility == View.INVISIBLE)) return

    val animator = ObjectAnimator.ofFloat(view, property, offset.toFloat(), 0f)
    animator.duration = animDuration
    animator.interpolator = AccelerateDecelerateInterpolator()
    if (show) {
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            // Visibility flips when the slide starts, so the view is first seen at the offset
            // position.
            override fun onAnimationStart(animator: Animator) {
                view.visibility = View.VISIBLE
            }
        })
        animator.start()
    } else {
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}
            // Hidden only after the slide ends so the motion stays visible; a cancelled hide
            // leaves the view visible.
            override fun onAnimationEnd(animator: Animator) {
                view.visibility = View.INVISIBLE
            }
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationStart(animator: Animator) {}
        })
        animator.reverse()
    }
}

fun View.getGlobalRect() = Rect().apply { getGlobalVisibleRect(this) }

/**
 * Values are fractions of the view's own size, so 1f moves by one full width or height.
 */
fun createSlideAnimation(fromX: Float, toX: Float, fromY: Float, toY: Float) =
        TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY)
                .apply { duration = animDuration }

/**
 * Sets tenthSize on all four sides and returns the same params so calls can be chained.
 */
fun LinearLayout.LayoutParams.applyUniformMargins(): LinearLayout.LayoutParams {
    return apply {
        val margin = tenthSize
        setMargins(margin, margin, margin, margin)
    }
}

fun AnimatorSet.playTogether(vararg anim: Animator) = playTogether(anim.toList())

// plays the animators that exist together; null entries are skipped
fun playAll(set: AnimatorSet, vararg anim: Animator?) = set.playTogether(anim.filterNotNull())

// inserts the element at a random position, the end included
fun <T> ArrayList<T>.addRandomly(element: T) {
    add((0..size).random(), element)
}

/**
 * Outlines a triangle with its apex at the origin and its base height below, centred on x = 0:
 * width 20 and height 10 give (0, 0), (10, 10) and (-10, 10). Callers translate it into place.
 */
fun createTrianglePath(width: Float, height: Float) =
        Path().apply {
            fillType = Path.FillType.EVEN_ODD
            moveTo(0f, 0f)
            rLineTo(width / 2, height)
            rLineTo(-width, 0f)
            close()
        }

/**
 * Gives a 0 to 1 fraction that callers map onto their own values.
 */
fun createUnitAnimator(): ValueAnimator =
        ValueAnimator.ofFloat(0f, 1f).apply { duration = animDuration }

/**
 * From API 24 the first entry of the locale list is used; older versions read the single
 * deprecated field, hence the suppression.
 */
@Suppress("DEPRECATION")
val locale: Locale
    get() {
        val config = res.configuration
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            config.locales.get(0) else config.locale
    }

/**
 * Returns 0 when no resource of that name and type exists in pack.
 */
fun getResourceId(name: String, type: String) = res.getIdentifier(name, type, pack)

/**
 * Only GONE children are skipped; INVISIBLE ones still take space and are passed to action.
 */
fun ViewGroup.forEachVisibleChild(action: (View) -> Unit) {
    repeat(childCount) {
        val child = getChildAt(it)
        if (child.visibility != View.GONE) action(child)
    }
}

/**
 * Returns value untouched when condition is false, so call chains can stay linear.
 */
inline fun <T> applyIf(value: T, condition: Boolean, block: (T) -> T): T = if(condition) block(value) else value

/**
 * Builds the dialog without showing it; the title states the points needed for name, and the !!
 * throws if pointsNeeded has no entry. The count both picks the plural form and fills it in.
 * Dismissing sets this view enabled again.
 */
fun View.showConfirmDialog(name: String): ChoiceDialog =
        ChoiceDialog(context).apply {
            setMessageRes(R.string.vnim)
            titleText = (pointsNeeded[name]!!.let { String.format(this@showConfirmDialog.
            resources.getString(R.string.nado), this@showConfirmDialog.
            resources.getQuantityString(R.plurals.ochko, it, it)) })
            dismissAction = { this@showConfirmDialog.isEnabled = true }
        }

// one queue, with its threads, serves every API request of the app
private var apiQueue: RequestQueue? = null

/**
 * Creates the shared queue on first use from the application context, so the queue does not hold
 * the calling Context. The JSON is posted to an endpoint named by apiFun, and the returned request
 * can be used to cancel it.
 */
fun Context.postApiRequest(apiFun: String, json: JSONObject): Request<JSONObject> =
        (apiQueue ?: Volley.newRequestQueue(applicationContext).also { apiQueue = it })
                .add(JsonObjectRequest(Request.Method.POST, "https://quiz-api.example/api/$apiFun.php", json,
                        Response.Listener{ response ->
                            handleApiResponse(response)
                        },
                        Response.ErrorListener{ error ->
                            onApiError(error)
                        }))

// the response of an API request is not used
fun handleApiResponse(response: JSONObject?) {}

// a failed API request is ignored
fun onApiError(error: VolleyError?) {}

fun dpToPx(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.displayMetrics)
fun ceilInt(value: Float): Int = ceil(value).toInt()
/**
 * The key joins both counts with no separator, so 2 and 10 read rek210; the stored value is split
 * on semicolons.
 */
fun getRecordList(answerCount: Int, questionCount: Int): List<String>? = getPrefString("rek" + answerCount + questionCount)?.split(";")
fun boolToDirection(positive: Boolean): Int = if (positive) 1 else -1
fun getLowBits(value: Int): Int = value and 0xffff
// keeps the low 16 bits of the value and stores the index plus one in the high bits
fun packIndexPair(value: Int, index: Int): Int = if (index >= 0) (value and 0xffff) or ((index + 1) shl 16) else value
/**
 * A name with no entry in pointsNeeded is never locked; with 5 points needed, level 3 is locked
 * and level 5 is not.
 */
fun isLevelLocked(name: String): Boolean = pointsNeeded[name]?.let { level < it } ?: false
fun boolToSign(b: Boolean): Float = if (b) 1f else -1f
/**
 * Appends flag as the new lowest bit: 0b101 with true gives 0b1011; isSet reads bits back by
 * position.
 */
fun shiftInBit(bits: Int, flag: Boolean): Int = (bits shl 1) or boolToInt(flag)
/**
 * Inverse of packIndexPair: value 0x12345 with index 2 packs to 0x32345, whose high bits 3 give
 * back 2 here, while getLowBits returns 0x2345. A value left unpacked by a negative index reads as
 * -1 if its high bits are zero.
 */
fun unpackIndex(packed: Int): Int = (packed shr 16) - 1
fun isSet(bits: Int, bit: Int): Boolean = (bits and (1 shl bit)) shr bit == 1
/**
 * 255 gives 00ff; longer values are not cut.
 */
fun toHex4(value: Int): String = value.toString(16).padStart(4, '0')
/**
 * Writes asynchronously through the KTX edit block; a value of any other type throws before the
 * edit is applied, so nothing is stored.
 */
fun putPref(name: String, value: Any) {
    sharedPref.edit {
        when (value) {
            is Boolean -> putBoolean(name, value)
            is Int -> putInt(name, value)
            is Float -> putFloat(name, value)
            is String -> putString(name, value)
            else -> throw IllegalArgumentException("Class is not supported")
        }
    }
}

fun boolToInt(b: Boolean): Int = if (b) 1 else 0

/**
 * Compares pixel widths measured with this paint, not character counts; among equal widths the
 * first wins.
 */
fun List<String>.widestString(paint: TextPaint): String =
        maxByOrNull { paint.measureText(it) } ?: first()

/**
 * plain gives decimal digits. Otherwise the sign picks the suffix: Japanese formats the signed
 * number into it, and other languages write the absolute value with romanNumerals, then a space
 * and the suffix.
 */
fun numberToText(number: Int, plain: Boolean): String {
    if (plain) return number.toString()
    val suffix = if (number < 0) R.string.done else R.string.ne
    return if (locale.language == "ja") String.format(res.getString(suffix), number)
    else buildString {
        var w = abs(number)
        while (w != 0) {
            // Greedy: takes the largest key not above the remainder, appends its entry and
            // subtracts the key.
            w -= romanNumerals.floorKey(w)?.let {
                append(romanNumerals[it])
                it
            } ?: 0
        }
        append(' ', res.getString(suffix))
    }
}

/**
 * -1 gives ffffffff, already eight digits.
 */
fun toHexPadded(value: Int, length: Int): String =
        java.lang.Integer.toHexString(value).padStart(length, '0')

/**
 * Builds digits by repeated division, inserting each remainder at the front: 5 in radix 2 gives
 * 101, padded to 0101.
 */
fun toRadixString(value: Int, radix: Int): String {
    var w = value
    val code = if (w == 0) "0" else buildString { while (w > 0) {
        insert(0, (w % radix).toString())
        w = Math.floorDiv(w, radix)
    } }
    return code.padStart(4, '0')
}

fun formatRange(span: Int, value: Int, values: IntArray): String = buildString {
    // Plain decimal is used when values has fewer than three elements.
    val plain = values.getOrNull(2) == null
    // In plain form, span = 3 and value = 10 give "7—10"; a negative span leaves just value.
    if (span >= 0) append(numberToText(value - span, plain), '\u2014')
    append(numberToText(value, plain))
}

/**
 * Reverses measureSpec: EXACTLY takes the spec size, AT_MOST caps wantedSize (500 against 300
 * gives 300), and UNSPECIFIED keeps wantedSize unless it is negative.
 */
fun resolveMeasureSize(wantedSize: Int, measureSpec: Int): Int {
    val size = View.MeasureSpec.getSize(measureSpec)
    return when (View.MeasureSpec.getMode(measureSpec)) {
        View.MeasureSpec.EXACTLY -> size
        View.MeasureSpec.AT_MOST -> wantedSize.coerceAtMost(size)
        else -> if(wantedSize < 0) size else wantedSize
    }
}
