/*
 * Pauses a list of players by id in parallel and sends one combined Cordova reply after every
 * pause attempt has finished. Each target goes through pausePlayerDeferredFunction, which yields
 * false on any failure.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import org.apache.cordova.CallbackContext

import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

suspend fun pausePlayer(
    targetList: List<String>,
    entryPoint: VideoPlayer_CordovaEntryPoint,
    apiInfo: Ref.ObjectRef<APIInfo>,
    callbackContext: CallbackContext
) {
    // Pause every target concurrently and report failure if any of them failed
    targetList.map { target ->
        CoroutineScope(Dispatchers.Default).async { pausePlayerDeferredFunction(entryPoint, target, apiInfo, callbackContext) }
    }.awaitAll().let {
        // An empty targetList gives an empty result list, which contains no false and so reports
        // success.
        if (it.contains(false)) {
            entryPoint.sendError(apiInfo.element, callbackContext)
        } else {
            entryPoint.sendSuccess(apiInfo.element, callbackContext)
        }
    }
}
