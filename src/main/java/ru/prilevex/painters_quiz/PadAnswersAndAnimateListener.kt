package ru.prilevex.painters_quiz

import android.animation.Animator
import kotlin.math.ceil

class PadAnswersAndAnimateListener(private val letterScroll: QuizView.LetterScroll, private val quiz: QuizView) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        val len = letterScroll.letters.size

        // Long answers get separator slots inserted in the middle
        if (len > 8) {
            // Half the free slots, rounded up, e.g. 14 children and 9 letters give ceil(5/2f) = 3.
            val spaces = ceil((letterScroll.answerRow.childCount - len) / 2f).toInt()
            for (i in 0..<spaces) {
                // Inserting at the same index keeps the separators together in the middle.
                letterScroll.letters.add(len / 2, '\u001f')
            }
        }

        // Animate the letters into place, then hand over to the next game state
        letterScroll.answerRow.textAnim(len > 8, letterScroll.letters).apply {
            // Gets len from before padding, so separators don't count toward the timer.
            addListener(ProgressMaxOnEndListener(quiz, len))
        }.start()
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
}
