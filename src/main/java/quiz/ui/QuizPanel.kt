/*
 * Builds one quiz screen: a title, a scrolling column whose content depends on option, and a
 * bottom row holding a button. Option 1 lists item controls and a banner, then posts their stored
 * answers after leaving the window. Option 2 fills a six-column statistics grid with pie
 * percentage cells. Option 3 shows survey groups and posts their summed score on detach. Option 4
 * groups the boolean results in list by name into icon rows. The companion holds a paint shared by
 * the pie cells and a counter that rotates banners across panels.
 */
package quiz.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.view.children
import kotlin.math.roundToInt
import org.json.JSONObject
import ru.prilevex.painters_quiz.BoolIconRow
import ru.prilevex.painters_quiz.ChoiceItem
import ru.prilevex.painters_quiz.OptionGroup
import ru.prilevex.painters_quiz.PainterButton
import ru.prilevex.painters_quiz.R
import ru.prilevex.painters_quiz.ToggleItem

class QuizPanel(
    option: Int = 0,
    context: Context,
    list: Array<Pair<Boolean, String?>>? = null
) : LinearLayout(context) {
    private val title: TextView
    private val content: ColumnLayout

    companion object {
        /**
         * Each name becomes one OptionGroup in option 3, in this order, which is also the order in
         * which their scores are folded.
         */
        private val surveyGroups = "reg2 zan2 per0".split(" ").toTypedArray()
        /**
         * All PercentBarView instances share this one paint, and each draw overwrites its colour.
         */
        private val greenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }

        /**
         * Raised once per option-1 panel; its remainder picks the banner index, cycling through
         * the string ids.
         */
        var count = 0
    }

    init {
        title = TextView(context).apply {
            id = ViewCompat.generateViewId()
            textSize = 30f
            // Other options have no title.
            if (option in 1..4) setText(
                when (option) {
                    1 -> R.string.nst
                    2 -> R.string.zvz
                    3 -> R.string.nst
                    4 -> R.string.result
                    else -> 0
                }
            )
        }
        content = ColumnLayout(context)
        setBackgroundResource(ThemeUtils.getBackgroundRes(context))
        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        orientation = VERTICAL
        addView(title, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(
            ScrollView(context).apply {
                addView(
                    content,
                    FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL)
                )
            },
            LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, 1f)
        )
        addView(
            LinearLayout(context).apply {
                addView(Space(context), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1f))
                // The second argument is the child index: 0 puts the button before the weighted
                // spacer, at the left, and 1 puts it after the spacer, at the right.
                addView(PainterButton(context, "nzd"), boolToInt(getBoolPref("str")))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
        when (option) {
            1 -> {
                for (str in Catalog.getItemCodes()) {
                    content.addView(
                        when (str.length) {
                            2 -> ToggleItem(str, context)
                            else -> ChoiceItem(str.take(3), str.last().digitToInt(), context)
                        }
                    )
                }
                content.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {}

                    override fun onViewDetachedFromWindow(v: View) {
                        // Three seconds after content leaves the window, the answers are sent.
                        // Short keys report a flag read with default false, longer keys an int
                        // read with default -1, and the values are joined by tabs.
                        content.postDelayed({
                            val json = JSONObject()
                            // "online" ends in 'e', so takeIf gives null and ver is "31".
                            json.put("ver", "31" + ("online".lastOrNull()?.takeIf { it == 'r' } ?: ""))
                            json.put("nac", locale.language)
                            json.put("res", codes.map { key ->
                                if (key.length < 3) boolToInt(getBoolPref(key, false)) else getIntPref(key, -1)
                            }.joinToString("\t"))
                            context.postApiRequest("hudstat2", json)
                        }, 3000L)
                    }
                })
                // count is raised before the remainder, so with 5 string ids the first panel gets
                // index 1 and the fifth wraps to 0.
                content.addView(
                    AdBannerView3(context, ++count % ResourceUtils.getStringIds().size),
                    defaultSize * 6,
                    WRAP_CONTENT
                )
            }
            2 -> {
                // The header fills exactly six cells, and each record adds five text cells and one
                // bar, so every row stays aligned.
                val grid = GridLayout(context, 6).apply {
                    addTextRow(resources.getString(R.string.date))
                    addTextRow(resources.getString(R.string.kol))
                    addStarImage(1)
                    addStarImage(0)
                    addTextRow(resources.getString(R.string.bonus))
                    addTextRow("%")
                }
                // record[1] must parse as a number, and a count of Int.MAX_VALUE is shown as ∞. For
                // example, record[1] "3" with total 4 gives 1 in the fourth column and a 75% bar.
                forEachPair { count, total, record ->
                    for (str in arrayOf(
                        record[0], if (count < Int.MAX_VALUE) count.toString() else "∞", record[1],
                        (total - record[1].toInt()).toString(), record[2]))
                    {
                        grid.addView(
                            TextView(context).apply {
                                setPadding(3, 0, 3, 0)
                                setText(str)
                            }
                        )
                    }
                    grid.addView(PercentBarView(record[1].toFloat() / total))
                }
                content.addView(grid, defaultSize * 8, WRAP_CONTENT)
            }
            3 -> {
                val header = TextView(context)
                header.setText(header.resources.getString(R.string.sop))
                // Index 1 places the header between the title and the scroll area.
                addView(header, 1)
                for (group in surveyGroups) {
                    content.addView(
                        OptionGroup(group, context), LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                            .applyUniformMargins()
                    )
                }
                // Unlike option 1, this listener sits on the panel itself and sends without delay.
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {}

                    override fun onViewDetachedFromWindow(v: View) {
                        val json = JSONObject()
                        json.put("ver", "31" + ("online".lastOrNull()?.takeIf { it == 'r' } ?: ""))
                        json.put("nac", locale.language)
                        var score = 0
                        // Every child of content must be an OptionGroup, or the cast throws. Each
                        // child adds to the running score.
                        for (view in content.children) {
                            score = (view as OptionGroup).buildResult(score)
                        }
                        json.put("res", score)
                        context.postApiRequest("hudstat", json)
                    }
                })
            }
            4 -> {
                // Appends to the list already stored under key or, when there is none, stores a
                // new one-element list.
                fun MutableMap<String, MutableList<Boolean>>.add(key: String, value: Boolean) {
                    this[key]?.add(value) ?: {
                        mutableListOf(value).let { this[key] = it }
                    }()
                }
                // mutableMapOf keeps insertion order, so rows follow first appearance, and a null
                // name groups under the empty key. For [(true, A), (false, B), (false, A)], the
                // rows are A with [true, false] and B with [false].
                val resultsByName = mutableMapOf<String, MutableList<Boolean>>()
                list?.forEach {
                    val (value, name) = it
                    resultsByName.add(name.orEmpty(), value)
                }
                for ((name, list) in resultsByName.entries) {
                    content.addView(
                        BoolIconRow(name, list, context),
                        LayoutParams(defaultSize * 6, WRAP_CONTENT)
                    )
                }
            }
            else -> {}
        }
    }

    private fun ViewGroup.addTextRow(text: String) {
        addView(FittingTextView(context).apply { setText(text) })
    }

    private fun ViewGroup.addStarImage(id: Int) {
        addView(
            ImageView(context).apply {
                // Lets the image view size itself to the drawable's aspect ratio.
                adjustViewBounds = true
                setImageDrawable(VectorPathDrawable(id))
            }
        )
    }

    /**
     * A table cell that shows fraction as a rounded percent over a pie sector; for example, 0.756
     * gives "76%".
     */
    private inner class PercentBarView(val fraction: Float) : AppCompatTextView(this@QuizPanel.context) {
        private val bounds = Rect()
        private val pie = RectF()

        init {
            setPadding(3, 3, 3, 3)
            text = String.format("%d%%", (fraction * 100).roundToInt())
        }

        // Draws a pie sector coloured from red to green by the fraction
        override fun onDraw(canvas: Canvas) {
            // A negative fraction draws nothing, not even the text, because the return skips
            // super.onDraw.
            when { fraction < 0 -> return }
            bounds.set(0, 0, width, height)
            // The pie is the largest square centred in the view, its side equal to the shorter
            // dimension.
            when {
                bounds.width() > bounds.height() -> pie.set(
                    bounds.exactCenterX() - bounds.height() / 2f, bounds.top.toFloat(),
                    bounds.exactCenterX() + bounds.height() / 2f, bounds.bottom.toFloat()
                )

                else -> pie.set(
                    bounds.left.toFloat(), bounds.exactCenterY() - bounds.width() / 2f,
                    bounds.right.toFloat(), bounds.exactCenterY() + bounds.width() / 2f
                )
            }
            // Red falls and green rises on either side of one half: 0.25 gives rgb(255, 127, 0),
            // 0.75 gives rgb(127, 255, 0) and 1 gives pure green. The sweep starts at three
            // o'clock and runs clockwise.
            val pastHalf = 2f * fraction >= 1f
            canvas.drawArc(pie, 0f, 360 * fraction, true,
                greenPaint.apply {
                    color = Color.rgb(
                        ((if (pastHalf) 2f * (1 - fraction) else 1f) * 255).toInt(),
                        ((if (pastHalf) 1f else 2f * fraction) * 255).toInt(), 0
                    )
                }
            )
            // Drawn last, so the percentage text sits on top of the pie.
            super.onDraw(canvas)
        }
    }
}
