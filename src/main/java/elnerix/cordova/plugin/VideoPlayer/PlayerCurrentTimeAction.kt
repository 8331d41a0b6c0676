/*
 * Seeks the player to the "time" param once the player has started, and reports success or error
 * from the awaited seek result. If the player has not started, it only sets the shared result flag
 * to false for the caller.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext

class PlayerCurrentTimeAction(
    private val targetController: TargetController,
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    private val result: Ref.BooleanRef,
    private val params: Map<String, Any?>,
    private val entryPoint: VideoPlayer_CordovaEntryPoint
) {
    suspend fun execute() {
        // Neither sendSuccess nor sendError is called from this action when this check fails.
        if (!targetController.isPlayerStart(callbackContext, apiInfo.element)) {
            result.element = false
        } else if (targetController.m_videoPlayer.seekPlayer_to_MainThread(params["time"] as Double, true).await()) {
            entryPoint.sendSuccess(apiInfo.element, callbackContext)
        } else {
            entryPoint.sendError(apiInfo.element, callbackContext)
        }
    }
}
