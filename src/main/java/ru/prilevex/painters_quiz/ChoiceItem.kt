/*
 * Shows one setting as a row whose value text fades between two TextViews, and opens a dialog to
 * change it. The stored int `selected` means different things depending on `count`: an index into
 * `values` when count is 1, a bitmask of chosen values when count is above 1, and a packed span
 * and upper value when count is 0. onSelected disables the row and shows the dialog. Each dialog's
 * dismissAction passes the result to setValue and re-enables the row. setValue stores the
 * preference and, unless a key-specific check rejects it, updates `selected` and calls updateText.
 */
package ru.prilevex.painters_quiz

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.core.content.ContextCompat
import quiz.ui.ChoiceDialog
import quiz.ui.MultiChoiceDialog
import quiz.ui.SingleChoiceDialog
import quiz.ui.formatRange
import quiz.ui.colorsByName
import quiz.ui.getIntPref
import quiz.ui.getLowBits
import quiz.ui.getNumberedString
import quiz.ui.getResourceId
import quiz.ui.packIndexPair
import quiz.ui.paramsByName
import quiz.ui.unpackIndex
import quiz.ui.putPref
import quiz.ui.showConfirmDialog

/**
 * A negative count makes onSelected return at once, and updateText then formats `selected` as a
 * range.
 */
internal class ChoiceItem(key: String, count: Int, context: Context) : SelectableRow(key, context) {
	override val valueView: TextSwitcher

	private val colors: IntArray?
	private val count: Int
	private val values: IntArray
	private var selected: Int

	init {
		values = paramsByName[key] ?: IntArray(0)
		// Color resource ids for the key are resolved to color ints, and updateText indexes them
		// with `selected` to paint the value background.
		colors = colorsByName[key]?.map { ContextCompat.getColor(context, it) }?.toIntArray()
		this.count = count
		// The value is read from preferences here and interpreted according to `count`.
		selected = getIntPref(key)

		// A TextSwitcher needs two children to fade out the old text while fading in the new one
		// on each setText.
		valueView = TextSwitcher(context).apply {
			isFocusable = true
			inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
			outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
			// With this off, a child in the GONE state does not affect the measured size.
			setMeasureAllChildren(false)

			repeat(2) {
				addView(TextView(context).apply {
					gravity = Gravity.END or Gravity.CENTER_VERTICAL
					maxLines = 10
				}, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
			}
		}
		updateText()
		icon.visibility = View.VISIBLE

		// Multi-choice text can run long, so the label is left-aligned and the value text is drawn
		// at 80% of the label's pixel size.
		if (count > 1) {
			label.gravity = Gravity.START

			with(valueView) {
				repeat(childCount) {
					(getChildAt(it) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, label.textSize * .8f)
				}
			}
		}
	}

	override fun onSelected() {
		if (count < 0) return
		// The row stays disabled while the dialog is open, and every dismissAction below turns it
		// back on.
		isEnabled = false

		act.showDialog {
			// When locked, only the confirm dialog is shown, and no setValue runs from this path.
			if (locked) this@ChoiceItem.showConfirmDialog(key)
			else if (count > 0) {
				// The offset 11 matches updateText, so the dialog entries read the same as the
				// row's value text.
				val items = values.map { getNumberedString(it + 11) }
				if (count > 1) MultiChoiceDialog(it, selected, items, colors, count != 2).apply {
					dismissAction = { setValue(selectedIndex); this@ChoiceItem.isEnabled = true }
				}
				else SingleChoiceDialog(it, selected, items, colors).apply {
					dismissAction = { setValue(selectedIndex); this@ChoiceItem.isEnabled = true }
				}
			} else ChoiceDialog(it).apply {
				// RangeBar calls this setter on every accepted progress change. It rewrites the
				// title and replaces dismissAction, so dismissing stores the last reported range.
				customView = RangeBar.create(it, selected, values) { span, max ->
					titleText = "${this@ChoiceItem.resources.getString(getResourceId(key, "string"))} ${formatRange(span, max, values)}"
					// Stored as packed span and upper value; updateText reads them back with
					// unpackIndex and getLowBits.
					dismissAction = { setValue(packIndexPair(max, span)); this@ChoiceItem.isEnabled = true }
				}
			}
		}
	}

	fun updateText() {
		colors?.let { valueView.setBackgroundColor(it[selected]) }
		// Example for count above 1: selected 5 has bits 0 and 2 set, so values[0] and values[2]
		// are joined with ", ".
		val text = StringBuilder(
			if (count > 0) when {
				// bit i of selected marks values[i] as chosen
				count > 1 -> values
					.filterIndexed { index, _ -> (1 shl index) and selected != 0 }
					.joinToString { getNumberedString(it + 11) }
				else -> getNumberedString(values[selected] + 11)
			}
			else formatRange(unpackIndex(selected), getLowBits(selected), values)
		)
		// An empty result, such as a bitmask of 0, is padded to twelve spaces, so the switcher is
		// never given empty text.
		if (text.isEmpty()) repeat(12) { text.append(' ') }
		valueView.setText(text.toString())
	}

	private fun setValue(new: Int) {
		if (new == selected) return
		// The new value is written before the key checks, so a rejected change has to be written
		// back.
		putPref(key, new)
		when (key) {
			"per", "reg", "vop", "zan" -> if (QuizView.checkAvailable(act)) putPref(key, selected) else {
				selected = new
				updateText()
			}
			"tem" -> {
				// For "tem", the start view is restored before the new value is shown.
				act.mainView.restoreStartView()
				selected = new
				updateText()
			}
			else -> {
				selected = new
				updateText()
			}
		}
	}
}
