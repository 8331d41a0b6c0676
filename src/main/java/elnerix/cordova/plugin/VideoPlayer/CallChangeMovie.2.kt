package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import elnerix.cordova.plugin.FileService.CloudFrontSigunature

// プレイヤーが起動している場合のみ、メインスレッドで動画を切り替える
suspend fun callChangeMovie(
    controller: TargetController,
    url: Ref.ObjectRef<String>,
    movieState: Ref.ObjectRef<VideoPlayer.MovieState>,
    signature: Ref.ObjectRef<CloudFrontSigunature>,
    startTime: Ref.DoubleRef,
    endTime: Ref.DoubleRef,
    defaultVolume: Ref.ObjectRef<Double>,
    defaultCurrentTime: Ref.ObjectRef<Double>,
    framerate: Ref.ObjectRef<Double>,
    isOldType: Ref.BooleanRef,
    isChangeMovieRun: Ref.BooleanRef,
    headerString: String
) {
    // Nothing is switched when the player has not started; the call simply returns.
    if (!controller.isPlayerStart(null, null)) {
        return
    }
    // Not awaited, so this returns before the switch runs on the main thread; the Ref holders let
    // later reads see values set there.
    CoroutineScope(Dispatchers.Main).async {
        changeMovieOnMain(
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
        )
    }
}
