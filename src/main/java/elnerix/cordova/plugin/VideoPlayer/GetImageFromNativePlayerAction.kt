/*
 * Takes a still image from the running player view and returns it to the Cordova caller. The start
 * check runs first, and then the success flag from the view controller's getImage decides between
 * a reply carrying the image fields and the entry point's error reply.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

suspend fun getImageFromNativePlayerAction(controller : TargetController, context : CallbackContext, apiInfo : Ref.ObjectRef<APIInfo>, result : Ref.BooleanRef, params: Map<String, Any?>, entryPoint : VideoPlayer_CordovaEntryPoint) {
    // When the player is not started, only the caller's result flag is cleared, and this function
    // sends nothing further.
    if (controller.isPlayerStart(context, apiInfo.element) == false) {
        result.element = false
        return
    }

    val (success, resultImage) = controller.m_viewController.getImage(params.get("options") as Map<String, Any>?, controller.getPlayerView())
    if (success) {
        // Each image value is sent as a string under the key exactly as written here.
        context.success(Common_Utils.createCordovaCallbackResponce(ErrorCode.Success, apiInfo.element, null,
            Common_Utils.AddtionalCallback_String("imageWidht", resultImage.imageWidth.toString()),
            Common_Utils.AddtionalCallback_String("imageHeight", resultImage.imageHeight.toString()),
            Common_Utils.AddtionalCallback_String("screenScale", resultImage.screenScale.toString()),
            Common_Utils.AddtionalCallback_String("imageData", resultImage.imageData)))
    } else {
        entryPoint.sendError(apiInfo.element, context)
    }
}
