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

lateinit var sharedPref: SharedPreferences
lateinit var res: Resources
lateinit var pack: String

var level = 0

fun getPrefString(s: String): String? = sharedPref.getString(s, null)
/**
 * A default in flags wins over zn when the key was never stored.
 */
fun getBoolPref(s: String, zn: Boolean = true): Boolean =
        sharedPref.getBoolean(s, flags[s] ?: zn)
fun getIntPref(s: String, def: Int = 0): Int =
        sharedPref.getInt(s, defaultParams[s] ?: def)

/**
 * A missing resource, for which getIdentifier returns 0, yields an empty string.
 */
fun getNumberedString(i: Int): String = getResourceId("z" + i.toString(), "string")
        .takeIf{ it > 0 }
        ?.let { res.getString(it) }
        ?: ""

fun ceilToInt(f: Float): Int = ceil(f).toInt()
// converts dp to whole pixels, rounding half away from zero; a non-zero input never gives 0
fun roundToInt(f: Float): Int {
    val px = dpToPx(f)
    // Half-way values round away from zero: 2.5 px gives 3 and -2.5 px gives -3.
    var i = (if (px >= 0f) px + 0.5f else px - 0.5f).toInt()
    if (i == 0) {
        i = if (f == 0f) 0 else if (f > 0f) 1 else -1
    }
    return i
}
val Int.isEven: Boolean get() = (and(1)) == 0

fun forEachPair(oper: (Int, Int, List<String>) -> Unit) {
    val kol = paramsByName["kol"] ?: return
    val vop = paramsByName["vop"] ?: return

    ((kol[0]..kol[1]) + Int.MAX_VALUE).forEach { nb ->
        (vop[0]..vop[1]).forEach {
            getRecordList(nb, it)?.let { parts -> oper(nb, it, parts) }
        }
    }
}

fun View.setFrameBackground(enabled: Boolean) {
    ViewCompat.setBackground(this, if(enabled) ThemeUtils.getTintedDrawable(context, R.drawable.ramka2) else null)
}

fun View.measureSpec(i: Int, dim: (ViewGroup.LayoutParams) -> Int): Int {
    val s = dim(layoutParams)
    // WRAP_CONTENT lets the child size freely with i as a hint, MATCH_PARENT caps it at i, and a
    // fixed size is used exactly.
    return when (s) {
        ViewGroup.LayoutParams.WRAP_CONTENT ->
            View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED)
        ViewGroup.LayoutParams.MATCH_PARENT ->
            View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.AT_MOST)
        else -> View.MeasureSpec.makeMeasureSpec(s, View.MeasureSpec.EXACTLY)
    }
}

fun View.slideY(z: Boolean, z1: Boolean) =
        animateVisibility(this, height * boolToDirection(z), "translationY", z1)

fun animateVisibility(a: View, i: Int, s: String, z: Boolean) {
    // Showing only starts from INVISIBLE and hiding only from any other state. A second call
    // toward the same state returns at once, and a GONE view is never shown.
    if (z != (a.visibility == View.INVISIBLE)) return

    val animator = ObjectAnimator.ofFloat(a, s, i.toFloat(), 0f)
    animator.duration = animDuration
    animator.interpolator = AccelerateDecelerateInterpolator()
    if (z) {
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationStart(animator2: Animator) {
                a.visibility = View.VISIBLE
            }
        })
        animator.start()
    } else {
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationEnd(animator2: Animator) {
                a.visibility = View.INVISIBLE
            }
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationStart(animator: Animator) {}
        })
        // Hiding runs the animation backwards, from 0 out to the offset. Only its end, not a
        // cancel, makes the view invisible.
        animator.reverse()
    }
}

fun View.getGlobalRect() = Rect().apply { getGlobalVisibleRect(this) }

fun createSlideAnimation(f: Float, f1: Float, f3: Float, f4: Float) =
        TranslateAnimation(Animation.RELATIVE_TO_SELF, f, Animation.RELATIVE_TO_SELF, f1,
                Animation.RELATIVE_TO_SELF, f3, Animation.RELATIVE_TO_SELF, f4)
                .apply { duration = animDuration }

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
fun <T> ArrayList<T>.addRandomly(o: T) {
    add((0..size).random(), o)
}

fun createTrianglePath(f: Float, f1: Float) =
        Path().apply {
            fillType = Path.FillType.EVEN_ODD
            moveTo(0f, 0f)
            rLineTo(f / 2, f1)
            rLineTo(-f, 0f)
            close()
        }

fun createUnitAnimator(): ValueAnimator =
        ValueAnimator.ofFloat(0f, 1f).apply { duration = animDuration }

@Suppress("DEPRECATION")
val locale: Locale
    get() {
        val config = res.configuration
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            config.locales.get(0) else config.locale
    }

fun getResourceId(name: String, type: String) = res.getIdentifier(name, type, pack)

fun ViewGroup.forEachVisibleChild(action: (View) -> Unit) {
    repeat(childCount) {
        val child = getChildAt(it)
        if (child.visibility != View.GONE) action(child)
    }
}

inline fun <T> applyIf(o: T, z: Boolean, block: (T) -> T): T = if(z) block(o) else o

fun View.showConfirmDialog(name: String): ChoiceDialog =
        ChoiceDialog(context).apply {
            setMessageRes(R.string.vnim)
            // name must be a key of fieldMap, or !! throws.
            titleText = (fieldMap[name]!!.let { String.format(this@showConfirmDialog.
            resources.getString(R.string.nado), this@showConfirmDialog.
            resources.getQuantityString(R.plurals.ochko, it, it)) })
            dismissAction = { this@showConfirmDialog.isEnabled = true }
        }

// one queue, with its threads, serves every API request of the app
private var apiQueue: RequestQueue? = null

fun Context.postApiRequest(apiFun: String, jS: JSONObject): Request<JSONObject> =
        (apiQueue ?: Volley.newRequestQueue(applicationContext).also { apiQueue = it })
                .add(JsonObjectRequest(Request.Method.POST, "https://quiz-api.example/api/$apiFun.php", jS,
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

fun dpToPx(f: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, res.displayMetrics)
fun ceilInt(f: Float): Int = ceil(f).toInt()
fun getRecordList(be: Int, ram: Int): List<String>? = getPrefString("rek" + be + ram)?.split(";")
fun boolToDirection(zn: Boolean): Int = if (zn) 1 else -1
fun getLowBits(v: Int): Int = v and 0xffff
// keeps the low 16 bits of the value and stores the index plus one in the high bits
fun packIndexPair(i: Int, idx: Int): Int = if (idx >= 0) (i and 0xffff) or ((idx + 1) shl 16) else i
/**
 * A name missing from fieldMap is never locked.
 */
fun isLevelLocked(name: String): Boolean = fieldMap[name]?.let { level < it } ?: false
fun boolToSign(b: Boolean): Float = if (b) 1f else -1f
/**
 * Appends the flag as the new lowest bit: shiftInBit(2, true) is 5.
 */
fun shiftInBit(i: Int, z: Boolean): Int = (i shl 1) or boolToInt(z)
fun sortUnpack(p: Int): Int = (p shr 16) - 1
fun isSet(i: Int, bit: Int): Boolean = (i and (1 shl bit)) shr bit == 1
fun toHex4(i: Int): String = i.toString(16).padStart(4, '0')
fun putPref(name: String, zn: Any) {
    sharedPref.edit {
        // Any other type, Long included, throws and nothing is written.
        when (zn) {
            is Boolean -> putBoolean(name, zn)
            is Int -> putInt(name, zn)
            is Float -> putFloat(name, zn)
            is String -> putString(name, zn)
            else -> throw IllegalArgumentException("Class is not supported")
        }
    }
}

fun boolToInt(b: Boolean): Int = if (b) 1 else 0

fun List<String>.widestString(paint: TextPaint): String =
        maxByOrNull { paint.measureText(it) } ?: first()

fun numberToText(z: Int, zn: Boolean): String {
    if (zn) return z.toString()
    val suffix = if (z < 0) R.string.done else R.string.ne
    return if (locale.language == "ja") String.format(res.getString(suffix), z)
    else buildString {
        var w = abs(z)
        while (w != 0) {
            // Each step takes the largest key not above the remainder, appends its text and
            // subtracts the key. Zero appends nothing before the suffix.
            w -= romanNumerals.floorKey(w)?.let {
                append(romanNumerals[it])
                it
            } ?: 0
        }
        append(' ', res.getString(suffix))
    }
}

fun toHexPadded(i: Int, j: Int): String =
        java.lang.Integer.toHexString(i).padStart(j, '0')

fun toRadixString(value: Int, radix: Int): String {
    var w = value
    // Each digit is the decimal text of the remainder, so toRadixString(5, 2) is "0101". A
    // negative value builds nothing and gives "0000".
    val code = if (w == 0) "0" else buildString { while (w > 0) {
        insert(0, (w % radix).toString())
        w = Math.floorDiv(w, radix)
    } }
    return code.padStart(4, '0')
}

fun formatRange(u: Int, i: Int, ttr: IntArray): String = buildString {
    // Plain decimal is used when ttr has fewer than three elements.
    val plain = ttr.getOrNull(2) == null
    // In plain form, u = 3 and i = 10 give "7—10"; a negative u leaves just i.
    if (u >= 0) append(numberToText(i - u, plain), '\u2014')
    append(numberToText(i, plain))
}

fun resolveMeasureSize(modeAttr: Int, sizeAttr: Int): Int {
    val size = View.MeasureSpec.getSize(sizeAttr)
    return when (View.MeasureSpec.getMode(sizeAttr)) {
        View.MeasureSpec.EXACTLY -> size
        // AT_MOST caps the wanted size at the limit. With no limit, a negative wanted size takes
        // the spec size.
        View.MeasureSpec.AT_MOST -> modeAttr.coerceAtMost(size)
        else -> if(modeAttr < 0) size else modeAttr
    }
}
