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
 * count picks the editor: negative opens nothing, 0 a RangeBar, 1 a single choice, above 1 a multi
 * choice where selected is a bitmask.
 */
internal class ChoiceItem(nazv: String, count: Int, context: Context) : SelectableRow(nazv, context) {
	override val znach: TextSwitcher

	private val colors: IntArray?
	private val count: Int
	private val values: IntArray
	private var selected: Int

	init {
		values = paramsByName[nazv] ?: IntArray(0)
		colors = colorsByName[nazv]?.map { ContextCompat.getColor(context, it) }?.toIntArray()
		this.count = count
		selected = getIntPref(nazv)

		znach = TextSwitcher(context).apply {
			isFocusable = true
			inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
			outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
			setMeasureAllChildren(false)

			// TextSwitcher fades by swapping between exactly two child views, so both are added
			// here.
			repeat(2) {
				addView(TextView(context).apply {
					gravity = Gravity.END or Gravity.CENTER_VERTICAL
					maxLines = 10
				}, FrameLayout.LayoutParams(-1, -2, Gravity.END or Gravity.CENTER_VERTICAL))
			}
		}
		updateText()
		znak.visibility = View.VISIBLE

		if (count > 1) {
			opis.gravity = Gravity.START

			with(znach) {
				repeat(childCount) {
					(getChildAt(it) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, opis.textSize * .8f)
				}
			}
		}
	}

	override fun onSelected() {
		if (count < 0) return
		// Stays disabled until a dialog's dismissAction re-enables it, so a second tap cannot open
		// another dialog.
		isEnabled = false

		act.showDialog {
			if (block) this@ChoiceItem.showConfirmDialog(nazv)
			else if (count > 0) {
				val items = values.map { getNumberedString(it + 11) }
				if (count > 1) MultiChoiceDialog(it, selected, items, colors, count != 2).apply {
					dismissAction = { setValue(selectedIndex); this@ChoiceItem.isEnabled = true }
				}
				else SingleChoiceDialog(it, selected, items, colors).apply {
					dismissAction = { setValue(selectedIndex); this@ChoiceItem.isEnabled = true }
				}
			} else ChoiceDialog(it).apply {
				customView = RangeBar.create(it, selected, values) { min, max ->
					titleText = "${this@ChoiceItem.resources.getString(getResourceId(nazv, "string"))} ${formatRange(min, max, values)}"
					// Stored as packed span and upper value; updateText reads them back with
					// unpackIndex and getLowBits.
					dismissAction = { setValue(packIndexPair(max, min)); this@ChoiceItem.isEnabled = true }
				}
			}
		}
	}

	fun updateText() {
		val text = znach
		// colors are indexed directly by selected.
		colors?.let { text.setBackgroundColor(it[selected]) }
		val sb = StringBuilder(
			if (count > 0) when {
				// bit i of selected marks values[i] as chosen
				count > 1 -> values
					.filterIndexed { index, _ -> (1 shl index) and selected != 0 }
					.joinToString { getNumberedString(it + 11) }
				else -> getNumberedString(values[selected] + 11)
			}
			else formatRange(unpackIndex(selected), getLowBits(selected), values)
		)
		// Keeps an empty selection from showing as a zero-width value.
		if (sb.isEmpty()) repeat(12) { sb.append(' ') }
		text.setText(sb.toString())
	}

	private fun setValue(new: Int) {
		if (new == selected) return
		// Written before the check; for these keys a blocked change writes the old value back and
		// selected stays unchanged.
		putPref(nazv, new)
		when (nazv) {
			"per", "reg", "vop", "zan" -> if (QuizView.checkAvailable(act)) putPref(nazv, selected) else {
				selected = new
				updateText()
			}
			"tem" -> {
				// Changing "tem" resets quiz state before the new value is shown.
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
