/*
 * Runs a movie change only once the player has started, handing the work to
 * changeMovieInBackground on the main dispatcher. The returned Deferred is not awaited, so this
 * function returns as soon as the change is launched.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import org.apache.cordova.CallbackContext

import elnerix.cordova.plugin.FileService.CloudFrontSigunature

internal suspend fun changeMovieAfterStartCheck(
    targetController: TargetController
    , callbackContext: CallbackContext
    , apiInfo: VideoPlayer_Content.APIInfo
    , noSleepDuringPlay: Boolean?
    , entryPoint: VideoPlayer_CordovaEntryPoint
    , url: String
    , movieState: VideoPlayer.MovieState

    , signature: CloudFrontSigunature?
    , startTime: Double
    , endTime: Double                    
    , defaultVolume: Double?
    , defaultCurrentTime: Double?
    , framerate: Double?
    , timeout: Double?
    , isOldType: Boolean
    , isAutoCheck: Boolean
) {
    // When the player has not started, nothing is launched; unlike the position functions, this
    // one has no result flag to clear.
    if (!targetController.isPlayerStart(callbackContext, apiInfo)) {
        return
    }
    // A new CoroutineScope is built on each call, and async keeps any exception inside the
    // discarded Deferred rather than throwing it here.
    CoroutineScope(Dispatchers.Main).async {
        // Every argument is passed through unchanged.
        changeMovieInBackground(
            noSleepDuringPlay = noSleepDuringPlay
            , targetController = targetController
            , entryPoint = entryPoint
            , apiInfo = apiInfo
            , callbackContext = callbackContext                                
            , url = url
            , movieState = movieState
            , signature = signature
            , startTime = startTime
            , endTime = endTime                    
            , defaultVolume = defaultVolume
            , defaultCurrentTime = defaultCurrentTime
            , framerate = framerate
            , timeout = timeout
            , isOldType = isOldType
            , isAutoCheck = isAutoCheck
        )
    }
}
