/*
 * Handles the start of a CollapsibleFrame height animation, the start-time counterpart of
 * CollapseOnEndListener.
 */
package ru.prilevex.painters_quiz

import android.animation.Animator
import android.view.View

class ExpandOnStartListener(
    private val height: Int,
    private val frame: QuizView.CollapsibleFrame,
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        // Showing the child at the start keeps the content visible while the frame grows; a target
        // at or below paddingTop leaves the child's visibility unchanged.
        if (height > frame.paddingTop) frame.getChildAt(0)?.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
