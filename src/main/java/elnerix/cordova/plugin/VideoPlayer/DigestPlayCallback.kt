/*
 * Decides what the full-screen player does after playback stops, using the "cause" entries that
 * come with a success report. The end of a digest or of a movie is handled by the controller's
 * digest type: it stops at the last entry, moves to the next movie, replays the current one or
 * wraps around the playlist. Headphone removal and app backgrounding only pause. The shared
 * isFinish and isChangeMovieRun cells are checked first, and m_fullscreenTargetIndex is read and
 * may be reset before the next switch.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.widget.TextView

import kotlin.jvm.internal.Ref

import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.AddtionalCallback

/**
 * ダイジェスト再生のコールバック
 */
class DigestPlayCallback(val isFinish:Ref.BooleanRef,val isChangeMovieRun:Ref.BooleanRef,val targetController:TargetController,val listSize:Int,
                         val playPauseButton:CustomImageButton,val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>,val topTextView : TextView,
                         val nowPlaylistID: Ref.ObjectRef<String>, val nextVideoButton: CustomImageButton,val nextFrameButton: CustomImageButton,val fileService: FileService,
                         val headerString:String,val prevVideoButton: CustomImageButton,val stopwatchStartButton: CustomImageButton,
                         val stopwatch_text_H: TextView,val stopwatch_text_M: TextView,val stopwatch_text_S: TextView,val stopwatch_text_MS: TextView,val isSendPlayState:Boolean,
                         val callbackInterface: ApiCallbackInterface,val param_VideoFrameRate:Ref.DoubleRef,val slowButton: CustomImageButton) : ApiCallbackInterface{

    /**
     *  APIに対応する種類の取得
     */
    override val apiInfo: VideoPlayer_Content.APIInfo
        get() = VideoPlayer_Content.APIInfo.FullscreenPlayer

    /**
     * 成功
     */
    override fun onSuccess(errorCode: VideoPlayer_Content.ErrorCode, detail: String, repeat: Boolean, vararg values: AddtionalCallback) {

        // フルスクリーン画面終了済みなら終わる
        if(isFinish.element){
            // Reports that come after the full-screen screen has closed do nothing.
            return
        }

        // 動画の差し替え中なら終わる
        if(isChangeMovieRun.element){
            // A stop reported while a switch runs cannot start a second switch or a pause.
            return
        }

        //停止理由を調べる
        var isDitestFlag = false
        var isReachEnd = false
        var isPause = false
        // All "cause" entries are scanned, so more than one flag can be set, and unknown causes
        // set none. The item is cast to String, so an item of another type throws.
        for(v in values){
            if(v.key == "cause"){
                when(v.item as String){
                    "FullscreenDigest" -> {
                        isDitestFlag = true
                    }
                    VideoPlayer_Content.PauseCauseType.ReachEnd.action -> {
                        isReachEnd = true
                    }
                    VideoPlayer_Content.PauseCauseType.RemoveHeadphone.action,VideoPlayer_Content.PauseCauseType.AppBackgrounding.action -> {
                        isPause = true
                    }
                }
            }
        }

        // The digest and end causes win over a pause cause, so if both arrive, the pause branch is
        // skipped.
        if(isDitestFlag || isReachEnd){

            when (targetController.m_fullscreenDigestType) {

                // ダイジェスト繰り返しが設定されていないときは最後までいったら終わらせる
                TargetController.DigestType.none -> {
                    var isReachEndPlaylist = false
                    // The last entry is listSize - 1; with listSize 3, an index of 2 counts as the
                    // end. With listSize 0 the limit is -1, so any index of -1 or more ends.
                    if(targetController.m_fullscreenTargetIndex >= listSize - 1){
                        isReachEndPlaylist = true
                    }
                    // At the end the player pauses and no switch starts; otherwise the next movie
                    // loads without a play call, unlike the digest case.
                    if(isReachEndPlaylist){
                        // プレイリストの最後までいったら終わらせる(終了処理)
                        TargetController.setFullscreenPauseAction(playPauseButton,targetController)
                    }else{
                        // プレイリストが未完走の場合は、次の動画に行く
                        TargetController.setFullscreenChangeMovie(targetController,listSize,isChangeMovieRun, fullscreenPlayState,topTextView,nowPlaylistID,playPauseButton,nextVideoButton,nextFrameButton,
                            fileService,headerString,prevVideoButton,stopwatchStartButton,stopwatch_text_H,stopwatch_text_M,stopwatch_text_S,stopwatch_text_MS,isSendPlayState,callbackInterface,
                            param_VideoFrameRate,true)
                    }
                }

                // ダイジェスト繰り返しが設定されているときは次の動画へ
                TargetController.DigestType.digest -> {
                    var isReachEndPlaylist = false
                    if(targetController.m_fullscreenTargetIndex >= listSize - 1){
                        isReachEndPlaylist = true
                    }
                    // Same end test as none, but after switching it also calls
                    // setFullscreenPlayAction, so playback resumes on the next movie.
                    if(isReachEndPlaylist){
                        // プレイリストの最後までいったら終わらせる(終了処理)
                        TargetController.setFullscreenPauseAction(playPauseButton,targetController)
                    }else{
                        // プレイリストが未完走の場合は、次の動画に行く
                        TargetController.setFullscreenChangeMovie(targetController,listSize,isChangeMovieRun, fullscreenPlayState,topTextView,nowPlaylistID,playPauseButton,nextVideoButton,nextFrameButton,
                            fileService,headerString,prevVideoButton,stopwatchStartButton,stopwatch_text_H,stopwatch_text_M,stopwatch_text_S,stopwatch_text_MS,isSendPlayState,callbackInterface,
                            param_VideoFrameRate,true)
                        // 再生開始状態にする
                        TargetController.setFullscreenPlayAction(playPauseButton,slowButton,targetController)
                    }
                }

                // シングルループのとき先頭へ戻して再生状態にする
                TargetController.DigestType.loopOne -> {
                    // The same movie restarts from 0.0 without a switch, so the playlist index and
                    // isChangeMovieRun stay as they are.
                    targetController.m_videoPlayer.seekPlayer(0.0, false)
                    TargetController.setFullscreenPlayAction(playPauseButton,slowButton,targetController)
                }

                // プレイリストの先頭に戻って再生状態にする
                TargetController.DigestType.loopAll -> {
                    if(targetController.m_fullscreenTargetIndex >= listSize - 1){
                        // Only at the last entry is the index set to -1, one before the first
                        // entry; with listSize 3 and index 2 it becomes -1, and at lower indexes
                        // it stays as it is.
                        targetController.m_fullscreenTargetIndex = -1
                    }
                    TargetController.setFullscreenChangeMovie(targetController,listSize,isChangeMovieRun, fullscreenPlayState,topTextView,nowPlaylistID,playPauseButton,nextVideoButton,nextFrameButton,
                        fileService,headerString,prevVideoButton,stopwatchStartButton,stopwatch_text_H,stopwatch_text_M,stopwatch_text_S,stopwatch_text_MS,isSendPlayState,callbackInterface,
                        param_VideoFrameRate,true)
                    // 再生開始状態にする
                    TargetController.setFullscreenPlayAction(playPauseButton,slowButton,targetController)
                }
            }

        }else if(isPause){
            // Only a pause cause with no end or digest cause gets here; the movie and index are
            // kept.
            TargetController.setFullscreenPauseAction(playPauseButton,targetController)
        }


    }

    /**
     *  失敗
     */
    override fun onError(errorCode: VideoPlayer_Content.ErrorCode, detail:String, repeat: Boolean, vararg values: AddtionalCallback) {
    }
}
