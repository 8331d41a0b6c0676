/*
 * Changes the video player's playback rate once the player has started. It awaits the player's
 * boolean result and answers through the owner's plain success or error senders.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

class EntrypointChangeRatePlayer (
    private val targetController: TargetController,
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<APIInfo>,
    private val result: Ref.BooleanRef,
    private val params: Map<String, Any?>,
    private val owner: VideoPlayer_CordovaEntryPoint
) {
    suspend operator fun invoke() {
        // A failed start check sets result to false and skips the rate change.
        if (!targetController.isPlayerStart(callbackContext, apiInfo.element)) {
            result.element = false
            return
        }
        // The flags false and true are fixed on every call. "rate" must be a Double, so an
        // integer-typed value such as 1 fails the cast.
        if (targetController.m_videoPlayer.changeRatePlayer(
                params["rate"] as Double,
                false,
                true
            ).await()
        ) {
            owner.sendSuccess(apiInfo.element, callbackContext)
        } else {
            owner.sendError(apiInfo.element, callbackContext)
        }
    }
}
