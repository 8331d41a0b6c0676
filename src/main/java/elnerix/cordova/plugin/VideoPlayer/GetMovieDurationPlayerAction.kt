/*
 * Asks the running video player for the current movie's duration and reports it to the Cordova
 * caller. The start check gates the call; in the awaited pair, the first element is the success
 * flag and the second is the duration, which is sent as a string.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

suspend fun getMovieDurationPlayerAction(
    controller: TargetController,
    context: CallbackContext,
    apiInfo: Ref.ObjectRef<APIInfo>,
    result: Ref.BooleanRef,
    entryPoint: VideoPlayer_CordovaEntryPoint
) {
    if (controller.isPlayerStart(
            context,
            apiInfo.element
        ) == false) {
        // A stopped player clears the caller's result flag and returns without querying the video
        // player.
        result.element = false
        return
    }

    val getMovieDuration = controller.m_videoPlayer.getMovieDuration()
    val duration = getMovieDuration.await()
    if (duration.first) {
        context.success(
            Common_Utils.createCordovaCallbackResponce(
                ErrorCode.Success,
                apiInfo.element,
                null,
                Common_Utils.AddtionalCallback_String("duration", duration.second.toString())
            )
        )
    } else {
        entryPoint.sendError(apiInfo.element, context)
    }
}
