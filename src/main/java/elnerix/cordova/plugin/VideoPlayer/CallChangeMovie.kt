/*
 * Switches the full-screen player to another movie: callChangeMovie checks that the player is
 * started, then runs a CallChangeMovie on the main dispatcher. Each run marks every earlier switch
 * as cancelled, registers its own flag, calls changeMovie and waits for it. Only a run that nobody
 * cancelled hides the video view and clears isChangeMovieRun. The Ref holders are read only when
 * the run starts, so a caller can change them after scheduling.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import kotlin.jvm.internal.Ref

import elnerix.cordova.plugin.FileService.CloudFrontSigunature

/**
 * Holds the Ref cells and reads them in invoke, not here; callers and later runs share the same
 * cells.
 */
internal class CallChangeMovie(val targetController:TargetController,val url: Ref.ObjectRef<String>,
                      val movieState: Ref.ObjectRef<VideoPlayer.MovieState>,val signature: Ref.ObjectRef<CloudFrontSigunature?>,
                      val startTime: Ref.DoubleRef,val endTime: Ref.DoubleRef,val defaultVolume: Ref.ObjectRef<Double?>,
                      val defaultCurrentTime: Ref.ObjectRef<Double?>,val framerate: Ref.ObjectRef<Double?>,val isOldType: Ref.BooleanRef,val isChangeMovieRun: Ref.BooleanRef,
                      val headerString:String?) {

    /**
     *  動画切り替え処理
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // 動画差し替えのリクエストキャンセル
        for (changeMovieCancelFlag in Common_Utils.getChangeMovieCancelFlags()) {
            // Every switch still waiting then finds its flag set when it resumes, so only the
            // newest switch cleans up.
            changeMovieCancelFlag.isCancel = true
        }
        // The flag is registered before changeMovie starts, so a newer call can cancel this one
        // while it waits.
        val changeMovieCancelFlag = ChangeMovieCancelFlag()
        Common_Utils.addChangeMovieCancelFlags(changeMovieCancelFlag)
        // Errors reach CordovaEntrypointApiCallback, which shows a retry popup.
        val deferred = targetController.m_videoPlayer.changeMovie(CordovaEntrypointApiCallback(headerString,targetController), url.element, movieState.element, signature.element, startTime.element,
            endTime.element, defaultVolume.element, defaultCurrentTime.element, framerate.element, null, changeMovieCancelFlag, isOldType.element)
        // The result is discarded.
        deferred.await()
        // A cancelled run leaves isChangeMovieRun set and the view as it is, for the newer switch
        // to settle.
        if(!changeMovieCancelFlag.isCancel){
            targetController.m_videoPlayer.hideVideoView()
            isChangeMovieRun.element = false
        }
        // The flag is removed whether or not it was cancelled, so the shared list does not grow
        // with each switch.
        Common_Utils.removeChangeMovieCancelFlags(changeMovieCancelFlag)

    }
}

// プレイヤーが起動している場合のみ、メインスレッドで動画を切り替える
suspend fun callChangeMovie(
    controller: TargetController,
    url: Ref.ObjectRef<String>,
    movieState: Ref.ObjectRef<VideoPlayer.MovieState>,
    signature: Ref.ObjectRef<CloudFrontSigunature?>,
    startTime: Ref.DoubleRef,
    endTime: Ref.DoubleRef,
    defaultVolume: Ref.ObjectRef<Double?>,
    defaultCurrentTime: Ref.ObjectRef<Double?>,
    framerate: Ref.ObjectRef<Double?>,
    isOldType: Ref.BooleanRef,
    isChangeMovieRun: Ref.BooleanRef,
    headerString: String
) {
    // If the player is not started, nothing changes, including isChangeMovieRun.
    if (!controller.isPlayerStart(null, null)) {
        return
    }
    // The Deferred is not kept, so this function returns before the switch has finished.
    CoroutineScope(Dispatchers.Main).async {
        CallChangeMovie(
            controller,
            url,
            movieState,
            signature,
            startTime,
            endTime,
            defaultVolume,
            defaultCurrentTime,
            framerate,
            isOldType,
            isChangeMovieRun,
            headerString
        )(this)
    }
}
