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
        0 -> quiz.loadPicture(painting)
        // Reshuffles only when checkAvailable is false; otherwise index 1 does nothing.
        1 -> if (!QuizView.checkAvailable(quiz.activity)) {
            Collections.shuffle(QuizView.usedIndexes)
            quiz.usedIterator = QuizView.usedIndexes.iterator()
            // next() throws if usedIndexes is empty.
            quiz.loadPicture(Painting.all[quiz.usedIterator.next()])
        }
        2 -> quiz.activity.loadAdAndScreen(7)
    } }
}
