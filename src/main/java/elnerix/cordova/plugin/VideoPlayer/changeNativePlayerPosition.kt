/*
 * Moves the native player to params["to"]. It then reports success, echoing params["target"], or
 * sends an error through the entry point; result is set to false only when the player has not
 * started.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref

import org.apache.cordova.CallbackContext

internal suspend fun changeNativePlayerPosition(
    targetController: TargetController
    , callbackContext: CallbackContext
    , apiInfo: VideoPlayer_Content.APIInfo
    , result: Ref.BooleanRef
    , params: Map<String,Any?>
    , entryPoint: VideoPlayer_CordovaEntryPoint
) {
    if (!targetController.isPlayerStart(callbackContext, apiInfo)) {
        result.element = false
        return
    }
    // Both params entries are cast unchecked, so a missing or mistyped value throws before either
    // callback runs.
    if (targetController.changePosition(params["to"] as Map<String, Any>).await()) {
        callbackContext.success(Common_Utils.createCordovaCallbackResponce(
            VideoPlayer_Content.ErrorCode.Success
            , apiInfo
            , null
            , Common_Utils.AddtionalCallback_String("target", params["target"] as String)
        ))
    } else {
        entryPoint.sendError(apiInfo, callbackContext)
    }   
}
