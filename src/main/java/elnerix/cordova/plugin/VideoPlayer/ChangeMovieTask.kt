/*
 * Runs one movie switch as a suspending task. It registers the URL with the player's file service,
 * and for non-live states awaits a preload check, which can resolve AutoCheck into Live_LocalCache
 * or Normal. Unless the simplified state is Live, it converts the URL and times; it then stops the
 * inner player, writes the new parameters to it and calls changeMovie. Failures in registration,
 * preload or conversion, and any exception, mark a startup error on the player and report an error
 * code through the callback. The cancel flag is read only once, right after the preload await.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import elnerix.cordova.plugin.FileService.CloudFrontSigunature

/**
 * changeMovieのタスク処理
 */
internal class ChangeMovieTask(
    private val url: String,
    private val movieState: VideoPlayer.MovieState,
    private val player: VideoPlayer,
    private val starttime: Double,
    private val endtime: Double,
    private val cancelFlag: ChangeMovieCancelFlag,
    private val callbackInterface: ApiCallbackInterface,
    private val signature: CloudFrontSigunature?,
    private val isOldType: Boolean,
    private val isAutoCheck: Boolean,
    private val defaultVolume: Double?,
    private val defaultCurrentTime: Double?,
    private val timeout: Double?
) {
    /**
     * 設定に従って動画変更を行う
     *
     * @return success
     */
    suspend fun invoke(scope: CoroutineScope): Boolean {
        val methodName = "changeMovie"
        val logheader = Common_Utils.createLogHeader(VideoPlayer.s_ClassName, methodName)
        Log.d(logheader, "start - [${Thread.currentThread().name}] url[${url}]")

        // Holds the preload result until the player update sets it; for Live states it stays false
        // until then.
        var success = false
        try {
            // Mutable because an AutoCheck state is replaced by a concrete state once the preload
            // check succeeds.
            var changeMovieState = movieState
            // UrlInfoに登録する
            val targetUrlInfo = player.m_fileService?.addUrlInfo(url, signature, isOldType)

            // 登録時にUrlInfoが返却されているかのチェック（そんなことなさそうだけど・・）
            if(targetUrlInfo == null){
                // A null result also arises when m_fileService itself is null, through the safe
                // call above.
                Log.e(logheader, "targetUrlInfo in null")
                player.setStartUpError()
                callbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return false
            }

            // Taken from the state as passed, before AutoCheck is resolved, so only an explicit
            // Offline request gives true; it is later passed to conversionAccessUrl.
            val isInfinity = (changeMovieState == VideoPlayer.MovieState.Offline)

             // movieStateがLiveでない場合、ファイル確認する 
             if(changeMovieState != VideoPlayer.MovieState.Live){
                // Suspends until the deferred preload result is ready; the same state, start and
                // end times go on to the URL conversion.
                success = player.preloadCheck(targetUrlInfo,changeMovieState,starttime,endtime).await()
                // Checked after the await, so a cancellation raised while the preload was pending
                // stops here: it returns false without setStartUpError or onError.
                if(cancelFlag.isCancel){
                    Log.d(logheader, "skip changeMovie")
                    return false
                }
                    
                if (success) {
                    //   自動モードはキャッシュの有無でステートを変える
                    if(changeMovieState == VideoPlayer.MovieState.AutoCheck){
                        changeMovieState = when (targetUrlInfo.isLivePlaylist()) {
                            true -> VideoPlayer.MovieState.Live_LocalCache
                            false -> VideoPlayer.MovieState.Normal
                        }
                    }
                } else {
                    Log.e(logheader, "preloadCheck error")
                    // 起動エラーとみなす
                    player.setStartUpError()
                    // ネットワークが正常かを判定する
                    if(Common_Utils.isReachabil() == false){
                        // Reachability only chooses the error code: unreachable gives
                        // NetworkError, otherwise DownloadError.
                        callbackInterface.onError(VideoPlayer_Content.ErrorCode.NetworkError, callbackInterface.apiInfo.japanese + " に失敗しました")
                    }else{
                        callbackInterface.onError(VideoPlayer_Content.ErrorCode.DownloadError, callbackInterface.apiInfo.japanese + " に失敗しました")
                    }
                    return false
                }
            }

            // MediaPlayer切替時はステートを簡素化する
            val playerState = Common_Utils.changeMovieStateSimple(changeMovieState)

            var uri = ""
            var parseStartTime = starttime
            var parseEndTime = endtime
            // ライブの場合は変換不要
            if (playerState == VideoPlayer.MovieStateSimple.Live) {
                // Live URLs are used as given, and the parse times keep the caller's start and end
                // values.
                uri = url
            } else {
                // ファイル存在チェックの結果をもとにURL変換
                val convUrlInfo = player.m_fileService?.conversionAccessUrl(
                    targetUrlInfo, 
                    starttime, 
                    endtime, 
                    isInfinity, 
                    playerState == VideoPlayer.MovieStateSimple.Live_LocalCache
                )
                // Also null when m_fileService is null.
                if(convUrlInfo == null){
                    Log.e(logheader, "error : URL変換に失敗しました")
                    // 起動エラーとみなす
                    player.setStartUpError()
                    callbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, "URL変換に失敗しました")
                    return false
                }else{
                    Log.d(logheader, "start player url[${convUrlInfo.newUrl}]")

                    uri = convUrlInfo.newUrl
                    parseStartTime = convUrlInfo.parseStartTime
                    parseEndTime = convUrlInfo.parseEndTime
                }
            }

            // 変換で型違い変更が起こらない前提で処理
            player.m_recheckFramerate = true

            // Assigned before the inner player is checked, so it is kept even when m_player is
            // null.
            player.m_targetUrlInfo = targetUrlInfo
            val targetPlayer = player.m_player
            if(targetPlayer == null){
                callbackInterface.onError(
                    VideoPlayer_Content.ErrorCode.Internal,
                    "プレーヤが存在しません"
                )
            }else{
                // MediaPlayerを一度とめる    
                targetPlayer.playStoped("change movie")

                // パラメータ設定
                targetPlayer.m_parameter.startTime = starttime
                // The start and end times keep the caller's values, while the parse times hold the
                // converted ones from conversionAccessUrl.
                targetPlayer.m_parameter.endTime = endtime
                targetPlayer.m_parameter.parseStartTime = parseStartTime
                targetPlayer.m_parameter.parseEndTime = parseEndTime
                // Takes the signature stored in the registered UrlInfo rather than the signature
                // argument.
                targetPlayer.m_parameter.signature = targetUrlInfo.m_signature as CloudFrontSigunature?
                targetPlayer.m_parameter.uri = uri
                targetPlayer.m_parameter.movieState = playerState
                targetPlayer.m_parameter.isLive = (playerState == VideoPlayer.MovieStateSimple.Live)                
                targetPlayer.m_parameter.isAutoCheck = isAutoCheck
                // defaultVolume and timeout overwrite the parameters only when non-null, while
                // defaultCurrentTime is assigned even when null and so clears any earlier value.
                defaultVolume?.apply {targetPlayer.m_parameter.defaultVolume = this}
                targetPlayer.m_parameter.defaultCurrentTime = defaultCurrentTime
                timeout?.apply {targetPlayer.m_parameter.timeout = this}
                // Runs only after the stop call and after every parameter above has been written.
                targetPlayer.changeMovie()

                // ステータスの変更
                targetPlayer.m_startUpStatus = TargetController.StartUpStatus.booting

                // コールバック保存
                player.m_changeMovieCallbackInterface = callbackInterface

                success = true
            }

            return success

        } catch (e: Exception) {
            Log.e(logheader, "Exception : $e")

            // 起動エラーとみなす
            player.setStartUpError()

            // The exception text goes both to the log and into the error message sent to the
            // caller.
            callbackInterface.onError(VideoPlayer_Content.ErrorCode.Exception, "Exception : $e")
            success = false
        } finally {
            Log.d(logheader, "end [$success]")
        }
        // Reached only after the catch block, because every path through the try block returns
        // directly.
        return success
    }
}
