package ru.prilevex.painters_quiz

import android.content.Context
import androidx.appcompat.widget.SwitchCompat
import quiz.ui.ThemeUtils
import quiz.ui.getBoolPref
import quiz.ui.putPref

@Suppress("ViewConstructor")
internal class ToggleItem(nazv: String, context: Context) : SelectableRow(nazv, context) {
	override val znach: SwitchCompat

	/**
	 * Seeded from the stored pref, so setValue skips writes when the state has not changed.
	 */
	private var checked = getBoolPref(nazv)

	init {
		znach = SwitchCompat(context).apply {
			thumbTintList = ThemeUtils.createCheckedColorList(context)
			isChecked = checked
			setOnCheckedChangeListener { _, isChecked ->
				setValue(isChecked)
			}
		}
	}

	private fun setValue(new: Boolean) {
		if (new == checked) return
		putPref(nazv, new)
		when (nazv) {
			"gr" -> {
				// "gr" disables this row after any change; only switching it on calls startSignIn.
				isEnabled = false
				if (new) act.startSignIn()
			}
			"pv" -> act.orientationLocked = new
		}
		checked = new
	}
}
