/*
 * A themed AppCompatButton for the dialogs and the quiz. The constructor styles it and sets its
 * label once. setAnimText later swaps the label during a flip, so the change happens while the
 * button is edge-on and cannot be seen.
 */
package ru.prilevex.painters_quiz

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import androidx.appcompat.widget.AppCompatButton
import androidx.core.animation.doOnRepeat
import quiz.ui.ThemeUtils
import quiz.ui.animDuration
import quiz.ui.getResourceId

/**
 * The text button of the dialogs and the quiz. Its label is the string resource named by label;
 * an empty name leaves it without text.
 */
class QuizButton(context: Context, label: String) : AppCompatButton(context) {
	init {
		background = ThemeUtils.createButtonBackground(context, false)
		setTextColor(ThemeUtils.getBaseColor(context))
		isAllCaps = false
		// A letter key is narrower than the style's side padding and minimum width.
		setPadding(0, paddingTop, 0, paddingBottom)
		// Both limits are cleared because a TextView's measured width honours both its own
		// minWidth and View's minimumWidth.
		minWidth = 0
		minimumWidth = 0
		if (label.isNotEmpty()) setText(getResourceId(label, "string"))
	}

	/**
	 * Turns the button edge-on, changes its text at the turn and turns it back.
	 */
	fun setAnimText(resId: Int) {
		// With one value, the animator starts from the current scaleY, so the reverse half returns
		// the button to that scale. Each half lasts animDuration / 2, for example 150 ms of a 300
		// ms duration, and the text changes between the halves.
		ObjectAnimator.ofFloat(this, "scaleY", 0f).apply {
			duration = animDuration / 2
			repeatCount = 1
			repeatMode = ValueAnimator.REVERSE
			doOnRepeat { setText(resId) }
		}.start()
	}
}
