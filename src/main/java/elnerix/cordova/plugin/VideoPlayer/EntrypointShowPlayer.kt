/*
 * Shows the player view for a Cordova call and reports the outcome: after initViewStartWait, it
 * awaits the boolean from m_viewController.show() and sends success when it is true, error
 * otherwise.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext

class EntrypointShowPlayer(
    private val targetController: TargetController,
    private val entryPoint: VideoPlayer_CordovaEntryPoint,
    private val apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    private val callbackContext: CallbackContext
) {
    suspend operator fun invoke() {

        targetController.initViewStartWait()

        val showFlg = targetController.m_viewController.show().await()
        if (showFlg) {
            entryPoint.sendSuccess(apiInfo.element, callbackContext)
        } else {
            entryPoint.sendError(apiInfo.element, callbackContext)
        }
    }
}
