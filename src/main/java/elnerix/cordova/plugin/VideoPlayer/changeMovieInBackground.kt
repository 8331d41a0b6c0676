/*
 * Runs one movie change at a time. It first marks every change still in progress as cancelled,
 * then registers its own cancel flag in the shared list in Common_Utils. After applying the
 * optional no-sleep setting, it awaits changeMovie with that flag and then unregisters it, so a
 * newer call can stop an older one.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.apache.cordova.CallbackContext

import elnerix.cordova.plugin.FileService.CloudFrontSigunature

internal suspend fun changeMovieInBackground(
    noSleepDuringPlay: Boolean?
    , targetController: TargetController
    , entryPoint: VideoPlayer_CordovaEntryPoint
    , apiInfo: VideoPlayer_Content.APIInfo
    , callbackContext: CallbackContext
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
    //処理中のメソッドは全てキャンセル
    Common_Utils.getChangeMovieCancelFlags().forEach { it.isCancel = true }
    // This flag goes to changeMovie, so a later call can set isCancel on it.
    var changeMovieCancelFlag = ChangeMovieCancelFlag()
    Common_Utils.addChangeMovieCancelFlags(changeMovieCancelFlag)

    // Null leaves the current no-sleep setting unchanged.
    noSleepDuringPlay?.let { targetController.m_videoPlayer.setNoSleepDuringPlay(it) }

    // The outcome reaches JavaScript through the entry point's callback wrapper; nothing is
    // returned from here.
    targetController.m_videoPlayer.changeMovie(
        callbackInterface = entryPoint.CordovaEntrypointApiCallback(apiInfo, callbackContext)
        , url = url
        , movieState = movieState
        , signature = signature
        , starttime = startTime
        , endtime = endTime
        , defaultVolume = defaultVolume
        , defaultCurrentTime = defaultCurrentTime
        , framerate = framerate
        , timeout = timeout
        , cancelFlag = changeMovieCancelFlag
        , isOldType = isOldType
        , isAutoCheck = isAutoCheck

    ).await()

    // Removed once changeMovie completes, so the list keeps only changes still running.
    Common_Utils.removeChangeMovieCancelFlags(changeMovieCancelFlag)
}
