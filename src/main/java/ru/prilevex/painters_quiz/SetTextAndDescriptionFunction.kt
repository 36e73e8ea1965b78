/*
 * Stateless function object that sets both the text and the content description of an option
 * button, so accessibility services read the same label.
 */
package ru.prilevex.painters_quiz

import android.view.View

object SetTextAndDescriptionFunction : (View, String) -> Unit {
    private fun setTextAndDescription(view: View, text: String) {
        (view as QuizView.OptionScroll.OptionButton).apply {
            contentDescription = text
            setText(text)
        }
    }

    override operator fun invoke(view: View, text: String) {
        setTextAndDescription(view, text)
    }
}
