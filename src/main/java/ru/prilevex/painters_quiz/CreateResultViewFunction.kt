/*
 * Factory that builds a QuizPanel from the activity and answer pairs only when it is invoked.
 */
package ru.prilevex.painters_quiz

import android.view.View
import quiz.ui.QuizPanel

class CreateResultViewFunction(
    private val main: Main,
    private val pairs: Array<Pair<Boolean, String?>>,
) : (() -> View) {
    override fun invoke() = QuizPanel(4, main, pairs)
}
