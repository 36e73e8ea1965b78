package ru.prilevex.painters_quiz

import quiz.ui.ChoiceDialog
import ui.errorStringIds

class MessageDialogBuilder(
    private val quiz: QuizView,
    private val painting: Painting,
) : ((ChoiceDialog) -> Unit) {
    override fun invoke(dialog: ChoiceDialog) {
        dialog.setMessageRes(R.string.soob)
        // difficulty() indexes errorStringIds directly; an out-of-range value throws.
        dialog.title = quiz.resources.getString(errorStringIds[quiz.activity.settings.difficulty()])
        dialog.setDismissAction(NextQuestionAction(dialog, quiz, painting))
    }
}
