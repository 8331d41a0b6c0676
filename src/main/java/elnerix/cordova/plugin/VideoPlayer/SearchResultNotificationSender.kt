/*
 * Calls the file service's cacheReduction synchronously and maps its boolean to sendSuccess or
 * sendError. Unlike the other actions, it does not suspend and does not check the player state.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.FileService.FileService

class SearchResultNotificationSender(
    private val fileService: FileService,
    private val entryPoint: VideoPlayer_CordovaEntryPoint,
    private val apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    private val callbackContext: CallbackContext
) {
    fun execute() {
        if (fileService.cacheReduction()) {
            entryPoint.sendSuccess(apiInfo.element, callbackContext)
        } else {
            entryPoint.sendError(apiInfo.element, callbackContext)
        }
    }
}
