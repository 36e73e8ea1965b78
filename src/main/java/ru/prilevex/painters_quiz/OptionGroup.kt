/*
 * Builds a settings block for one option: a bold title bar from the key + "_dlg" string, then
 * either check boxes or a range bar. The first three characters of code give the key, used both
 * for saved preferences and for paramsByName, and its last digit picks the form: 2 gives check
 * boxes, any other digit the range bar. The init block restores the saved state. buildResult later
 * reads the widgets, saves the new state under the same key and returns it packed together with a
 * position.
 */
package ru.prilevex.painters_quiz

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import quiz.ui.ColumnLayout
import quiz.ui.ThemeUtils
import quiz.ui.buttonSize
import quiz.ui.formatRange
import quiz.ui.getIntPref
import quiz.ui.getNumberedString
import quiz.ui.getResourceId
import quiz.ui.isSet
import quiz.ui.packIndexPair
import quiz.ui.paramsByName
import quiz.ui.putPref
import quiz.ui.setFrameBackground
import quiz.ui.shiftInBit

@SuppressLint("ViewConstructor")
class OptionGroup(code: String, context: Context) : LinearLayout(context) {
	private val key = code.take(3)
	private val group: ViewGroup
	private val type = code.last().digitToInt()

	/**
	 * An unknown key gives an empty array, so the check-box form then shows no boxes.
	 */
	private val values = paramsByName.getOrElse(key, { IntArray(0) })

	fun buildResult(pos: Int): Int {
		var result: Int
		if (type == 2) {
			val childCount = group.childCount
			result = 0
			// Walks from the last box to the first, mirroring isSet(bmask, i) used when the
			// boxes are built.
			for (i in childCount - 1 downTo 0)
				result = shiftInBit(result, (group.getChildAt(i) as CheckBox).isChecked)
			putPref(key, result)
			// The position sits above the box bits: pos 1 with three boxes gives 8 OR the mask.
			result = (pos shl childCount) or result
		} else {
			// Child 0 of the range column is the header text added first in init, so the bar is
			// child 1.
			val max = (group.getChildAt(1) as RangeBar).maxProgress
			val min = (group.getChildAt(1) as RangeBar).minProgress
			putPref(key, packIndexPair(values[0] + max, max - min))
			result = pos
			// Packs pos, max and min in four-bit steps, so max and min each have a range of 0 to
			// 15: pos 2, max 5, min 1 gives 2 shl 4 = 32, or 5 = 37, shl 4 = 592, or 1 = 593.
			result = result shl 4
			result = result or max
			result = result shl 4
			result = result or min
		}
		return result
	}

	init {
		if (type == 2) {
			val layout = ColumnLayout(context)
			this.group = layout
			layout.columns = WRAP_CONTENT
			val bmask = getIntPref(key)
			for (i in values.indices)
				layout.addView(CheckBox(ThemeUtils.createThemedContext(context)).apply {
					text = getNumberedString(11 + values[i])
					isChecked = isSet(bmask, i)
					setTextColor(ThemeUtils.getBaseColor(context))
					setOnFocusChangeListener { _, hasFocus -> setFrameBackground(hasFocus) }
				})
		} else {
			val column = LinearLayout(context)
			this.group = column
			val range = getIntPref(key)
			column.orientation = VERTICAL
			val head = TextView(context)
			column.addView(head)
			column.addView(RangeBar.create(context, range, values)
					{ span, max -> head.text = formatRange(span, max, values) })
		}
		orientation = VERTICAL
		isBaselineAligned = true
		minimumHeight = buttonSize
		descendantFocusability = LinearLayout.FOCUS_AFTER_DESCENDANTS
		addView(LinearLayout(context).apply {
			addView(LinearLayout(context).apply {
				setBackgroundColor(ContextCompat.getColor(context, R.color.pproz))
				addView(TextView(context).apply {
					gravity = Gravity.CENTER_VERTICAL or Gravity.START
					text = resources.getString(getResourceId(key + "_dlg", "string"))
					setTypeface(null, Typeface.BOLD)
				},LayoutParams(MATCH_PARENT, MATCH_PARENT, 1f))
			},LayoutParams(MATCH_PARENT, WRAP_CONTENT))
			orientation = VERTICAL
		},LayoutParams(MATCH_PARENT, WRAP_CONTENT))
		addView(group)
	}
}
