package ru.prilevex.painters_quiz

import java.util.Collections
import quiz.ui.ChoiceDialog

class NextQuestionAction(
    private val dialog: ChoiceDialog,
    private val quiz: QuizView,
    private val painting: Painting,
) : (() -> Unit) {
    override fun invoke() {
        when (dialog.selectedIndex) {
        0 -> quiz.applyPainting(painting)
        // Reshuffles only when canShow is false; otherwise index 1 does nothing.
        1 -> if (!QuizView.canShow(quiz.activity)) {
            Collections.shuffle(QuizView.indes)
            quiz.listIter = QuizView.indes.iterator()
            // next() throws if indes is empty.
            quiz.applyPainting(Painting.allPaintings[quiz.listIter.next()])
        }
        2 -> quiz.activity.showDialog(7)
    } }
}
