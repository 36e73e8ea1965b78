/*
 * Fills a ChoiceDialog with the error message and title, and makes dismissing it call RetryAction,
 * which asks the quiz for the next question.
 */
package ru.prilevex.painters_quiz

import quiz.ui.ChoiceDialog

class ErrorDialogBuilder(private val quiz: QuizView) : ((ChoiceDialog) -> Unit) {
    override fun invoke(dialog: ChoiceDialog) {
        dialog.setMessageRes(R.string.oshib)
        dialog.titleText = quiz.resources.getString(R.string.mem)
        dialog.dismissAction = RetryAction(quiz)
    }
}
