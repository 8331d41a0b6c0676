/*
 * Reads a movie's duration from a file through FileService and answers the Cordova call with it as
 * a string, or with the entry point's error when the lookup fails.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

suspend fun getMovieDurationFileAction(fileService: FileService, params: Map<String, Any?>, context : CallbackContext, apiInfo : Ref.ObjectRef<APIInfo>, entryPoint : VideoPlayer_CordovaEntryPoint) {
    // url must be a String because a missing value makes the cast throw; signature may be absent
    // and is then passed on as null.
    val getDuration = fileService.getMovieDuration(params.get("url") as String, params.get("signature") as List<Map<String, Any>>?)
    val (success, duration) = getDuration.await()

    if (success) {
        context.success(Common_Utils.createCordovaCallbackResponce(ErrorCode.Success, apiInfo.element, null,
            Common_Utils.AddtionalCallback_String("duration", duration.toString())))
    } else {
        entryPoint.sendError(apiInfo.element, context)
    }
}
