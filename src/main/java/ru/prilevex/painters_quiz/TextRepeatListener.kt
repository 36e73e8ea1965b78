/*
 * Runs a stored action with a fixed view and text each time the animation repeats, so the change
 * happens at a repeat boundary.
 */
package ru.prilevex.painters_quiz

import android.animation.Animator
import android.view.View

class TextRepeatListener(
    private val action: (View, String) -> Unit,
    private val view: View,
    private val text: String,
) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animator: Animator) {
        // An animation with no repeats never calls the action.
        action(view, text)
    }

    override fun onAnimationStart(animator: Animator) {}
    override fun onAnimationEnd(animator: Animator) {}
    override fun onAnimationCancel(animator: Animator) {}
}
