/*
 * Forwards a camera-device option change to the camera player after two gates: the player must
 * have started, and the owner must accept registering the callback. Failing either gate sets
 * result to false. No success or error is sent here; the response is left to the callback object
 * handed to the camera player.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

class EntrypointChangeOptionCameraDevice (
    private val targetController: TargetController,
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<APIInfo>,
    private val result: Ref.BooleanRef,
    private val owner: VideoPlayer_CordovaEntryPoint,
    private val params: Map<String, Any>
) {
    suspend operator fun invoke() {
        if (!targetController.isPlayerStart(callbackContext, apiInfo.element)) {
            result.element = false
            return
        }
        // The key joins controller id and action, for example id 3 and action "x" give "3_x", so
        // duplicate checking is scoped to one controller and one action.
        if (!owner.addCallback(apiInfo.element, callbackContext, VideoPlayer_CordovaEntryPoint.DuplicateBlockType.Block, "${targetController.m_id}_${apiInfo.element.action}")) {
            result.element = false
            return
        }

        // params must hold an "options" map. Awaiting keeps this coroutine suspended until the
        // camera player's deferred completes.
        targetController.m_cameraPlayer.changeOptionCameraDevice(
            owner.CordovaEntrypointApiCallback(apiInfo.element, callbackContext),
            params["options"] as Map<String, Any>
        ).await()

    }
}
