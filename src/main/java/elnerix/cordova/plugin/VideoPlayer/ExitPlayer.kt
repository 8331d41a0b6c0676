/*
 * Closes the target player after canPlayerExit allows it. It then removes that target's controller
 * from the entry point and replies success, and a failed close replies error instead.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

suspend fun exitPlayer(
    targetController: TargetController,
    callbackContext: CallbackContext,
    apiInfo: Ref.ObjectRef<APIInfo>,
    result: Ref.BooleanRef,
    entryPoint: VideoPlayer_CordovaEntryPoint,
    params: Map<String, Any?>,
) {
    val canExit = targetController.canPlayerExit(callbackContext, apiInfo.element)
    if (!canExit) {
        // When exit is refused, this function only clears the result flag and sends no reply
        // itself.
        result.element = false
        return
    }

    val closeResult = targetController.close().await()
    if (closeResult) {
        // The "target" entry must be a String, or the cast throws after the player has already
        // closed.
        val target = params.get("target") as String
        entryPoint.deleteTargetController(target)
        entryPoint.sendSuccess(apiInfo.element, callbackContext)
    } else {
        entryPoint.sendError(apiInfo.element, callbackContext)
    }
}
