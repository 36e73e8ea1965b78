/*
 * Puts every given view back at zero horizontal translation when the animation ends; an empty
 * array does nothing.
 */
package ru.prilevex.painters_quiz

import android.animation.Animator
import android.view.View

class ResetTranslationOnEndListener(private val views: Array<View>) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        for (view in views) {
            view.translationX = 0f
        }
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
}
