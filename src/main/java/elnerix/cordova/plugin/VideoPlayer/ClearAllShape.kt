/*
 * Clears all shapes from the target's canvas and reports the outcome to the Cordova caller through
 * the given callback context. The call suspends until the canvas controller's result is awaited.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

suspend fun clearAllShape(
    targetController: TargetController,
    callbackContext: CallbackContext,
    apiInfo: Ref.ObjectRef<APIInfo>,
    entryPoint: VideoPlayer_CordovaEntryPoint,
) {
    targetController.viewStartWait()
    val result = targetController.m_canvasController.clearAllShape().await()
    // A false result goes to the entry point's error reply instead of a success response with no
    // data payload.
    if (result) {
        callbackContext.success(
            Common_Utils.createCordovaCallbackResponce(
                ErrorCode.Success,
                apiInfo.element,
                null
            )
        )
    } else {
        entryPoint.sendError(apiInfo.element, callbackContext)
    }
}
