/*
 * Pauses a single target and returns whether that succeeded, so that pausePlayer can gather one
 * Boolean per target.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref

import org.apache.cordova.CallbackContext

import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

suspend fun pausePlayerDeferredFunction(
    entryPoint: VideoPlayer_CordovaEntryPoint,
    target: String,
    apiInfo: Ref.ObjectRef<APIInfo>,
    callbackContext: CallbackContext
): Boolean {
    // A null controller from the lookup returns false. Unlike the single-player commands, a
    // not-started player here touches no controller_IsStart flag.
    val targetController =
        entryPoint.errorCheck_GetTargetController(target, apiInfo.element, callbackContext)
            ?: return false
    if (!targetController.isPlayerStart(callbackContext, apiInfo.element)) {
        return false
    }
    return targetController.m_videoPlayer.pausePlayer().await()
}
