/*
 * Sets the given TextView enabled when the animation ends; its body is the same as
 * ButtonEnableOnEndListener.
 */
package ru.prilevex.painters_quiz

import android.animation.Animator
import android.widget.TextView

class ViewEnableOnEndListener(private val view: TextView) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        view.isEnabled = true
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
}
