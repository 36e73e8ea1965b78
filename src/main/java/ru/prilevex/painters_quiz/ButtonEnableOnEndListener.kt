/*
 * Sets the given TextView enabled when the animation ends; the start, repeat and cancel callbacks
 * do nothing.
 */
package ru.prilevex.painters_quiz

import android.animation.Animator
import android.widget.TextView

class ButtonEnableOnEndListener(private val view: TextView) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        view.isEnabled = true
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
}
