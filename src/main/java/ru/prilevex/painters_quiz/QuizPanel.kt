/*
 * Lays out the start screen: two columns of PainterButtons, built from otherCodes and testNames,
 * placed either side of a header holding the gradient app title and an ad helper from Main. The
 * columns start hidden, and setting columnsShown slides both columns and shows the helper
 * together. Construction also resets and recomputes level, counts one more play and stores it, and
 * adds a loader button when the activity is signed in. applyOrientation turns the panel so that in
 * landscape the columns stand upright beside the header and in portrait they lie above and below
 * it.
 */
package ru.prilevex.painters_quiz

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.Space
import quiz.ui.GradientTitleView
import quiz.ui.ThemeUtils
import quiz.ui.applyUniformMargins
import quiz.ui.ceilToInt
import quiz.ui.forEachPair
import quiz.ui.getBoolPref
import quiz.ui.level
import quiz.ui.otherCodes
import quiz.ui.putPref
import quiz.ui.resolveMeasureSize
import quiz.ui.slideY
import quiz.ui.testNames

class QuizPanel(context: Context) : LinearLayout(context) {
	private val leftColumn: LinearLayout
	private val rightColumn: LinearLayout
	private val header: HeaderPanel
	private val activity: Main
	internal var columnsShown = false
		set(value) {
			// Setting the current value again returns early, so the slide does not replay.
			if (value == field)
				return
			field = value
			leftColumn.slideY(false, value)
			header.getChildAt(1).visibility = if (!field) INVISIBLE else VISIBLE
			rightColumn.slideY(true, field)
		}

	inner class HeaderPanel : LinearLayout(this@QuizPanel.context) {
		override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
			val height = MeasureSpec.getSize(heightMeasureSpec)
			val helper = getChildAt(1)
			val banner = getChildAt(0)
			// The title may take up to 80% of the height and the helper gets what the title
			// leaves: with 500 px, a title measured at 350 px leaves the helper at most 150.
			banner.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(ceilToInt(height * .8f), MeasureSpec.AT_MOST))
			helper.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height - banner.measuredHeight, MeasureSpec.AT_MOST))
			setMeasuredDimension(resolveMeasureSize(Int.MAX_VALUE, widthMeasureSpec),
					resolveMeasureSize(height, heightMeasureSpec))
		}

		init {
			// Reads activity and columnsShown of the outer panel, so the header must be built
			// after activity is set in the outer init.
			val adHelper = activity.createAdHelper()
			adHelper.visibility = if (columnsShown) VISIBLE else INVISIBLE
			orientation = VERTICAL
			gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
			addView(GradientTitleView(context, "app_name"), WRAP_CONTENT, MATCH_PARENT)
			addView(adHelper,LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1f))
		}
	}

	fun addLoader() {
		val column = getChildAt(0) as LinearLayout
		// Inserting twice at index 1 puts the spacer before the loader: [A, space, B] becomes [A,
		// space, ldr, space, B]. The left column must already have been added as child 0.
		column.addView(PainterButton(column.context, "ldr"), 1)
		column.addView(Space(column.context), 1, LayoutParams(MATCH_PARENT, MATCH_PARENT, 1f))
	}

	fun buildColumn(titles: Array<String>): LinearLayout {
		val result = LinearLayout(context)
		var i = 0
		for (title in titles) {
			// Spacers go only between buttons. The column starts hidden until columnsShown slides it in.
			if (i++ > 0)
				result.addView(Space(result.context), LayoutParams(MATCH_PARENT, MATCH_PARENT, 1f))
			result.addView(PainterButton(result.context, title),
					LayoutParams(WRAP_CONTENT, WRAP_CONTENT).applyUniformMargins())
		}
		result.visibility = INVISIBLE
		return result
	}

	fun applyOrientation() {
		val horizontal = activity.isLandscape
		orientation = if (horizontal) HORIZONTAL else VERTICAL
		val lp = when (activity.isLandscape) {
			false -> LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
			true -> LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
		}
		// Both columns share one LayoutParams object.
		leftColumn.layoutParams = lp
		leftColumn.orientation = if (horizontal) LinearLayout.VERTICAL else HORIZONTAL
		rightColumn.layoutParams = lp
		rightColumn.orientation = if (horizontal) LinearLayout.VERTICAL else HORIZONTAL
	}

	init {
		activity = context as Main
		level = 0
		// The level restarts at 0 and rises to the largest record[1] + record[2]. toInt throws on a
		// non-numeric entry.
		forEachPair({ _, _, record: List<String> -> val v = record[1].toInt() + record[2].toInt(); if (v > level) level = v})
		leftColumn = buildColumn(otherCodes)
		rightColumn = buildColumn(testNames)
		rightColumn.gravity = if (getBoolPref("str")) Gravity.RIGHT else Gravity.LEFT
		header = HeaderPanel()
		setBackgroundResource(ThemeUtils.getBackgroundRes(context))
		++activity.playCount; putPref("zap", activity.playCount)
		QuizView.checkAvailable(activity)
		applyOrientation()
		addView(leftColumn)
		addView(header, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1f))
		addView(rightColumn)
		if (activity.isSignedIn)
			addLoader()
	}
}
