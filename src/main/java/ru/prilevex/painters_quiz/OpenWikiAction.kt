/*
 * A click action that opens the stored wiki article; it must run only after loadWikiItem has set
 * wikiItem.
 */
package ru.prilevex.painters_quiz

class OpenWikiAction(private val quiz: QuizView) : (() -> Unit) {
    override fun invoke() {
        // Throws if wikiItem is null; the pair is read as name and language.
        val (name, lang) = quiz.wikiItem!!
        quiz.activity.openWikipedia(name, lang)
    }
}
