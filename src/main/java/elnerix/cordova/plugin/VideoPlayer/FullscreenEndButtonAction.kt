/*
 * Makes the same fullscreen-end call as FullscreenEndAction, but as a handler that takes a
 * CustomImageButton, so it can be attached where a button callback is expected. Invoking it passes
 * all fifteen stored values to TargetController.setFullscreenFullscreenEnd. The Ref holders go in
 * as objects, so that call sees their contents at invocation time.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.widget.TextView
import kotlin.jvm.internal.Ref

class FullscreenEndButtonAction(
    private val isFinish: Ref.BooleanRef,
    private val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>,
    private val targetController: TargetController,
    private val headerString: String,
    private val callbackInterface: ApiCallbackInterface,
    private val beforeAspect: Int?,
    private val playPauseButton: CustomImageButton,
    private val slowButton: CustomImageButton,
    private val nowPlaylistID: Ref.ObjectRef<String>,
    private val stopwatchStartButton: CustomImageButton,
    private val stopwatchTextH: TextView,
    private val stopwatchTextM: TextView,
    private val stopwatchTextS: TextView,
    private val stopwatchTextMS: TextView,
    private val isSendPlayState: Boolean
) : Function1<CustomImageButton, Unit> {
    /**
     * The clicked button is never read; the callee gets playPauseButton and the other stored
     * buttons instead.
     */
    override fun invoke(button: CustomImageButton) {
        TargetController.setFullscreenFullscreenEnd(
            isFinish,
            fullscreenPlayState,
            targetController,
            headerString,
            callbackInterface,
            beforeAspect,
            playPauseButton,
            slowButton,
            nowPlaylistID,
            stopwatchStartButton,
            stopwatchTextH,
            stopwatchTextM,
            stopwatchTextS,
            stopwatchTextMS,
            isSendPlayState
        )
    }
}
