/*
 * Dismiss action for the result dialog. Option 0 swaps the main view to a panel built lazily from
 * the pairs, and any other choice calls maybeAskReview.
 */
package ru.prilevex.painters_quiz

import quiz.ui.ChoiceDialog

class RetryOrFinishAction(
    private val quiz: QuizView,
    private val dialog: ChoiceDialog,
    private val pairs: Array<Pair<Boolean, String?>>,
) : (() -> Unit) {
    override fun invoke() {
        val main = quiz.activity
        if (dialog.selectedIndex == 0) main.mainView.animateSwap(CreateResultViewFunction(main, pairs))
        else main.maybeAskReview()
    }
}
