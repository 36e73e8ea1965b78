/*
 * Shows one boolean setting as a row with a switch bound to its stored preference. The switch's
 * change listener calls setValue, which stores the preference, runs a key-specific action and then
 * updates the cached state.
 */
package ru.prilevex.painters_quiz

import android.content.Context
import androidx.appcompat.widget.SwitchCompat
import quiz.ui.ThemeUtils
import quiz.ui.getBoolPref
import quiz.ui.putPref

@Suppress("ViewConstructor")
internal class ToggleItem(key: String, context: Context) : SelectableRow(key, context) {
	override val valueView: SwitchCompat

	/**
	 * This mirrors the stored value, so setValue can ignore a change that repeats the current
	 * state.
	 */
	private var checked = getBoolPref(key)

	init {
		valueView = SwitchCompat(context).apply {
			thumbTintList = ThemeUtils.createCheckedColorList(context)
			isChecked = checked
			setOnCheckedChangeListener { _, isChecked ->
				setValue(isChecked)
			}
		}
	}

	private fun setValue(new: Boolean) {
		if (new == checked) return
		putPref(key, new)
		when (key) {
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
