/*
 * Empties the file service's cache and answers the Cordova callback with a success response that
 * carries no data.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

fun clearCache(
    service: FileService,
    callbackContext: CallbackContext,
    apiInfo: Ref.ObjectRef<APIInfo>,
) {
    // There is no failure branch here, so the success reply is sent after cacheClear returns,
    // unless it throws.
    service.cacheClear()
    callbackContext.success(
        Common_Utils.createCordovaCallbackResponce(
            ErrorCode.Success,
            apiInfo.element,
            null
        )
    )
}
