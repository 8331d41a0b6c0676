/*
 * Stops a recording for a Cordova call. Once the player is confirmed started, it awaits the camera
 * player's stop result and reports success, or sends the returned error code back through the
 * callback.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.apache.cordova.CallbackContext

internal suspend fun VideoPlayer_CordovaEntryPoint.entrypointStopRecording(
    callbackContext: CallbackContext,
    targetController: TargetController,
    apiInfo: VideoPlayer_Content.APIInfo
): Boolean {
    // This is false only when the player has not started. A failed stop still returns true,
    // because its error has already gone out through the callback.
    var result: Boolean = true;

    do {
        var isPlayerStart: Boolean = targetController.isPlayerStart(callbackContext, apiInfo);
        if (!isPlayerStart) {
            result = false;
            break;
        }

        var retObject = targetController.m_cameraPlayer.stopRecording().await();

        if(retObject == VideoPlayer_Content.ErrorCode.Success) {
            this@entrypointStopRecording.sendSuccess(apiInfo, callbackContext);
        }else{
            var json = Common_Utils.createCordovaCallbackResponce(retObject, apiInfo, null);
            callbackContext.error(json);
        }

    } while (false);

    return result;
}
