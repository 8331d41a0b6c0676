package elnerix.cordova.plugin.VideoPlayer

/**
 * Long-press end handler that pauses playback and then enables fade-out on the stopwatch, frame-step and
 * video-step buttons. The clicked button is ignored; only the stored play/pause button is updated.
 */
class FullscreenNextFramePauseListener(
    private val playPauseButton: CustomImageButton,
    private val targetController: TargetController,
    private val stopwatchButton: CustomImageButton,
    private val prevFrameButton: CustomImageButton,
    private val nextFrameButton: CustomImageButton,
    private val nextVideoButton: CustomImageButton,
    private val prevVideoButton: CustomImageButton
) : Function1<CustomImageButton, Unit> {
    override fun invoke(button: CustomImageButton) {
        // 一時停止処理
        TargetController.setFullscreenPauseAction(playPauseButton, targetController)
        // フェードアウトを有効にする
        TargetController.setFullscreenFadeoutOn(
            stopwatchButton,
            prevFrameButton,
            nextFrameButton,
            nextVideoButton,
            prevVideoButton,
            targetController
        )
    }
}
