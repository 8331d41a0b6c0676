/*
 * Hides the canvas layer through toHidden once its fade-out animation ends, after the base
 * listener's handling.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class FadeoutAnimatorListener(private val layer: CanvasController.CanvasLayer) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        layer.toHidden()
    }
}
