/*
 * Handles a request to resize the native player. It first checks that the player has started, then
 * awaits the controller's resize result. On success it answers with a response that echoes the
 * "target" parameter; on failure it hands reporting to the owner's error sender. The result flag
 * is cleared only when the start check fails.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

class EntrypointChangeNativePlayerSize (
    private val targetController: TargetController,
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<APIInfo>,
    private val result: Ref.BooleanRef,
    private val params: Map<String, Any?>,
    private val owner: VideoPlayer_CordovaEntryPoint
) {
    suspend operator fun invoke() {
        // If the start check fails, result is set to false so the caller knows the request was not
        // carried out, and this method sends nothing further.
        if (!targetController.isPlayerStart(callbackContext, apiInfo.element)) {
            result.element = false
            return
        }
        // params must hold a map under "size". A missing or non-map value makes the cast throw
        // before any callback is sent, and "target" below must likewise be a String.
        var isok = targetController.changeSize(params["size"] as Map<String, Any>).await()
        if (isok) {
            callbackContext.success(
                Common_Utils.createCordovaCallbackResponce(
                    ErrorCode.Success, apiInfo.element,
                    null, Common_Utils.AddtionalCallback_String("target", params["target"] as String)
                )
            )
        } else {
            owner.sendError(apiInfo.element, callbackContext)
        }
    }
}
