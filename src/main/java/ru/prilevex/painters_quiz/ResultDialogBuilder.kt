/*
 * Builds the end-of-round dialog. Its title joins a score line, a timer line shown only when a
 * timer view exists, and a verdict picked by percentage band. Dismissing it goes to
 * RetryOrFinishAction.
 */
package ru.prilevex.painters_quiz

import kotlin.math.roundToInt
import quiz.ui.ChoiceDialog

class ResultDialogBuilder(
    private val correctCount: Int,
    private val pairs: Array<Pair<Boolean, String?>>,
    private val quiz: QuizView,
) : ((ChoiceDialog) -> Unit) {
    override fun invoke(dialog: ChoiceDialog) {
        dialog.setMessageRes(R.string.result)
        // Float division keeps fractions: 7 correct of 10 gives 70.0.
        val percent = correctCount * 100f / pairs.size
        dialog.titleText = buildString {
            append(quiz.resources.getString(R.string.iz).format(correctCount, pairs.size, percent))
            if (quiz.timerView != null) {
                append(quiz.resources.getString(R.string.iz2).format(quiz.timeLeft, quiz.bonusCount))
            }
            append('\n')
            // The percentage is rounded to tens, with halves rounding up: 74% gives 7 and res3,
            // 85% gives 9 and res4, and anything below 25% falls to res1.
            append(quiz.resources.getString(when ((percent / 10).roundToInt()) {
                10 -> R.string.res5
                8, 9 -> R.string.res4
                6, 7 -> R.string.res3
                3, 4, 5 -> R.string.res2
                else -> R.string.res1
            }))
        }
        dialog.dismissAction = RetryOrFinishAction(quiz, dialog, pairs)
    }
}
