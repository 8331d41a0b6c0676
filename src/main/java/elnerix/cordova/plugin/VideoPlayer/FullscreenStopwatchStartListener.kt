/*
 * Handler for the fullscreen stopwatch start button. Selecting it resets the measured time via
 * setFullscreenResetStopWatchTime with the shared play state, the start button and the four time
 * fields. Unselecting it stops the stopwatch on the current play state.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class FullscreenStopwatchStartListener(
    private val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>,
    private val targetController: TargetController,
    private val stopwatchStartButton: CustomImageButton,
    private val stopwatchTextH: TextView,
    private val stopwatchTextM: TextView,
    private val stopwatchTextS: TextView,
    private val stopwatchTextMS: TextView
) : Function1<CustomImageButton, Unit> {
    override fun invoke(button: CustomImageButton) {
        if (button.isSelected) {
            TargetController.setFullscreenResetStopWatchTime(targetController, fullscreenPlayState, stopwatchStartButton, stopwatchTextH, stopwatchTextM, stopwatchTextS, stopwatchTextMS)
        } else {
            // The Ref is read at click time, so this acts on whichever play state the Ref holds
            // now.
            fullscreenPlayState.element.stopwatchStop()
        }
    }
}
