/*
 * Rewinds a started player to its beginning and reports the outcome to Cordova, using the same
 * start check and flag handling as the other player commands.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref

import org.apache.cordova.CallbackContext

import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

suspend fun headSeekPlayer(
    targetController: TargetController,
    callbackContext: CallbackContext,
    apiInfo: Ref.ObjectRef<APIInfo>,
    controller_IsStart: Ref.BooleanRef,
    entryPoint: VideoPlayer_CordovaEntryPoint
) {
    if (!targetController.isPlayerStart(callbackContext, apiInfo.element)) {
        controller_IsStart.element = false
        return
    }
    // Seeks to position 0.0, and the awaited Boolean decides between sendSuccess and sendError.
    val result = targetController.m_videoPlayer.seekPlayer_to_MainThread(0.0, false).await()
    if (result) {
        entryPoint.sendSuccess(apiInfo.element, callbackContext)
    } else {
        entryPoint.sendError(apiInfo.element, callbackContext)
    }
}
