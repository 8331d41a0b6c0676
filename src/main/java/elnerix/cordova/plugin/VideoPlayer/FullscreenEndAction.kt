/*
 * Adapts ending fullscreen to a callback that takes one Boolean. Invoking it passes all fifteen
 * stored constructor values to TargetController.setFullscreenFullscreenEnd. The three Ref holders
 * are passed as the holder objects themselves, so any change made through them is seen by every
 * other holder of the same Ref objects.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Ends fullscreen through TargetController.setFullscreenFullscreenEnd. The Ref fields are shared
 * holders, so setFullscreenFullscreenEnd receives their values at call time, not at construction.
 */
class FullscreenEndAction(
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
) : Function1<Boolean, Unit> {
    /**
     * The Boolean value is never read, so the call is the same for true and false.
     */
    override fun invoke(value: Boolean) {
        // beforeAspect may be null and is passed on unchanged.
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
