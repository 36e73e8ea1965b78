/*
 * Moves the quiz to a new state when an animation ends: state 2 while the lives view has unfilled
 * result slots, otherwise state 4.
 */
package ru.prilevex.painters_quiz

import android.animation.Animator

class AdvanceStateOnEndListener(
    private val quiz: QuizView,
    private val layout: QuizView.LivesView,
) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        // Example: filled 3 with 5 results gives state 2, and filled 5 with 5 results gives state
        // 4.
        quiz.setState(if (layout.filled < layout.results.size) 2 else 4)
    }

    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
