/*
 * Dismiss action that just asks the quiz for its next question.
 */
package ru.prilevex.painters_quiz

class RetryAction(private val quiz: QuizView) : (() -> Unit) {
    override fun invoke() { quiz.nextQuestion() }
}
