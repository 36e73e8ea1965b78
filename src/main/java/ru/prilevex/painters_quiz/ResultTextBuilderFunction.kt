/*
 * Fills the dialog shown after one answer. The message depends on correctness, and the title
 * formats the given name with the quiz's answer name and alphabet.
 */
package ru.prilevex.painters_quiz

import quiz.ui.ChoiceDialog

class ResultTextBuilderFunction(
    private val correct: Boolean,
    private val lives: QuizView.LivesView,
    private val name: String,
    private val quiz: QuizView,
) : ((ChoiceDialog) -> Unit) {
    override fun invoke(dialog: ChoiceDialog) {
        dialog.setMessageRes(if (correct) R.string.verno else R.string.oshibka)
        dialog.titleText = lives.resources.getString(R.string.eto).format(name, quiz.answerName, quiz.alphabet)
        // On dismissal, option 1 opens the article for quiz.wikiItem, and the quiz moves on only
        // in bonus mode.
        dialog.dismissAction = RetryActionFunction(dialog, quiz)
    }
}
