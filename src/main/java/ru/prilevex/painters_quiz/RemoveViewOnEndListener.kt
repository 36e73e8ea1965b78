/*
 * Removes one child view from a HintView once its animation ends, so the view stays on screen for
 * the whole animation.
 */
package ru.prilevex.painters_quiz

import android.animation.Animator
import android.view.View

class RemoveViewOnEndListener(private val hint: QuizView.HintView, private val view: View) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        hint.removeView(view)
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
