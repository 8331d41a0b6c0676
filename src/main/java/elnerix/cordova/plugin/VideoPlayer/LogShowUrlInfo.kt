/*
 * Asks the file service's download worker to write its URL information to the log, then always
 * reports success to Cordova.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref

import org.apache.cordova.CallbackContext

import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

fun logShowUrlInfo(
    fs: FileService,
    entryPoint: VideoPlayer_CordovaEntryPoint,
    apiInfo: Ref.ObjectRef<APIInfo>,
    callbackContext: CallbackContext
) {
    // This is not a suspend function, so the log write finishes on the caller's thread before the
    // reply.
    fs.m_downloadWorker.urlInfoLogWrite()
    entryPoint.sendSuccess(apiInfo.element, callbackContext)
}
