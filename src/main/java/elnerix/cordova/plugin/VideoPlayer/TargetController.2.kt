package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import elnerix.cordova.plugin.FileService.CloudFrontSigunature

/**
 * Starts video playback in the background and serialises each start behind m_startWaitLock, so a
 * second initView waits until the previous one has finished.
 */
class TargetController(
) {

//-----------------------------------------------------------------------------------------------------------------------
// 静的定数
//-----------------------------------------------------------------------------------------------------------------------

    companion object {

        /** クラス名 */
        val s_ClassName = TargetController::class.java.name

    } // companion object

//-----------------------------------------------------------------------------------------------------------------------
// メンバ変数
//-----------------------------------------------------------------------------------------------------------------------

    /** プレイヤーロックオブジェクト */
    val m_startWaitLock = Mutex(false)

    /** プレイヤー開始前View設定ロックオブジェクト */
    val m_startViewWaitLock = Mutex(false)

    /** ビデオプレイヤー */
    val m_videoPlayer = VideoPlayer(this)

    /** 再生プレイヤー種別 */
    enum class PlayerType {
        Video,
        Camera,
    }

    /** Slow再生レート */
    private var m_slow_play_rate: Double = 1.0

    /** Fast再生レート */
    private var m_fast_play_rate: Double = 1.0

//-----------------------------------------------------------------------------------------------------------------------
// 公開メソッド
//-----------------------------------------------------------------------------------------------------------------------

    /**
    *   プレイヤー初期化
    *
    *   @param      callbackInterface   API呼び出し元のコールバックインターフェイス
    *   @param      movieState          再生するビデオ方式
    *   @param      url                 再生するビデオのパスまたはURL
    *   @param      signature           再生するビデオのCloudFront署名
    *   @param      x                   再生プレイヤーのX座標
    *   @param      y                   再生プレイヤーのY座標
    *   @param      w                   再生プレイヤーの幅
    *   @param      h                   再生プレイヤーの高さ
    *   @param      starttime           再生開始時間
    *   @param      endtime             再生終了時間
    *   @param      slow_play_rate      Slow再生レート
    *   @param      fast_play_rate      Fast再生レート
    *   @param      options             再生オプション
    *   @param      isOldType           旧タイプダウンロードフラグ
    *   @param      isAutoCheck         AutoCheckフラグ
    *
    *   @return     実行結果
    */
    fun initView(
        callbackInterface: ApiCallbackInterface,
        movieState: VideoPlayer.MovieState,
        url: String,
        signature: List<Map<String, Any>>?,
        x: Double, y: Double, w: Double, h: Double,
        starttime: Double, endtime: Double,
        slow_play_rate: Double, fast_play_rate: Double,
        options: Map<String, Any>?,
        isOldType: Boolean,
        isAutoCheck: Boolean
    ): Boolean {

        // The returned value only says whether the background start was launched. Errors in view
        // setup, download or player creation reach the caller only through
        // callbackInterface.onError.
        var result = false
        val initLogHeader = Common_Utils.createLogHeader(s_ClassName, "initView")
        Log.d(initLogHeader, "start - [${Thread.currentThread().name}]")
        try {
            var targetUrl = url
            val sigunature = CloudFrontSigunature.create_toQueryURL(url)
            if (null != sigunature) {
                // When the URL carries its own CloudFront signature in the query, the query is cut
                // off and the parsed signature is passed separately. Only when there is none is
                // the signature list used.
                targetUrl = targetUrl.split("?")[0]
            }
            val cloudFrontSigunature = (
                    sigunature ?: signature?.let { CloudFrontSigunature.create_toArray(signature) }
                    )
            var tempMovieState = movieState
            // Taken from the requested state before AutoCheck is resolved, so an Offline request
            // stays marked as offline.
            val isOffline = (tempMovieState == VideoPlayer.MovieState.Offline)
            m_slow_play_rate = slow_play_rate
            m_fast_play_rate = fast_play_rate
            CoroutineScope(Dispatchers.Default).launch {
                val logHeader = Common_Utils.createLogHeader(s_ClassName, "initView_in_CoroutineScope.launch")
                Log.d(logHeader, "start - [${Thread.currentThread().name}]")
                m_playerType = PlayerType.Video

                // 非同期にView設定する場合のロックを取得
                m_startWaitLock.lock()
                // Lock order is m_startWaitLock, then m_startViewWaitLock. The view lock is held
                // only until the view is shown, so callers waiting to adjust the view can run
                // during the download and player creation that follow.
                m_startViewWaitLock.lock()

                // Paired with unlockEditPlayer in finally, which runs on every return path,
                // including the returns inside catch and the error branches.
                m_canvasController.lockEditPlayer()
                try {
                    // プレイヤー初期表示
                    result = startInitView(
                        callbackInterface,
                        x,
                        y,
                        w,
                        h,
                        options,
                        x,
                        y,
                        w,
                        h
                    ).await()

                    if (false == result) {
                        Log.e(logHeader, "initView error")
                        m_videoPlayer.setStartUpError()
                        callbackInterface.onError(
                            VideoPlayer_Content.ErrorCode.Internal,
                            "${callbackInterface.apiInfo.japanese} に失敗しました"
                        )
                        return@launch
                    }

                    // From here on, code waiting for the view lock may touch the view while the
                    // rest of the start continues.
                    m_startViewWaitLock.unlock()

                    // URL分離
                    val targetUrlInfo = m_videoPlayer.m_fileService?.addUrlInfo(
                        targetUrl,
                        cloudFrontSigunature,
                        isOldType
                    )

                    if (null == targetUrlInfo) {
                        Log.e(logHeader, "targetUrlInfo in null")
                        m_videoPlayer.setStartUpError()
                        callbackInterface.onError(
                            VideoPlayer_Content.ErrorCode.Internal,
                            "${callbackInterface.apiInfo.japanese} に失敗しました"
                        )
                        return@launch
                    }

                    // 再生チェック
                    if (tempMovieState != VideoPlayer.MovieState.Live) {

                        // ダウンロードチェック
                        result = m_videoPlayer.preloadCheck(
                            targetUrlInfo,
                            tempMovieState,
                            starttime,
                            endtime
                        ).await()

                        if (false == result) {
                            Log.e(logHeader, "preloadCheck error")
                            m_videoPlayer.setStartUpError()
                            // Reachability decides the error code: with no network the failure is
                            // reported as NetworkError, otherwise as DownloadError.
                            if (!Common_Utils.isReachabil()) {
                                callbackInterface.onError(
                                    VideoPlayer_Content.ErrorCode.NetworkError,
                                    "${callbackInterface.apiInfo.japanese} に失敗しました"
                                )
                            } else {
                                callbackInterface.onError(
                                    VideoPlayer_Content.ErrorCode.DownloadError,
                                    "${callbackInterface.apiInfo.japanese} に失敗しました"
                                )
                            }
                            return@launch
                        }

                        // AutoCheck is resolved only after the preload check, because the playlist
                        // type is known from targetUrlInfo at that point. A live playlist plays
                        // from local cache, anything else plays as Normal.
                        if (tempMovieState == VideoPlayer.MovieState.AutoCheck) {
                            // 自動判定の場合、ライブプレイリストかどうかで再生方式を決める
                            tempMovieState = if (targetUrlInfo.isLivePlaylist()) {
                                VideoPlayer.MovieState.Live_LocalCache
                            } else {
                                VideoPlayer.MovieState.Normal
                            }
                        }
                    }

                    val changeMoveState =
                        Common_Utils.changeMovieStateSimple(tempMovieState)

                    // 画面スリープ設定
                    if (options?.get("noSleepDuringPlay") != null) {
                        // A non-Boolean value throws here and is reported through the catch block
                        // as Exception. When the key is absent, sleep is prevented by default.
                        m_videoPlayer.setNoSleepDuringPlay(options["noSleepDuringPlay"] as Boolean)
                    } else {
                        m_videoPlayer.setNoSleepDuringPlay(true)
                    }

                    // プレイヤー作成
                    result = m_videoPlayer.createPlayer(
                        callbackInterface,
                        targetUrlInfo,
                        changeMoveState,
                        isOffline,
                        isAutoCheck,
                        starttime,
                        endtime,
                        options?.get("volume")    as Double?,
                        options?.get("currentTime") as Double?,
                        options?.get("framerate") as Double?,
                        options?.get("aspect")    as String?,
                        options?.get("timeout")   as Double?,
                    ).await()

                    if (false == result) {
                        Log.e(logHeader, "createPlayer error")
                        m_videoPlayer.setStartUpError()
                        callbackInterface.onError(
                            VideoPlayer_Content.ErrorCode.Internal,
                            "${callbackInterface.apiInfo.japanese} に失敗しました"
                        )
                        return@launch
                    }
                    result = true

                } catch (e: Exception) {
                    Log.e(logHeader, "Exception : ${e}")
                    m_videoPlayer.setStartUpError()
                    callbackInterface.onError(
                        VideoPlayer_Content.ErrorCode.Exception,
                        e.toString()
                    )
                    return@launch
                } finally {
                    m_canvasController.unlockEditPlayer()
                    m_startWaitLock.unlock()

                    // View設定ロックが残っていれば解除する
                    if (m_startViewWaitLock.isLocked) {
                        m_startViewWaitLock.unlock()
                    }
                    Log.d(logHeader, "end")
                }


            } // CoroutineScope(Dispatchers.Default).launch

            result = true
        } catch (e: Exception) {
            Log.e(initLogHeader, "Exception : ${e}")
            result = false
        } finally {
            Log.d(initLogHeader, "end [${result}]")
        }
        return result
    }

    /**
     * The same rectangle is passed twice, once as x, y, w, h and once as xx, yy, ww, hh.
     */
    private fun startInitView(
        callbackInterface: ApiCallbackInterface,
        x: Double,
        y: Double,
        w: Double,
        h: Double,
        viewOption: Map<String, Any>?,
        xx: Double,
        yy: Double,
        ww: Double,
        hh: Double
    ): Deferred<Boolean> {
        // View work runs on the main thread. The caller awaits the result from its
        // Default-dispatcher coroutine.
        return CoroutineScope(Dispatchers.Main).async {
            initViewBody(
                callbackInterface,
                x,
                y,
                w,
                h,
                viewOption,
                xx,
                yy,
                ww,
                hh
            )
        }
    }
}
