/*
 * Zooms the native player display for a Cordova call. Once the player is confirmed started, it
 * reads the scale and display position from params and awaits ZoomDisplay. It then reports success
 * with the request's target echoed back, or sends a generic error.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.apache.cordova.CallbackContext

internal suspend fun VideoPlayer_CordovaEntryPoint.entrypointZoomNativePlayerDisplay(
    params: Map<String, Any?>,
    callbackContext: CallbackContext,
    targetController: TargetController,
    apiInfo: VideoPlayer_Content.APIInfo)
:Boolean{
    // Only a player that has not started makes this false. A rejected zoom still returns true
    // after sendError.
    var result: Boolean = true;

    do {

        var isPlayerStart: Boolean = targetController.isPlayerStart(callbackContext, apiInfo);
        if (!isPlayerStart) {
            result = false;
            break;
        }

        // These unchecked casts throw if "scale" is missing or not a Float, or if
        // "displayPosition" is not a map.
        var scale: Double = (params["scale"] as Float).toDouble();
        var displayPosition = params["displayPosition"] as Map<String, Any>;

        var retObject : Boolean = targetController.ZoomDisplay(scale, displayPosition).await();

        if (retObject) {
            // params["target"] must be a String or this cast throws, but it is read only on the
            // success path.
            callbackContext.success(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Success,
                    apiInfo,
                    null,
                    Common_Utils.AddtionalCallback_String("target", params["target"] as String)
                )
            );
        } else {
            this@entrypointZoomNativePlayerDisplay.sendError(apiInfo, callbackContext);
        }
    }while(false)
    return result;
}
