/*
 * Fills a ChoiceDialog for a failed bitmap load, taking the title from the loader's error code. It
 * attaches NextQuestionAction with the same painting, so the selected option decides what happens
 * next.
 */
package ru.prilevex.painters_quiz

import quiz.ui.ChoiceDialog
import quiz.ui.errorStringIds

class MessageDialogBuilder(
    private val quiz: QuizView,
    private val painting: Painting,
) : ((ChoiceDialog) -> Unit) {
    override fun invoke(dialog: ChoiceDialog) {
        dialog.setMessageRes(R.string.soob)
        // errorCode indexes errorStringIds directly; an out-of-range value throws.
        dialog.titleText = quiz.resources.getString(errorStringIds[quiz.activity.bitmapLoader.errorCode])
        // The dialog itself is passed in so the action can read selectedIndex at dismiss time.
        dialog.dismissAction = NextQuestionAction(dialog, quiz, painting)
    }
}
