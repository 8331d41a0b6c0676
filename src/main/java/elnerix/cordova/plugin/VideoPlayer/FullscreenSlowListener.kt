/*
 * Handler for the fullscreen slow button. It pauses through the play/pause button, asks the video
 * player for a negative rate derived from the shared frame rate, and turns fade-out off.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref

internal class FullscreenSlowListener(
    private val paramVideoFrameRate: Ref.DoubleRef,
    private val targetController: TargetController,
    private val playPauseButton: CustomImageButton
) : Function1<CustomImageButton, Unit> {
    override fun invoke(button: CustomImageButton) {
        TargetController.setFullscreenPauseAction(playPauseButton, targetController)
        // At 25 fps, 1000/25 = 40 and 40/100 = 0.4, so changeRatePlayer gets -0.4.
        val slowValue: Double = (1000.0 / paramVideoFrameRate.element) / 100.0
        targetController.m_videoPlayer.changeRatePlayer(-slowValue, false, true)
        TargetController.setFullscreenFadeoutOff(targetController)
    }
}
