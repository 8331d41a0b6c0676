/*
 * Seeks the target's video player from its current position once isPlayerStart returns true, then
 * replies success or error based on the seek's awaited result.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

suspend fun forwardPlayer(
    targetController: TargetController,
    callbackContext: CallbackContext,
    apiInfo: Ref.ObjectRef<APIInfo>,
    result: Ref.BooleanRef,
    entryPoint: VideoPlayer_CordovaEntryPoint,
) {
    val canPlay = targetController.isPlayerStart(callbackContext, apiInfo.element)
    if (!canPlay) {
        // Only this refusal path writes result, and the seek path leaves it untouched.
        result.element = false
        return
    }

    // isBack = false selects the forward seek direction.
    val r_result = targetController.m_videoPlayer.currentSeekPlayer(isBack = false)
        .await()
    if (r_result) {
        entryPoint.sendSuccess(apiInfo.element, callbackContext)
    } else {
        entryPoint.sendError(apiInfo.element, callbackContext)
    }
}
