/*
 * Hides the player's view and reports success or error to Cordova, based on the Boolean that hide
 * yields.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref

import org.apache.cordova.CallbackContext

import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

suspend fun hidePlayer(
    targetController: TargetController,
    entryPoint: VideoPlayer_CordovaEntryPoint,
    apiInfo: Ref.ObjectRef<APIInfo>,
    callbackContext: CallbackContext
) {
    // Unlike the playback commands, this makes no player-start check, and initViewStartWait runs
    // before the hide is awaited.
    targetController.initViewStartWait()
    val result = targetController.m_viewController.hide().await()
    if (result) {
        entryPoint.sendSuccess(apiInfo.element, callbackContext)
    } else {
        entryPoint.sendError(apiInfo.element, callbackContext)
    }
}
