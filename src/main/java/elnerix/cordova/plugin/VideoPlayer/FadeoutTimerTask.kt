/*
 * When the timer fires, starts on the main thread a fade of the layer's layout to transparent over
 * fadeoutAnimationTime seconds; FadeoutAnimatorListener then hides the layer.
 */
package elnerix.cordova.plugin.VideoPlayer

import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class FadeoutTimerTask(private val layer: CanvasController.CanvasLayer) : TimerTask() {
    override fun run() {
        CoroutineScope(Dispatchers.Main).async {
            layer.layout
                .animate()
                .alpha(0f)
                .setDuration((layer.fadeoutAnimationTime * 1000).toLong())
                .setListener(FadeoutAnimatorListener(layer))
        }
    }

}
