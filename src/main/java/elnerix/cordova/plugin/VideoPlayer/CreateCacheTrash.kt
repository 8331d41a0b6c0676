/*
 * Asks the file service to create a cache trash area of the requested size and reports the outcome
 * through the entry point's reply helpers.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

fun createCacheTrash(
    service: FileService,
    areaSize: Double,
    entryPoint: VideoPlayer_CordovaEntryPoint,
    apiInfo: Ref.ObjectRef<APIInfo>,
    callbackContext: CallbackContext,
) {
    // areaSize is passed through unchanged as the size argument, and a false return is the only
    // path to sendError.
    val result = service.createCacheTrash(size = areaSize)
    if (result) {
        entryPoint.sendSuccess(apiInfo.element, callbackContext)
    } else {
        entryPoint.sendError(apiInfo.element, callbackContext)
    }
}
