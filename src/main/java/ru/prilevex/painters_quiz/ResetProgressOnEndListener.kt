/*
 * When the animation ends, returns the quiz to state 0 and restarts any timer, keeping its current
 * maximum, unlike ProgressMaxOnEndListener.
 */
package ru.prilevex.painters_quiz

import android.animation.Animator

class ResetProgressOnEndListener(private val quiz: QuizView) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        quiz.setState(0)
        quiz.timerView?.startTimer()
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
}
