/*
 * TimerTask that redraws a canvas layer's image view, calling invalidate on the main looper thread
 * and postInvalidate from any other.
 */
package elnerix.cordova.plugin.VideoPlayer

import java.util.TimerTask

class AnimationTimerTask(private val controller: CanvasController, private val layer: CanvasController.CanvasLayer) :
    TimerTask() {
    override fun run() {
        if (Thread.currentThread() == controller.m_context.mainLooper.thread) {
            layer.imageView.invalidate()

        } else {
            layer.imageView.postInvalidate()
        }
    }

}
