/*
 * Handler that shows or hides the fullscreen stopwatch board from the clicked button's selected
 * state. Showing makes the board visible and turns fade-out off. Hiding makes it invisible, turns
 * fade-out back on for the stopwatch, frame-step and video-skip buttons, and resets the stopwatch
 * through setFullscreenStopwatchOff. That reset receives the start button, the shared play state
 * and the hour, minute, second and millisecond fields.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class FullscreenStopwatchBoardListener(
    private val stopwatchBoardLayout: RelativeLayout,
    private val targetController: TargetController,
    private val stopwatchButton: CustomImageButton,
    private val prevFrameButton: CustomImageButton,
    private val nextFrameButton: CustomImageButton,
    private val nextVideoButton: CustomImageButton,
    private val prevVideoButton: CustomImageButton,
    private val stopwatchStartButton: CustomImageButton,
    private val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>,
    private val stopwatchTextH: TextView,
    private val stopwatchTextM: TextView,
    private val stopwatchTextS: TextView,
    private val stopwatchTextMS: TextView
) : Function1<CustomImageButton, Unit> {
    override fun invoke(button: CustomImageButton) {
        // INVISIBLE, unlike GONE, keeps the board's layout space while it is hidden.
        if (button.isSelected) {
            //表示ON
            stopwatchBoardLayout.visibility = View.VISIBLE
            TargetController.setFullscreenFadeoutOff(targetController)
        } else {
            // 表示OFF
            stopwatchBoardLayout.visibility = View.INVISIBLE
            // Fade-out is switched back on before the stopwatch reset, so hiding the board always
            // also clears the timer state.
            TargetController.setFullscreenFadeoutOn(stopwatchButton, prevFrameButton, nextFrameButton, nextVideoButton, prevVideoButton, targetController)
            // ストップウォッチ系の初期化
            TargetController.setFullscreenStopwatchOff(stopwatchStartButton, fullscreenPlayState, stopwatchTextH, stopwatchTextM, stopwatchTextS, stopwatchTextMS)
        }
    }
}
