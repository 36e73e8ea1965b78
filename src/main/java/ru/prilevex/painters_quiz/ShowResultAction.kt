package ru.prilevex.painters_quiz

class ShowResultAction(private val quiz: QuizView) : (() -> Unit) {
    override fun invoke() {
        // Throws if currentPair is null; the pair is read as name and link.
        val (name, link) = quiz.currentPair!!
        quiz.activity.openWikipedia(name, link)
    }
}
