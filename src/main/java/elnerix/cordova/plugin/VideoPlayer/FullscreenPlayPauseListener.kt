/*
 * Toggle handler for the fullscreen play/pause button, where the clicked button's selected state
 * chooses the action.
 */
package elnerix.cordova.plugin.VideoPlayer

internal class FullscreenPlayPauseListener(
    private val playPauseButton: CustomImageButton,
    private val slowButton: CustomImageButton,
    private val targetController: TargetController
) : Function1<CustomImageButton, Unit> {
    override fun invoke(button: CustomImageButton) {
        // Selected applies the play action, which also receives the slow button. Unselected
        // applies the pause action.
        if (button.isSelected) {
            TargetController.setFullscreenPlayAction(playPauseButton, slowButton, targetController)
        } else {
            TargetController.setFullscreenPauseAction(playPauseButton, targetController)
        }
    }
}
