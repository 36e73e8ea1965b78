/*
 * When the animation ends, returns the quiz to state 0 and restarts the optional timer with a
 * maximum tied to count.
 */
package ru.prilevex.painters_quiz

import android.animation.Animator

class ProgressMaxOnEndListener(private val quiz: QuizView, private val count: Int) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        quiz.setState(0)
        quiz.timerView?.apply {
            // Two units per count: a count of 7 gives a maximum of 14.
            max = count * 2
            startTimer()
        }
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
}
