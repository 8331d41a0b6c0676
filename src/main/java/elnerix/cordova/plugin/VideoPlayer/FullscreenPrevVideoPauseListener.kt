package elnerix.cordova.plugin.VideoPlayer

/**
 * Same steps as FullscreenNextFramePauseListener: pause, then enable fade-out on the five stored
 * buttons. The clicked button argument is never read; the stored play/pause button is used.
 */
class FullscreenPrevVideoPauseListener(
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
