/*
 * Finishes a height animation of a CollapsibleFrame toward a stored target height. At the end it
 * hides the first child when the target is zero, or switches the frame back to wrap-content when
 * the target is above the top padding.
 */
package ru.prilevex.painters_quiz

import android.animation.Animator
import android.view.View
import android.view.ViewGroup

class CollapseOnEndListener(
    private val height: Int,
    private val frame: QuizView.CollapsibleFrame,
) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        // Hide content once collapsed to zero; wrap content once expanded past the padding
        if (height == 0) frame.getChildAt(0)?.visibility = View.GONE
        // A target from 1 up to paddingTop changes neither the child's visibility nor the fixed
        // height.
        if (height > frame.paddingTop) frame.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
