/*
 * Release handler that reapplies the fullscreen play action only while the play/pause button is
 * selected.
 */
package elnerix.cordova.plugin.VideoPlayer

internal class FullscreenPlayPauseReleaseListener(
    private val playPauseButton: CustomImageButton,
    private val slowButton: CustomImageButton,
    private val targetController: TargetController
) : Function1<CustomImageButton, Unit> {
    override fun invoke(button: CustomImageButton) {
        // This checks playPauseButton, not the released button, so an unselected play/pause button
        // leaves everything unchanged.
        if (playPauseButton.isSelected) {
            TargetController.setFullscreenPlayAction(playPauseButton, slowButton, targetController)
        }
    }
}
