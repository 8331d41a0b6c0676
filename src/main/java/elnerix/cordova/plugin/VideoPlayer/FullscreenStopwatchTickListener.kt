/*
 * Tick handler that runs only while the stopwatch start button is selected. It records the given
 * time on the shared play state and redraws the time fields with the time elapsed since the
 * controller's stored start time. Ticks arriving while the button is unselected are ignored.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class FullscreenStopwatchTickListener(
    private val stopwatchStartButton: CustomImageButton,
    private val targetController: TargetController,
    private val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>,
    private val stopwatchTextH: TextView,
    private val stopwatchTextM: TextView,
    private val stopwatchTextS: TextView,
    private val stopwatchTextMS: TextView
) : Function1<Double, Unit> {
    override fun invoke(time: Double) {
        if (stopwatchStartButton.isSelected) {
            // 計測開始からの経過時間
            val timeMS: Double = (time - targetController.m_fullscreenStopWatchStartTime)
            fullscreenPlayState.element.stopwatchUpdateLastTime(time)
            TargetController.setFullscreenUpdateViewStopWatchTime(stopwatchTextH, stopwatchTextM, stopwatchTextS, stopwatchTextMS, timeMS)
        }
    }
}
