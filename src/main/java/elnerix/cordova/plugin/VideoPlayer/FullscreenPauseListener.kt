/*
 * Click handler for a fullscreen button that ignores which button was clicked. It puts the
 * play/pause button into its pause action, then calls setFullscreenFadeoutOn for the stopwatch,
 * frame-step and video-skip buttons.
 */
package elnerix.cordova.plugin.VideoPlayer

internal class FullscreenPauseListener(
    private val playPauseButton: CustomImageButton,
    private val targetController: TargetController,
    private val stopwatchButton: CustomImageButton,
    private val prevFrameButton: CustomImageButton,
    private val nextFrameButton: CustomImageButton,
    private val nextVideoButton: CustomImageButton,
    private val prevVideoButton: CustomImageButton
) : Function1<CustomImageButton, Unit> {
    /**
     * Pausing runs before fade-out is switched back on, and nothing here reads the clicked
     * button's state.
     */
    override fun invoke(button: CustomImageButton) {
        TargetController.setFullscreenPauseAction(playPauseButton, targetController)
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
