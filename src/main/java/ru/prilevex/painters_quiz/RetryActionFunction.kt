package ru.prilevex.painters_quiz

import quiz.ui.ChoiceDialog

class RetryActionFunction(
    private val dialog: ChoiceDialog,
    private val quiz: QuizView,
) : (() -> Unit) {
    override fun invoke() {
        // Index 1 opens the current pair's article; a null wikiItem throws here.
        if (dialog.selectedIndex == 1) {
            val main = quiz.activity
            val (name, lang) = quiz.wikiItem!!
            main.openWikipedia(name, lang)
        }
        if (quiz.bonusMode) quiz.nextQuestion()
    }
}
