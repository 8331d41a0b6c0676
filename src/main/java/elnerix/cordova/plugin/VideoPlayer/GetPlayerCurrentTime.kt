/*
 * Answers a Cordova request for a started player's current playback time. After the isPlayerStart
 * check, it awaits getCurrentTime and turns the result pair into either a success response or an
 * error. controller_IsStart is a shared Ref from the caller and is written only on the not-started
 * path.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref

import org.apache.cordova.CallbackContext

import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

suspend fun getPlayerCurrentTime(
    targetController: TargetController,
    callbackContext: CallbackContext,
    apiInfo: Ref.ObjectRef<APIInfo>,
    controller_IsStart: Ref.BooleanRef,
    entryPoint: VideoPlayer_CordovaEntryPoint
) {
    // When the player is not started, the shared flag is cleared and this function sends no
    // response of its own.
    if (!targetController.isPlayerStart(callbackContext, apiInfo.element)) {
        controller_IsStart.element = false
        return
    }
    val ret = targetController.m_videoPlayer.getCurrentTime().await()
    val result = ret.first
    val resultTime = ret.second
    // first is the success flag and second the time; the time is sent as its string form under
    // currentTime, with play_list_id fixed at 0.
    if (result) {
        callbackContext.success(
            Common_Utils.createCordovaCallbackResponce(
                ErrorCode.Success,
                apiInfo.element,
                null,
                Common_Utils.AddtionalCallback_String("currentTime", resultTime.toString()),
                Common_Utils.AddtionalCallback_String("play_list_id", "0")
            )
        )
    } else {
        entryPoint.sendError(apiInfo.element, callbackContext)
    }
}
