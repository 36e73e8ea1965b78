/*
 * Calls finishChoice on the quiz's choice scroll when the watched ValueAnimator ends, but only if
 * that animator's own fraction shows it reached its end.
 */
package ru.prilevex.painters_quiz

import android.animation.Animator
import android.animation.ValueAnimator

class CompletionCheckListener(
    private val animator: ValueAnimator,
    private val quiz: QuizView,
) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        // Only act when the animation actually ran to its end
        if (animator.animatedFraction > 0.999f) quiz.choiceScroll.finishChoice()
    }

    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
