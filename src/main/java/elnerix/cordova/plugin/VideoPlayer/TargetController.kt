/*
 * Coordinates one on-screen player target, identified by m_id, which owns a video player, a camera
 * player, a view controller and a canvas controller. Each call is routed to whichever player
 * m_playerType selects. initView and initView_Camera return as soon as a Default-dispatcher
 * coroutine has been launched. That coroutine holds m_startWaitLock for the whole start-up and
 * m_startViewWaitLock until the view exists, and isPlayerStart, canPlayerExit, viewStartWait,
 * initViewStartWait and viewCreateWait wait on those locks. Layout changes run on the Main
 * dispatcher and end with resizeAll, while setFullscreen builds a full-screen control bar from the
 * m_fullscreenParams play list and wires its buttons to companion helpers that switch movies,
 * change digest and loop modes, run the stopwatch and restore the normal layout on exit.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Context
import java.util.Timer
import kotlinx.coroutines.sync.Mutex
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaWebView
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import elnerix.cordova.plugin.FileService.CloudFrontSigunature
import kotlin.jvm.internal.Ref
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import elnerix.cordova.plugin.FileService.SignatureInfo
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Dispatchers.Main
import java.util.Date

/**
 * The constructor arguments are handed to the four controllers created below. Only the id,
 * context, activity and web view are also kept as fields; the Cordova interface and the plugin
 * entry point go only to CameraPlayer.
 */
class TargetController(
    _id: String,
    _context: Context,
    _activity: Activity,
    _webView: CordovaWebView,
    _cordovaInterface: CordovaInterface,
    _pluginParent: VideoPlayer_CordovaEntryPoint
) {
    /**
     * Chosen by the last start-up call: initView sets Video and initView_Camera sets Camera.
     * resizeAll, getPlayerView, isPlayerStart, canPlayerExit, playerStartCheck and the camera zoom
     * methods all branch on it.
     */
    enum class PlayerType {
        Video, Camera
    }

    /**
     * Also passed to each controller and used as the target value in every FullscreenPlayState, so
     * fullscreen callbacks name this controller.
     */
    val m_id: String = _id
    private val m_context: Context = _context
    private val m_activity: Activity = _activity
    /**
     * Internal rather than private, so code in the same module can reach the web view.
     */
    internal val m_webView: CordovaWebView = _webView

    /**
     * 動画プレーヤー
     */
    val m_videoPlayer: VideoPlayer = VideoPlayer(_id, _context, _activity, _webView)

    /**
     * カメラプレーヤー
     */
    val m_cameraPlayer: CameraPlayer = CameraPlayer(_id, _context, _activity, _webView, _cordovaInterface, _pluginParent)


    /**
     * プレーヤービュー
     */
    val m_viewController: ViewController = ViewController(_id, _context, _activity, _webView, this)

    /**
     * Canvas コントローラー
     */
    val m_canvasController: CanvasController = CanvasController(_id, _context, _activity, _webView)


    /**
     * Seekbar update timer
     */
    private var m_seekbarUpdateTimer: Timer? = null


    /**
     * トラッキング コントローラー
     */
    var m_trackingController: Any? = null

    /**
     * 再生種別 : 動画または端末カメラ
     */
    var m_playerType: PlayerType = PlayerType.Video


    /**
     * Player 開始同期
     */
    val m_startWaitLock: Mutex = Mutex()

    /**
     * Player View 開始同期
     */
    val m_startViewWaitLock: Mutex = Mutex()


    /**
     * ダイジェストの速度
     */
    var m_slow_play_rate = 0.5
    /**
     * initView overwrites both rates from its arguments on every call. Fullscreen playback uses
     * its own pair, m_fullscreen_fastPlayRate and m_fullscreen_slowPlayRate, which are taken from
     * the setFullscreen parameters.
     */
    var m_fast_play_rate = 2.0

    /**
     * フルスクリーン表示
     */
    internal var m_fullscreenTargetIndex = 0 // 再生対象のターゲットインデックス - 全画面再生用 (ダイジェスト再生用)
    /**
     * Set from the current list entry's playTime when setFullscreenChangeDigestType turns a digest
     * or loop mode on, and used as the time of the FullscreenDigest player event. It is 0.0 when
     * the entry has no playTime.
     */
    private var m_fullscreenPlayTime = 0.0  // playTime再生用のパラメータ
    /**
     * Empty until setFullscreen stores its params, so before then getFullscreenList and
     * getFullscreenSignature return null and getFullscreenListSize returns 0. The keys read
     * include list, signature, listTarget, play, slowPlay, no_display, the two play rates,
     * refresh_token and callbackEnable.
     */
    private var m_fullscreenParams: Map<String, Any?> = mutableMapOf() // 全画面再生用のパラメータ群

    /**
     * Fullscreen playback mode held in m_fullscreenDigestType. none is ordinary playback, digest
     * goes with a selected digest button, and loopOne and loopAll go with loop button resource
     * indexes 1 and 2, as set in setFullscreenChangeDigestType.
     */
    enum class DigestType {
        none, digest, loopOne, loopAll
    }
    /**
     * Reset to none each time setFullscreen runs, and changed only through
     * setFullscreenChangeDigestType.
     */
    internal var m_fullscreenDigestType = DigestType.none

    /**
     * Read by the long-press handlers on the video buttons, which play at this rate going forward
     * and at its negative going backward.
     */
    private var m_fullscreen_fastPlayRate = 2.0 // 全画面再生用のパラメータ - 早送り再生倍率
    /**
     * Used by setFullscreenPlayAction when the slow button is selected; otherwise playback runs at
     * 1.0.
     */
    private var m_fullscreen_slowPlayRate = 0.5 // 全画面再生用のパラメータ - スロー再生倍率

    /**
     * True while a non-none digest type has registered the FullscreenDigest player event.
     * setFullscreenChangeDigestType uses it so it acts only on the switch from none to a mode and
     * back, not on a change between two modes.
     */
    private var m_fullscreenUsePlayTime = false // Play時にplayTimeを使用するか否か
    /**
     * Player time, in seconds, at which the current stopwatch run began. It is written by
     * setFullscreenResetStopWatchTime and passed to FullscreenPlayState.stopwatchStart.
     */
    internal var m_fullscreenStopWatchStartTime = 0.0    // ストップウォッチの開始時間を保持

    /**
     * Builds the Cordova error payload from the code, the API information and the API's Japanese
     * name followed by a fixed failure phrase, then sends it through callbackContext.error. The
     * code defaults to Internal.
     */
    fun sendError(callbackContext: CallbackContext, apiInfo: VideoPlayer_Content.APIInfo, errorCode: VideoPlayer_Content.ErrorCode = VideoPlayer_Content.ErrorCode.Internal) {
        callbackContext.error (
            Common_Utils.createCordovaCallbackResponce( errorCode, apiInfo, "${apiInfo.japanese} に失敗しました" )
        )
    }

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

        // Shared with the launched coroutine, but the method returns right after the launch, so
        // its return value tells only whether launching threw. Every failure inside the start-up
        // is reported through callbackInterface.onError instead.
        var result = false
        val initLogHeader = Common_Utils.createLogHeader(s_ClassName, "initView")
        Log.d(initLogHeader, "start - [${Thread.currentThread().name}]")
        try {
            var targetUrl = url
            // A signature carried in the URL's query takes precedence. When one is found the query
            // is cut off, so "movie.m3u8?a=1" is registered as "movie.m3u8" and the signature
            // travels separately.
            val sigunature = CloudFrontSigunature.create_toQueryURL(url)
            if (null != sigunature) {
                targetUrl = targetUrl.split("?")[0]
            }
            // Null when neither the URL query nor the signature argument yields a signature.
            val cloudFrontSigunature = (
                    sigunature ?: signature?.let { CloudFrontSigunature.create_toArray(signature) }
                    )
            var tempMovieState = movieState
            // Taken from the requested state before AutoCheck can rewrite tempMovieState, so an
            // AutoCheck request is never treated as offline.
            val isOffline = (tempMovieState == VideoPlayer.MovieState.Offline)
            m_slow_play_rate = slow_play_rate
            m_fast_play_rate = fast_play_rate
            // The coroutine runs in a new scope on the Default dispatcher and is not tied to any
            // lifecycle. It keeps running after this method returns and cannot be cancelled from
            // here.
            CoroutineScope(Dispatchers.Default).launch {
                val logHeader = Common_Utils.createLogHeader(s_ClassName, "initView_in_CoroutineScope.launch")
                Log.d(logHeader, "start - [${Thread.currentThread().name}]")
                // Written inside the coroutine, so the previous player type stays in effect until
                // the coroutine runs.
                m_playerType = PlayerType.Video

                // 非同期にView設定する場合のロックを取得
                m_startWaitLock.lock()
                // Both locks are taken before anything is built. Mutex.lock suspends while a lock
                // is held, so a second start-up waits until the first has released them. The view
                // lock is released as soon as the view exists, which lets initViewStartWait and
                // viewCreateWait callers continue; m_startWaitLock is held until the finally
                // block.
                m_startViewWaitLock.lock()

                // Canvas editing stays locked until the finally block, on every exit path.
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

                    // startInitView runs the view construction on the Main dispatcher, and this
                    // coroutine suspends in await until that work finishes.
                    if (false == result) {
                        Log.e(logHeader, "initView error")
                        m_videoPlayer.setStartUpError()
                        callbackInterface.onError(
                            VideoPlayer_Content.ErrorCode.Internal,
                            "${callbackInterface.apiInfo.japanese} に失敗しました"
                        )
                        return@launch
                    }

                    // Released here once the view is built. The finally block releases it only if
                    // a failure left it held, because Mutex.unlock throws when the mutex is not
                    // locked.
                    m_startViewWaitLock.unlock()

                    // URL分離
                    val targetUrlInfo = m_videoPlayer.m_fileService?.addUrlInfo(
                        targetUrl,
                        cloudFrontSigunature,
                        isOldType
                    )

                    // Null both when the video player has no file service and when addUrlInfo
                    // returns null.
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

                        // The error code depends on reachability: NetworkError when
                        // Common_Utils.isReachabil() returns false, and DownloadError otherwise.
                        if (false == result) {
                            Log.e(logHeader, "preloadCheck error")
                            m_videoPlayer.setStartUpError()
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

                        // Resolved only after preloadCheck, so the registered URL information can
                        // tell whether the playlist is live. A live playlist becomes
                        // Live_LocalCache and anything else becomes Normal. A request already in
                        // Live state skips both preloading and this step.
                        if (tempMovieState == VideoPlayer.MovieState.AutoCheck) {
                            // 自動判定の場合、ライブプレイリストかどうかで再生方式を決める
                            tempMovieState = if (targetUrlInfo.isLivePlaylist()) {
                                VideoPlayer.MovieState.Live_LocalCache
                            } else {
                                VideoPlayer.MovieState.Normal
                            }
                        }
                    }

                    // The resolved state is converted by Common_Utils.changeMovieStateSimple
                    // before it reaches createPlayer, while isOffline still reflects the state
                    // originally requested.
                    val changeMoveState =
                        Common_Utils.changeMovieStateSimple(tempMovieState)

                    // 画面スリープ設定
                    if (options?.get("noSleepDuringPlay") != null) {
                        // Screen sleep is suppressed by default, and only an explicit
                        // noSleepDuringPlay value changes that. This option and the volume,
                        // currentTime, framerate, aspect and timeout options below are cast
                        // directly. A value of another type, such as an Int volume, throws
                        // ClassCastException and is reported as ErrorCode.Exception.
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

                    // createPlayer also receives callbackInterface; this method itself reports
                    // only failures.
                    if (false == result) {
                        Log.e(logHeader, "createPlayer error")
                        m_videoPlayer.setStartUpError()
                        callbackInterface.onError(
                            VideoPlayer_Content.ErrorCode.Internal,
                            "${callbackInterface.apiInfo.japanese} に失敗しました"
                        )
                        return@launch
                    }
                    // Only marks completion inside the coroutine; the outer method returned right
                    // after the launch.
                    result = true

                } catch (e: Exception) {
                    // Any exception during start-up marks a start-up error on the video player,
                    // then is reported with ErrorCode.Exception and the exception text.
                    Log.e(logHeader, "Exception : ${e}")
                    m_videoPlayer.setStartUpError()
                    callbackInterface.onError(
                        VideoPlayer_Content.ErrorCode.Exception,
                        e.toString()
                    )
                    return@launch
                } finally {
                    // Runs on every exit, including each return@launch. The canvas edit lock and
                    // the start lock are therefore always released, and waiters in isPlayerStart
                    // or viewStartWait resume.
                    m_canvasController.unlockEditPlayer()
                    m_startWaitLock.unlock()

                    // View設定ロックが残っていれば解除する
                    if (m_startViewWaitLock.isLocked) {
                        // Reached only when a failure happened before the early release of the
                        // view lock.
                        m_startViewWaitLock.unlock()
                    }
                    Log.d(logHeader, "end")
                }


            } // CoroutineScope(Dispatchers.Default).launch

            // Set as soon as launch returns, without waiting for the coroutine.
            result = true
        } catch (e: Exception) {
            // Only a failure to launch lands here; errors raised inside the coroutine never do.
            Log.e(initLogHeader, "Exception : ${e}")
            result = false
        } finally {
            Log.d(initLogHeader, "end [${result}]")
        }
        return result
    }

    /**
     * Runs initViewInner on the Main dispatcher in a new scope and returns its Deferred, so the
     * caller can suspend on the result. The rectangle is passed twice, as x to h and as xx to hh,
     * and initView supplies the same values for both. The BooleanRef handed in is a fresh one that
     * nothing reads afterwards.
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
        return CoroutineScope(Dispatchers.Main).async {
            initViewInner(
                callbackInterface,
                x,
                y,
                w,
                h,
                viewOption,
                xx,
                yy,
                ww,
                hh,
                Ref.BooleanRef()
            )
        }
    }

    // __/\______________________________________________________________________
    // __/\_カメラの初期化処理関係_________________________________________________
    // カメラ初期化
    // 戻り値 : true処理成功   false : 処理失敗
    fun initView_Camera(
            callbackInterface: ApiCallbackInterface,
            x: Double,
            y: Double,
            w: Double,
            h: Double,
            options: Map<String, Any>?,
    ): Boolean {

        // Shared between this method and the launched coroutine. The method returns as soon as
        // launch returns, so its result says only that launching did not throw. The coroutine
        // writes the real outcome into this holder later.
        val isResultOK = Ref.BooleanRef();
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "initView_Camera")
        Log.d(logHeader, "start - ["+Thread.currentThread().getName()+"]")

        try {

            // **************************************************************
            // 初期化処理はバックグランド実行とする
            CoroutineScope(Dispatchers.Default).launch {

                // 初期化処理をメインスレッドで非同期に実行する
                fun initViewAsync(
                        callbackInterface: ApiCallbackInterface,
                        x: Double,
                        y: Double,
                        w: Double,
                        h: Double,
                        displayDescription: Map<String, Any>?,
                        previewX: Double,
                        previewY: Double,
                        previewW: Double,
                        previewH: Double,
                        isResultOK: Ref.BooleanRef, // 実行結果、OKか否か
                ): Deferred<Boolean> {return CoroutineScope(Dispatchers.Main).async {initViewCameraCoroutine(
                    callbackInterface, x, y, w, h, displayDescription, previewX, previewY, previewW, previewH, isResultOK)} }

                // The local initViewAsync above runs initViewCameraCoroutine on the Main
                // dispatcher, so the camera view is built on the UI thread while this coroutine
                // suspends.
                val launchLogHeader = Common_Utils.createLogHeader(s_ClassName, "initView_Camera_in_CoroutineScope.launch")
                Log.d(launchLogHeader, "start - ["+Thread.currentThread().getName()+"]")

                // 本体
                m_playerType = PlayerType.Camera    // プレイヤータイプをカメラにセットしておく

                // Same lock order as initView: start lock, then view lock, then canvas edit lock.
                // All three are released in the finally block below.
                this@TargetController.m_startWaitLock.lock()
                this@TargetController.m_startViewWaitLock.lock()
                m_canvasController.lockEditPlayer()  // 初期化終了までロックする

                try {

                    // The same rectangle is passed as both the view area and the preview area.
                    val inv = initViewAsync(
                        callbackInterface,
                        x,
                        y,
                        w,
                        h,
                        options,
                        x,
                        y,
                        w,
                        h,
                        isResultOK
                    )
                    // Suspends until the Main-dispatcher work has finished.
                    val result = inv.await()

                    isResultOK.element = result
                    if (!isResultOK.element) {
                        Log.e(launchLogHeader, "initView error")
                        callbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                    } else {
                        isResultOK.element = true
                    }

                } catch (e: java.lang.Exception) {
                    Log.e(launchLogHeader, "Exception : ${e}")
                    callbackInterface.onError(
                        VideoPlayer_Content.ErrorCode.Exception,
                        e.toString()
                    )
                }finally {
                    // This method does not release the view lock before its finally block, so
                    // initViewStartWait callers wait for the whole camera start-up.
                    m_canvasController.unlockEditPlayer()    // UIThreadでロックしてた状態を解除
                    this@TargetController.m_startWaitLock.unlock()

                    // Mutex.unlock throws when the mutex is not held, so the view lock is released
                    // only if it is still locked.
                    if (false == this@TargetController.m_startViewWaitLock.isLocked) {

                    }else{
                        this@TargetController.m_startViewWaitLock.unlock()
                    }
                    Log.d(launchLogHeader, "end")
                }

            }

            // Set right after launch, without waiting for the camera start-up.
            isResultOK.element = true

            // **************************************************************
            // 本体 - ここまで

        } catch (e: java.lang.Exception) {
            Log.e(logHeader, "Exception : ${e}")
            isResultOK.element = false
        } finally {
            Log.d(logHeader, "end [${isResultOK.element}]")
        }

        return isResultOK.element // ここはフラグが戻り次第先に戻る
    }

    // __/\___m_fullscreenParamsからのgetter ___________________________________

    // 全画面再生用のパラメータ群「list」のgetter
    fun getFullscreenList(index: Int, name: String): String? {

        // Reads params["list"][index][name] and casts it to String. Returns null when there is no
        // list, when the index is past the end, or when the key is missing or null; for a list of
        // 3 entries, index 3 gives null. A negative index, a non-map entry or a non-String value
        // throws instead.
        var returnVal : String? = null

        val obj = this.m_fullscreenParams.get("list")
        if (obj != null) {
            val objList = obj as List<Any>
            if (index < objList.count()) {

                val listObj = objList[index] as Map<String, Any?>
                val listObj2 = listObj[name]
                if (listObj2 != null) {
                    returnVal = listObj2 as String?
                }
            }
        }

        return returnVal
    }

    // 全画面再生用のパラメータ群「signature」のgetter
    fun getFullscreenSignature(index: Int): MutableList<Map<String, Any?>>? {

        // The signature list runs parallel to list and is indexed the same way; each element is a
        // list of signature maps or null. Null is returned when there is no signature list or the
        // index is past its end.
        var returnVal : MutableList<Map<String, Any?>>? = null

        val obj = this.m_fullscreenParams.get("signature")
        if (obj != null) {
            val objList = obj as List<Any?>
            if (index < objList.count()) {
                returnVal = objList[index] as MutableList<Map<String, Any?>>?
            }
        }

        return returnVal
    }

    // 全画面再生用のパラメータ群「list」のサイズ取得
    fun getFullscreenListSize(): Int {

        // Zero when setFullscreen has not stored a list, which turns the URL registration loop and
        // the movie-switch bounds into no-ops.
        var returnVal = 0

        val obj = this.m_fullscreenParams.get("list")
        if (obj != null) {
            val objList = obj as List<Any>
            returnVal = objList.count()
        }

        return returnVal
    }

    // The setFullscreen flow builds the fullscreen player, its buttons, seekbar and back-press
    // handling. Besides the getters above it uses:
    //   setFullscreenMakeImageView, setFullscreenMakeTextView, sizeCompensation,
    //   setFullscreenMakeRelativeLayout, setFullscreenChangeDigestType, setFullscreenChangeMovie,
    //   the Fullscreen* listener and action classes, startSeekbarTimer, class FullscreenPlayState
    fun setFullscreen(callbackInterface: ApiCallbackInterface, params: Map<String, Any?>) {
        // Everything below runs on the caller's thread and creates or changes views, so the call
        // has to come from the Android UI thread. Any exception, including a failed parameter
        // cast, ends in the catch at the bottom, which only logs, and callbackInterface is then
        // not called.
        val methodName = "setFullscreen"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
        var isSuccess = false
        try {
            // Ref holders let these values be shared with changeMovie and DigestPlayCallback. A
            // videoID or frameRate changed there is then seen by the handlers set up here, such as
            // the fullscreen end, which answers the last play_list_id.
            val isFullscreenClosed = Ref.BooleanRef()
            // Read before the views are rebuilt; it decides whether a fullscreen seekbar is drawn.
            val isShowSeekBar = m_canvasController.isSeekbarShow()
            val realWidth: Int
            val realHeight: Int
            // Below Android R the full display size comes from getRealMetrics on the default
            // display. From R on it comes from the bounds of the current window metrics.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val realSize = DisplayMetrics()
                m_activity.windowManager.defaultDisplay.getRealMetrics(realSize)
                realWidth = realSize.widthPixels
                realHeight = realSize.heightPixels
            } else {
                val windowMetrics = m_activity.windowManager.currentWindowMetrics
                realWidth = windowMetrics.bounds.width()
                realHeight = windowMetrics.bounds.height()
            }
            var windowHeight = realHeight
            var windowWidth = realWidth
            // Swaps the two sides so windowHeight always holds the longer one. With a real size of
            // 2400 by 1080, windowHeight becomes 2400 and windowWidth 1080; with 1080 by 2400
            // nothing changes.
            if (windowHeight <= windowWidth) {
                windowHeight = realWidth.also { windowWidth = realHeight }
            }
            // Stays all zeros below Android P or when there is no display cutout. Its four fields
            // hold cutout inset widths, not a rectangle.
            val displayArea = Rect(0, 0, 0, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                val rootView = m_activity.window?.decorView?.rootView
                val displayCutout = rootView?.rootWindowInsets?.displayCutout
                displayCutout?.let {
                    displayArea.set(it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom)
                }
            }
            // The file service is needed for URL registration below and is passed to every movie
            // switch. Fullscreen therefore stops here with an Internal error when it is missing.
            val fileService = m_videoPlayer.m_fileService
            if (fileService == null) {
                Log.e(logHeader, "notthing file service")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            // Saved before createView, so setFullscreenFullscreenEnd can bring the previous layout
            // back through restoreLayout.
            m_viewController.backupLayoutParam()
            // Read before resize(0) changes the player, then handed to both end actions, which
            // resize back with it.
            val aspect = m_videoPlayer.m_player?.m_parameter?.aspect
            val y = windowHeight.toDouble()
            // y is the longer side and x is the shorter side plus one. From here on, y serves as
            // the width and x as the height of the fullscreen area; with 2400 by 1080, y is 2400.0
            // and x is 1081.0.
            val x = (windowWidth+1).toDouble()
            val windowsTop = displayArea.top
            val windowsBottom = displayArea.bottom
            val windowsLeft = displayArea.left
            // The main view is rebuilt at the origin with width y and height x, covering the whole
            // display in landscape.
            if (!m_viewController.createView(0.0, 0.0, y, x, m_viewController.m_playerZPosition, y, true)) {
                Log.e(logHeader, "m_viewController.createView error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            m_viewController.show(VideoPlayer_Content.MAINVIEW_NAME)
            // The player and the canvas are both moved onto the rebuilt main view before either
            // one is resized.
            m_videoPlayer.setParentView(m_viewController.getMainReactiveView())
            m_canvasController.setParentView(m_viewController.getMainReactiveView())
            // resize is called with 0 here and with the saved aspect when fullscreen ends.
            if (!m_videoPlayer.resize(0)) {
                Log.e(logHeader, "m_videoPlayer.resize error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            // Other views and the canvas layers are hidden for fullscreen.
            // setFullscreenFullscreenEnd shows them again with show and showAllLayer.
            m_viewController.hideAnyView()
            m_canvasController.hideAllLayer()
            if (!m_canvasController.resize()) {
                Log.e(logHeader, "m_canvasController.resize error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            // Stored before any getter is used; from here on the getters read this map.
            m_fullscreenParams = params
            // listTarget must be an Int and callbackEnable a Boolean. A missing value or another
            // type throws and ends in the catch, which only logs.
            m_fullscreenTargetIndex = params["listTarget"] as Int
            val callbackEnable = params["callbackEnable"] as Boolean
            val videoID = Ref.ObjectRef<String>()
            // The !! throws when the target entry has no play_list_id.
            videoID.element = getFullscreenList(m_fullscreenTargetIndex, "play_list_id")!!
            // Held in a Ref so setFullscreenChangeMovie can replace the state for a new movie, and
            // the lifecycle and end actions built here see the replacement.
            val fullscreenPlayState = Ref.ObjectRef<FullscreenPlayState>()
            fullscreenPlayState.element = FullscreenPlayState(m_id, videoID.element)
            run {
                // Registered under one name and removed by that same name in
                // setFullscreenFullscreenEnd.
                Lifecycle_Util.addActivityStartedHandler("fullscreen_Lifecycle", FullscreenViewStartAction(fullscreenPlayState))
                Lifecycle_Util.addActivityStoppedHandler("fullscreen_Lifecycle", FullscreenViewStopAction(fullscreenPlayState))
            }
            // Removes any leftover fullscreen layers before they are created again with initLayer
            // below.
            m_viewController.removeLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME, true)
            m_viewController.removeLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME, true)
            val play = params["play"] as Boolean
            val slowPlay = params["slowPlay"] as Boolean
            val noDisplay = params["no_display"] as Int
            // the digest button is shown unless both low bits are set
            val isDigestBtnDisplay = (noDisplay and 3) != 3
            // Both rates must be Double values; an Int such as 2 instead of 2.0 throws
            // ClassCastException.
            m_fullscreen_fastPlayRate = params["fast_play_rate"] as Double
            m_fullscreen_slowPlayRate = params["slow_play_rate"] as Double
            // The refresh token must be a String. It is passed to FileService before any URL is
            // registered.
            FileService.setRefreshToken(params["refresh_token"] as String)
            val listSize = getFullscreenListSize()
            // Registers every entry up front, so later movie switches find it. An entry qualifies
            // when it is not offline and has at least one URL source plus a movie type;
            // Common_Utils.UrlCheck turns it into a URL for the file service. Entries that fail
            // UrlCheck are skipped without notice.
            if (listSize > 0) {
                var index = 0
                do {
                    val current = index++
                    val fullscreenPlayList = getFullscreenList(current, "play_list")
                    val fullscreenPlayListURL = getFullscreenList(current, "play_listURL")
                    val fullscreenSegmentURL = getFullscreenList(current, "segmentURL")
                    val fullscreenMovieType = getFullscreenList(current, "movieType")
                    val fullscreenIsOffline = getFullscreenList(current, "isOffline")
                    // toBoolean is true only for "true" in any letter case. Any other text, or a
                    // missing key, counts as online.
                    val isOffline = fullscreenIsOffline?.toBoolean() ?: false
                    if (!isOffline) {
                        val fullscreenSignature = getFullscreenSignature(current)
                        if ((fullscreenPlayList != null || fullscreenPlayListURL != null || fullscreenSegmentURL != null) && fullscreenMovieType != null) {
                            val response = Common_Utils.UrlCheck(
                                fullscreenPlayList,
                                fullscreenPlayListURL,
                                fullscreenSegmentURL,
                                fullscreenMovieType,
                                fileService.getLocalServerUrl()
                            )
                            if (response.result) {
                                var makeURL = response.targetUrl
                                var cloudFrontSigunature =
                                    CloudFrontSigunature.create_toQueryURL(response.targetUrl)
                                if (cloudFrontSigunature != null) {
                                    makeURL = makeURL.split("?")[0]
                                }
                                // A signature in the URL query wins; the entry's signature list is
                                // used only when the query has none.
                                if (cloudFrontSigunature == null && fullscreenSignature != null) {
                                    cloudFrontSigunature = CloudFrontSigunature.create_toArray(fullscreenSignature)
                                }
                                // The returned URL information is not kept here.
                                fileService.addUrlInfo(makeURL, cloudFrontSigunature)
                            }
                        }
                    }
                } while (index < listSize)
            }
            // Both layers are created with their predefined options. Later calls that pass true as
            // the third argument only switch fade-out on or off.
            m_viewController.initLayer(
                VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME,
                VideoPlayer_Content.CANVASLAYER_FULLSCREEN_OPTION,
                false
            )
            m_viewController.initLayer(
                VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME,
                VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_OPTION,
                false
            )
            // 30 frames per second unless the target entry gives a framerate. The value lives in a
            // Ref so the frame-step long-press handlers and the movie switch share it. A
            // non-numeric framerate throws NumberFormatException.
            val frameRate = Ref.DoubleRef()
            frameRate.element = 30.0
            getFullscreenList(m_fullscreenTargetIndex, "framerate")?.let { framerateStr ->
                frameRate.element = framerateStr.toDouble()
            }
            val fullscreenLayer = m_viewController.getLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME)
            if (fullscreenLayer == null) {
                Log.e(logHeader, "get fullscreenLayer error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            // base button size, kept between 60 and 100
            val boardSizeH = Ref.DoubleRef()
            // The base control size is the fullscreen height scaled from a 1080 design height and
            // clamped to 60 to 100. x 1081 gives about 100.09, clamped to 100; x 721 stays about
            // 66.76; x 541 gives about 50.09, raised to 60.
            boardSizeH.element = 100.0 / 1080.0 * x
            if (boardSizeH.element > 100.0) {
                boardSizeH.element = 100.0
            }
            if (boardSizeH.element < 60.0) {
                boardSizeH.element = 60.0
            }
            // sizeScale therefore lies between 1.2 and 2.0; a base size of 100 gives 2.0.
            val sizeScale = boardSizeH.element / 50.0
            val barMargin = sizeCompensation(sizeScale, 10.0)
            // With x 1081, sizeScale 2.0 and windowsLeft 0: barMargin is 20, bar_top 961 and
            // bar_height 120, so the bar reaches the bottom edge. imagebutton_top is then 981 and
            // imagebutton_height 100.
            val bar_top = x - (boardSizeH.element + windowsLeft) - barMargin
            val bar_height = boardSizeH.element + barMargin + windowsLeft
            val controllerMarginLeft = sizeCompensation(sizeScale, 16.0)
            val controllerMargin = sizeCompensation(sizeScale, 32.0)
            val imagebutton_top = bar_top + barMargin
            val imagebutton_height = bar_height - barMargin
            val layout = fullscreenLayer.layout
            // The top and bottom cutout insets narrow the bar horizontally, and the left inset
            // raises it. With y 2400, sizeScale 2.0 and no insets, controller_width is 2336 and
            // controller_left is 32.
            val controller_width = y - (controllerMargin + windowsTop + windowsBottom)
            val controller_left = controllerMarginLeft + windowsTop

            // The bar background spans the whole width y, from bar_top down.
            setFullscreenMakeImageView(this, logHeader, layout, "sp_0_bar", 0.0, bar_top, y, bar_height)
            // The order here is the left-to-right order on screen. The width fractions add up to
            // 1.0 (ten buttons at 0.088 plus play at 0.120), so the buttons fill controller_width
            // exactly; with 2336 that is about 205.6 each and 280.3 for play. prevvideo, nextvideo
            // and loop carry several images, picked later with changeResourceIndex.
            val buttonInfoList = listOf(
                ButtonInfo("stopwatch", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_12_stopwatch_off", SizeD(60.0,102.0))), listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_12_stopwatch_on", SizeD(60.0,102.0))), null,true),
                ButtonInfo("head", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_1_cue_off", SizeD(40.0,56.0))), null, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_1_cue_on", SizeD(40.0,56.0))),true),
                ButtonInfo("play", 120.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_2_play_off", SizeD(36.0,88.0))), listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_2_pause_on", SizeD(28.0,68.0))), null,true),
                ButtonInfo("slow", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_3_slow_off", SizeD(37.0,60.0))), listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_3_slow_on", SizeD(37.0,60.0))), null,true),
                ButtonInfo("prevframe", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_4_prevframe_off", SizeD(38.0,60.0))), null, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_4_prevframe_on", SizeD(38.0,60.0))),true),
                ButtonInfo("nextframe", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_5_nextframe_off", SizeD(38.0,60.0))), null, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_5_nextframe_on", SizeD(38.0,60.0))),true),
                ButtonInfo("prevvideo", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_13_re2_off", SizeD(43.0,60.0)), ResourceInfo(logHeader, boardSizeH, 55.0, "sp_11_rew_off", SizeD(36.0,60.0))), null, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_13_re2_on", SizeD(43.0,60.0)), ResourceInfo(logHeader, boardSizeH, 55.0, "sp_11_rew_on", SizeD(36.0,60.0))),true),
                ButtonInfo("nextvideo", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_14_ff2_off", SizeD(43.0,60.0)), ResourceInfo(logHeader, boardSizeH, 55.0, "sp_10_ff_off", SizeD(36.0,60.0))), null, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_14_ff2_on", SizeD(43.0,60.0)), ResourceInfo(logHeader, boardSizeH, 55.0, "sp_10_ff_on", SizeD(36.0,60.0))),true),
                ButtonInfo("digestplay", 88.0/1000.0, 1.0,listOf(ResourceInfo(logHeader, boardSizeH, 55.0,"sp_8_digestplay_off", SizeD(52.0, 79.89999999999999))), listOf(ResourceInfo(logHeader, boardSizeH, 55.0,"sp_8_digestplay_on", SizeD(52.0, 79.89999999999999))), null, isDigestBtnDisplay ),
                ButtonInfo("loop", 88.0/1000.0, 1.0,listOf(ResourceInfo(logHeader, boardSizeH, 55.0,"sp_16_loop_off", SizeD(74.0, 86.7)), ResourceInfo(logHeader, boardSizeH, 55.0,"sp_15_loopone_on", SizeD(74.0, 86.7)), ResourceInfo(logHeader, boardSizeH, 55.0,"sp_16_loop_on", SizeD(74.0, 86.7))), listOf(ResourceInfo(logHeader, boardSizeH, 55.0,"sp_16_loop_off", SizeD(74.0, 86.7)), ResourceInfo(logHeader, boardSizeH, 55.0,"sp_15_loopone_on", SizeD(74.0, 86.7)), ResourceInfo(logHeader, boardSizeH, 55.0,"sp_16_loop_on", SizeD(74.0, 86.7))), null,true),
                ButtonInfo("shrink", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, boardSizeH, 55.0,"sp_9_reductionscreen_off", SizeD(60.0, 100.0))), null, listOf(ResourceInfo(logHeader, boardSizeH, 55.0, "sp_9_reductionscreen_on", SizeD(60.0, 100.0))),true)
            )

            // Each created button is placed at left plus 2 and drawn 4 narrower than its slot;
            // left then advances by the full slot width.
            val buttonList = mutableListOf<CustomImageButton>()
            var left = controller_left
            for (buttonInfo in buttonInfoList) {
                val button = CustomImageButton(m_context)
                val buttonWidth = buttonInfo.x * controller_width
                var onDrawList = mutableListOf<DrawableInfo>()
                buttonInfo.resouces?.let { resourceList ->
                    for (res in resourceList) {
                        // Each image list is built from the button's resources. A resource that
                        // cannot be loaded sends an Internal error and returns from setFullscreen.
                        res.makeDrawableInfo()?.let { onDrawList.add(it) } ?: run {
                            callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                            return
                        }
                    }
                }
                var offDrawList = mutableListOf<DrawableInfo>()
                buttonInfo.selectedResouces?.let { resourceList ->
                    for (res in resourceList) {
                        res.makeDrawableInfo()?.let { offDrawList.add(it) } ?: run {
                            callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                            return
                        }
                    }
                }
                var keepDrawList = mutableListOf<DrawableInfo>()
                buttonInfo.touchingResouces?.let { resourceList ->
                    for (res in resourceList) {
                        res.makeDrawableInfo()?.let { keepDrawList.add(it) } ?: run {
                            callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                            return
                        }
                    }
                }
                // The three image lists go to setLayout in the order they were built above.
                val setSuccess =
                    button.setLayout(
                        fullscreenLayer.layout,
                        m_canvasController,
                        buttonInfo.tag,
                        onDrawList,
                        offDrawList,
                        keepDrawList,
                        left + 2.0,
                        imagebutton_top,
                        buttonWidth-4.0,
                        imagebutton_height
                    )

                if (setSuccess) {
                    // A hidden button is not added to the layer. It still joins buttonList and
                    // keeps its slot, so the buttons after it do not move.
                    if(buttonInfo.iShow){
                        fullscreenLayer.addSubViewItems(button)
                    }else{
                        button.setVisibility(View.INVISIBLE)
                    }
                    buttonList.add(button)
                    left += buttonWidth
                } else {
                    Log.e(logHeader, buttonInfo.tag +" buttonの生成に失敗しました")
                    callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                    return
                }
            }

            // Every tag except shrink must be present, and a missing one sends an Internal error
            // and returns. The shrink button is optional and gets its handler only when found.
            val stopwatch_btn = buttonList.firstOrNull { it.buttonTag == "stopwatch" } ?: run {
                Log.e(logHeader, "get stopwatch button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            val play_btn = buttonList.firstOrNull { it.buttonTag == "play" } ?: run {
                Log.e(logHeader, "get playPause button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            val slow_btn = buttonList.firstOrNull { it.buttonTag == "slow"} ?: run {
                Log.e(logHeader, "get slow button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            val cue_btn = buttonList.firstOrNull { it.buttonTag == "head"} ?: run {
                Log.e(logHeader, "get head button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            val priv_frame_btn = buttonList.firstOrNull { it.buttonTag == "prevframe" } ?: run {
                Log.e(logHeader, "get prevframe button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            val next_frame_btn = buttonList.firstOrNull { it.buttonTag == "nextframe" } ?: run {
                Log.e(logHeader, "get nextframe button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            val next_playLost_btn = buttonList.firstOrNull { it.buttonTag == "nextvideo" } ?: run {
                Log.e(logHeader, "get next video button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            val priv_playLost_btn = buttonList.firstOrNull { it.buttonTag == "prevvideo" } ?: run {
                Log.e(logHeader, "get prev video button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            val loop_btn = buttonList.firstOrNull { it.buttonTag == "loop" } ?: run {
                Log.e(logHeader, "get loop button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            val digest_btn = buttonList.firstOrNull { it.buttonTag == "digestplay" } ?: run {
                Log.e(logHeader, "get digest button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            val resolution_btn = buttonList.firstOrNull { it.buttonTag == "shrink" }

            // stopwatch board shown above the control bar
            val stopwatchTop = -sizeCompensation(sizeScale, 100.0) + bar_top
            // The stopwatch board sits at controller_left just above the bar. With sizeScale 2.0
            // it is 280 wide and 200 high, and its top is 200 above bar_top. It starts hidden and
            // is shown through the stopwatch button's listener, which receives this layout.
            val stopwatchWidth = sizeCompensation(sizeScale, 140.0)
            val stopwatchHeight = sizeCompensation(sizeScale, 100.0)
            val stopwatchLayout = setFullscreenMakeRelativeLayout(this, fullscreenLayer.layout, controller_left, stopwatchTop, stopwatchWidth, stopwatchHeight)
            stopwatchLayout.visibility = View.INVISIBLE
            setFullscreenMakeImageView(this, logHeader, stopwatchLayout, "fullscreen_stopwatch_board", 0.0, 0.0, stopwatchWidth, stopwatchHeight)
            setFullscreenMakeImageView(
                this, logHeader, stopwatchLayout, "fullscreen_stopwatch_timeboard",
                sizeCompensation(sizeScale, 3.0), sizeCompensation(sizeScale, 3.0),
                sizeCompensation(sizeScale, 134.0), sizeCompensation(sizeScale, 44.0)
            )
            // Four text views show hours, minutes, seconds and hundredths;
            // setFullscreenUpdateViewStopWatchTime fills them.
            val text_H = setFullscreenMakeTextView(this, sizeScale, stopwatchLayout, "0", sizeCompensation(sizeScale, -2.0), sizeCompensation(sizeScale, 5.0), sizeCompensation(sizeScale, 32.0), sizeCompensation(sizeScale, 44.0), Gravity.CENTER_VERTICAL or Gravity.RIGHT)
            val text_M = setFullscreenMakeTextView(this, sizeScale, stopwatchLayout, "00", sizeCompensation(sizeScale, 36.0), sizeCompensation(sizeScale, 5.0), sizeCompensation(sizeScale, 24.0), sizeCompensation(sizeScale, 44.0), Gravity.CENTER_VERTICAL or Gravity.RIGHT)
            val text_s = setFullscreenMakeTextView(this, sizeScale, stopwatchLayout, "00", sizeCompensation(sizeScale, 66.0), sizeCompensation(sizeScale, 5.0), sizeCompensation(sizeScale, 24.0), sizeCompensation(sizeScale, 44.0), Gravity.CENTER_VERTICAL or Gravity.RIGHT)
            val text_ms = setFullscreenMakeTextView(this, sizeScale, stopwatchLayout, "00", sizeCompensation(sizeScale, 98.0), sizeCompensation(sizeScale, 5.0), sizeCompensation(sizeScale, 24.0), sizeCompensation(sizeScale, 44.0), Gravity.CENTER_VERTICAL or Gravity.RIGHT)
            val startProgressButton = CustomImageButton(m_context)
            val startDrawList = mutableListOf<DrawableInfo>()
            // A missing image is skipped here and the list stays empty, unlike the bar buttons
            // above, where a missing image fails the whole call.
            DrawableInfo.makeDrawableInfo("fullscreen_stopwatch_setstart", PaddingD(0.0, 0.0, 0.0, 0.0))?.let { startDrawList.add(it) }
            val startSelectedDrawList = mutableListOf<DrawableInfo>()
            DrawableInfo.makeDrawableInfo("fullscreen_stopwatch_setstart_on", PaddingD(0.0, 0.0, 0.0, 0.0))?.let { startSelectedDrawList.add(it) }
            // The start button lies below the time board inside the stopwatch layout. Only its
            // setLayout result can stop fullscreen here.
            val setStartProgressSuccess = startProgressButton.setLayout(
                stopwatchLayout, m_canvasController, "stopwatchStartButton",
                startDrawList,
                startSelectedDrawList,
                listOf(), sizeCompensation(sizeScale, 3.0), sizeCompensation(sizeScale, 50.0), sizeCompensation(sizeScale, 134.0), sizeCompensation(sizeScale, 47.0)
            )
            if (!setStartProgressSuccess) {
                Log.e(logHeader, "stopwatchStartButton button"+"の生成に失敗しました")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                return
            }
            // Selecting starts the stopwatch from the current player time and clears the display;
            // deselecting stops it. While it is selected, the time callback shows the time elapsed
            // since that start.
            startProgressButton.setClickEvent(FullscreenStopwatchStartListener(fullscreenPlayState, this, startProgressButton, text_H, text_M, text_s, text_ms))
            m_videoPlayer.setPlayerTimeCallback(FullscreenStopwatchTickListener(startProgressButton, this, fullscreenPlayState, text_H, text_M, text_s, text_ms))
            stopwatch_btn.setClickEvent(FullscreenStopwatchBoardListener(stopwatchLayout, this, stopwatch_btn, priv_frame_btn, next_frame_btn, next_playLost_btn, priv_playLost_btn,
                startProgressButton, fullscreenPlayState, text_H, text_M, text_s, text_ms))

            // The title comes from the target entry's text and is empty when absent. It starts 20
            // plus a scaled margin from the left, after the top inset, and leaves the same margin
            // on the right.
            val titleText = getFullscreenList(m_fullscreenTargetIndex, "text") ?: ""
            val titleMargin = sizeCompensation(sizeScale, 8.0) + 20.0
            val titleTextView = setFullscreenMakeTextView(this, sizeScale, fullscreenLayer.layout, titleText, titleMargin + windowsTop, 4.0, y - titleMargin * 2 - windowsTop - windowsBottom, sizeCompensation(sizeScale, 36.0), Gravity.CENTER_VERTICAL or Gravity.LEFT)
            // The play and slow listeners both receive both buttons, so each can update the other.
            play_btn.setClickEvent(FullscreenPlayPauseListener(play_btn, slow_btn, this))
            slow_btn.setClickEvent(FullscreenPlayPauseReleaseListener(play_btn, slow_btn, this))
            // The initial play and slow selections only set button states here; the player's rate
            // is not changed.
            if (play) {
                play_btn.changeSelected(true)
            }
            if (slowPlay) {
                slow_btn.changeSelected(true)
            }
            // Cue seeks to the start, 0.0.
            cue_btn.setClickEvent { _ ->
                m_videoPlayer.seekPlayer(0.0, false)
            }
            // A frame step first deselects play and pauses, then steps with currentSeekPlayer:
            // true steps back and false steps forward.
            priv_frame_btn.setClickEvent { _ ->
                setFullscreenPauseAction(play_btn, this)
                m_videoPlayer.currentSeekPlayer(true)
            }
            // A long press plays backward at 10 / frame rate (FullscreenSlowListener). On
            // release the player is paused and the controls' fade-out is turned back on.
            priv_frame_btn.setLongPressStartEvent(FullscreenSlowListener(frameRate, this, play_btn))
            priv_frame_btn.setLongPressEndEvent(FullscreenPauseListener(play_btn, this, stopwatch_btn, priv_frame_btn, next_frame_btn, next_playLost_btn, priv_playLost_btn))
            next_frame_btn.setClickEvent { _ ->
                setFullscreenPauseAction(play_btn, this)
                m_videoPlayer.currentSeekPlayer(false)
            }
            // Same as prevframe, but forward.
            next_frame_btn.setLongPressStartEvent(FullscreenRateAction(frameRate, this, play_btn))
            next_frame_btn.setLongPressEndEvent(FullscreenNextFramePauseListener(play_btn, this, stopwatch_btn, priv_frame_btn, next_frame_btn, next_playLost_btn, priv_playLost_btn))
            // Shared by both movie-switch handlers and by DigestPlayCallback.
            val isChangeMovieRun = Ref.BooleanRef()
            // Sets the first images of the prev and next video buttons for the current index.
            setFullscreenChangeNextPrevButtonImage(this, priv_playLost_btn, listSize, next_playLost_btn)
            // A long press on the video buttons scans at the fast rate, negative for prevvideo,
            // and pauses on release. A short click switches the movie instead.
            next_playLost_btn.setLongPressStartEvent { _ ->
                m_videoPlayer.changeRatePlayer(m_fullscreen_fastPlayRate, false, true)
                setFullscreenFadeoutOff(this)
            }
            // On release the long-press listener receives the stopwatch and the four long-press
            // buttons, the same set setFullscreenFadeoutOn checks.
            next_playLost_btn.setLongPressEndEvent(FullscreenNextVideoPauseListener(play_btn, this, stopwatch_btn, priv_frame_btn, next_frame_btn, next_playLost_btn, priv_playLost_btn))
            // true moves to the next entry; the prevvideo handler below passes false.
            next_playLost_btn.setClickEvent { _ ->
                setFullscreenChangeMovie(this, listSize, isChangeMovieRun, fullscreenPlayState, titleTextView, videoID, play_btn, next_playLost_btn, next_frame_btn, fileService, logHeader, priv_playLost_btn, startProgressButton, text_H, text_M, text_s, text_ms, callbackEnable, callbackInterface, frameRate, true)
            }
            priv_playLost_btn.setLongPressStartEvent { _ ->
                m_videoPlayer.changeRatePlayer(-m_fullscreen_fastPlayRate, false, true)
                setFullscreenFadeoutOff(this)
            }
            priv_playLost_btn.setLongPressEndEvent(FullscreenPrevVideoPauseListener(play_btn, this, stopwatch_btn, priv_frame_btn, next_frame_btn, next_playLost_btn, priv_playLost_btn))
            priv_playLost_btn.setClickEvent { _ ->
                setFullscreenChangeMovie(this, listSize, isChangeMovieRun, fullscreenPlayState, titleTextView, videoID, play_btn, next_playLost_btn, next_frame_btn, fileService, logHeader, priv_playLost_btn, startProgressButton, text_H, text_M, text_s, text_ms, callbackEnable, callbackInterface, frameRate, false)
            }

            // Digest mode restarts at none each time fullscreen is entered.
            m_fullscreenDigestType = DigestType.none
            // Receives the same values the movie-switch handlers pass to setFullscreenChangeMovie,
            // plus isFullscreenClosed and the slow button, and listens to player events from now
            // on.
            val digestPlayCallback = DigestPlayCallback(
                isFullscreenClosed, isChangeMovieRun, this, listSize, play_btn,
                fullscreenPlayState, titleTextView, videoID, next_playLost_btn, next_frame_btn,
                fileService, logHeader, priv_playLost_btn, startProgressButton,
                text_H, text_M, text_s, text_ms, callbackEnable, callbackInterface, frameRate, slow_btn
            )
            m_videoPlayer.addPlayerEventListener(digestPlayCallback)
            loop_btn.setClickEvent { button ->
                var type: DigestType? = null
                // resourceIndex of -1, 0 and 1 maps to none, loopOne and loopAll. Any other
                // value falls back to none.
                when (button.resourceIndex + 1) {
                    0 -> {
                        type = DigestType.none
                    }

                    1 -> {
                        type = DigestType.loopOne
                    }

                    2 -> {
                        type = DigestType.loopAll
                    }

                    else -> {
                        type = DigestType.none
                    }
                }
                setFullscreenChangeDigestType(
                    this,
                    digest_btn,
                    loop_btn,
                    play_btn,
                    slow_btn,
                    startProgressButton,
                    fullscreenPlayState,
                    text_H,
                    text_M,
                    text_s,
                    text_ms,
                    type
                )
            }
            digest_btn.setClickEvent { button ->
                var type: DigestType
                // The digest button's selected state when the handler runs decides the mode:
                // selected gives digest, otherwise none.
                type = if (button.isSelected()) {
                    DigestType.digest
                } else {
                    DigestType.none
                }
                setFullscreenChangeDigestType(
                    this,
                    digest_btn,
                    loop_btn,
                    play_btn,
                    slow_btn,
                    startProgressButton,
                    fullscreenPlayState,
                    text_H,
                    text_M,
                    text_s,
                    text_ms,
                    type
                )
            }

            // The seekbar is drawn only if it was shown before fullscreen. It lies along the top
            // edge of the bar and is controller_width wide.
            if (isShowSeekBar) {
                // With sizeScale 2.0 the bar is 6 high and the knob 26 across with radius 13;
                // touchRadius below is 52.
                val seekbarHeight = sizeCompensation(sizeScale, 3.0)
                val knobSize = sizeCompensation(sizeScale, 13.0)
                val knobRadius = knobSize / 2.0
                val seekbarPoint = PointD(controller_left, bar_top)
                val seekbarSize = SizeD(controller_width, seekbarHeight)
                val position = mapOf("x" to seekbarPoint.x.toFloat(), "y" to seekbarPoint.y.toFloat())
                val size = mapOf("width" to seekbarSize.width.toFloat(), "height" to seekbarSize.height.toFloat())
                // Fully transparent, so the frame around the seekbar is invisible.
                val clearColor = mapOf("red" to 0.0f, "green" to 0.0f, "blue" to 0.0f, "alpha" to 0.0f)
                val progressColor = mapOf("red" to 0.11764706f, "green" to 0.39215687f, "blue" to 0.8627451f, "alpha" to 1.0f)
                val barColor = mapOf("red" to 0.7647059f, "green" to 0.7647059f, "blue" to 0.7647059f, "alpha" to 1.0f)
                val noPadding = mapOf("top" to 0.0f, "left" to 0.0f, "bottom" to 0.0f, "right" to 0.0f)
                val frame = mapOf(
                    "type" to "Rect",
                    "lineWidth" to 0.0f,
                    "lineColor" to clearColor,
                    "fillColor" to clearColor,
                    "cornerRadius" to 0.0f
                )
                val foreground = mapOf(
                    "type" to "Rect",
                    "lineWidth" to 0.0f,
                    "lineColor" to progressColor,
                    "fillColor" to progressColor,
                    "padding" to noPadding,
                    "cornerRadius" to 0.0f
                )
                val background = mapOf(
                    "type" to "Rect",
                    "lineWidth" to 0.0f,
                    "lineColor" to barColor,
                    "fillColor" to barColor,
                    "padding" to noPadding,
                    "cornerRadius" to 0.0f
                )
                val touchRadius = (knobSize * 2.0).toFloat()
                val bar = mapOf(
                    "foreground" to foreground,
                    "background" to background,
                    "touchRadius" to touchRadius,
                    "isAnimation" to true
                )
                val radius = knobRadius.toFloat()
                val knobNormal = mapOf(
                    "type" to "Circle",
                    "lineWidth" to 0.0f,
                    "lineColor" to progressColor,
                    "fillColor" to progressColor,
                    "radius" to radius
                )
                val knobSelected = mapOf(
                    "type" to "Circle",
                    "lineWidth" to 0.0f,
                    "lineColor" to progressColor,
                    "fillColor" to progressColor,
                    "radius" to radius
                )
                val knob = mapOf(
                    "normal" to knobNormal,
                    "selected" to knobSelected,
                    "touchRadius" to touchRadius,
                    "notExceedBar" to false,
                    "isAnimation" to true
                )
                // The seekbar starts hidden.
                val option = mapOf("isHidden" to true)
                val layerOption = mapOf(
                    "layerName" to VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME,
                    "gestureEventPropagation" to false
                )
                m_canvasController.drawSeekbar(position, size, frame, bar, knob, option, layerOption, null)
                // Starts the 33 ms seekbar refresh timer unless one is already running.
                startSeekbarTimer()
            }
            // Back press and the shrink button run the same teardown, setFullscreenFullscreenEnd.
            // Both set isFullscreenClosed before removing the two fullscreen layers, then restore
            // the layout with the aspect read before fullscreen and answer the call.
            Common_Utils.setBackPressEvent(FullscreenEndAction(isFullscreenClosed, fullscreenPlayState, this, logHeader, callbackInterface, aspect,
                play_btn, slow_btn, videoID, startProgressButton, text_H, text_M, text_s, text_ms, callbackEnable))
            // The navigation bar is hidden again each time the window regains focus.
            // setFullscreenFullscreenEnd clears this handler.
            Common_Utils.setWindowFocusChangedEvent { hasFocus: Boolean ->
                if (hasFocus) {
                    Common_Utils.hideNavigationBar(m_activity)
                }
            }
            // Gets the same teardown as the back press, but only when the shrink button exists.
            resolution_btn?.setClickEvent(FullscreenEndButtonAction(isFullscreenClosed, fullscreenPlayState, this, logHeader, callbackInterface, aspect,
                play_btn, slow_btn, videoID, startProgressButton, text_H, text_M, text_s, text_ms, callbackEnable))
            // Success is only logged here; the call is answered through callbackInterface when
            // fullscreen ends.
            isSuccess = true
        } catch (e: Exception) {
            // Only logged; callbackInterface gets no error for exceptions.
            Log.e(logHeader, "Exception : " + e)
        } finally {
            Log.d(logHeader, "end [" + isSuccess + "]")
        }
    }

    /**
     * Start-up state reported by playerStartCheck. It is booting while the start lock is held or
     * the player is not ready, run once it is ready, and error on failure.
     */
    enum class StartUpStatus
    {
        run,
        booting,
        error,
    }


    /**
     *　停止処理(メインスレッド)
     */
    fun close(playerOnly: Boolean = false): Deferred<Boolean>
    {
        // Runs on the main dispatcher in a fresh scope, so the caller must await the Deferred to
        // know that closing has finished. doClose (TargetControllerClose.kt) closes both players
        // and, unless playerOnly, the seekbar timer, canvas and views; false means a step failed.
        return CoroutineScope(Dispatchers.Main).async { doClose(playerOnly) }
    }

    /**
     *　プレーヤ開始状態確認
     *
     * @param callbackContext ネイティブ⇒cordovaチャネル
     * @param apiInfo カメラAPI情報
     *
     * @return プレーヤ状態
     */
    public suspend fun isPlayerStart(callbackContext: CallbackContext?, apiInfo: APIInfo?, isSendCallback:Boolean = true): Boolean
    {
        //関数名
        val method = Common_Utils.createLogHeader(s_ClassName, "isPlayerStart")

        //プレーヤが起動中か?
        if (m_startWaitLock.isLocked)
        {
            //待機する
            Log.d(method, "start - [${Thread.currentThread().name}] waiting...")
            // withLock with an empty block takes the lock and releases it at once, so this only
            // waits until the start-up coroutine has released m_startWaitLock.
            m_startWaitLock.withLock{}
            Log.d(method, "start waiting...end")
        }

        // Checked after waiting, so the type set by the start-up that just finished is the one
        // used.
        if (m_playerType == PlayerType.Video)
        {
            //ビデオ再生

            //プレーヤが開始済みか確認する
            if (!m_videoPlayer.isStart())
            {
                // The error is sent only when asked for and both callbackContext and apiInfo are
                // present. False is returned either way.
                if (true == isSendCallback)
                {
                    if ((null != callbackContext) && (null != apiInfo))
                    {
                        //プレーヤが開始されていない
                        callbackContext.error(Common_Utils.createCordovaCallbackResponce(
                            ErrorCode.Internal,
                            apiInfo,
                            "プレーヤがまだ起動していません"
                        ))
                    }
                }
                return false
            }
        }
        else if (m_playerType == PlayerType.Camera)
        {
            //開始待ち

            //プレーヤが開始済みか確認する
            if (!m_cameraPlayer.cameraStartUpWait().await())
            {
                if (true == isSendCallback)
                {
                    if ((null != callbackContext) && (null != apiInfo))
                    {
                        //プレーヤが開始されていない
                        callbackContext.error(
                            Common_Utils.createCordovaCallbackResponce(
                            ErrorCode.Internal,
                            apiInfo,
                            "プレーヤがまだ起動していません"
                        ))
                    }
                }
                return false
            }
        }

        // True after a started video player, or after a camera whose start-up wait completed
        // successfully.
        return true
    }


    /**
     *　プレーヤ状態
     *
     * @return プレーヤ状態
     */
    public fun playerStartCheck(): StartUpStatus
    {
        // A non-suspending snapshot: it reports booting while the start lock is held, without
        // waiting.
        if (m_startWaitLock.isLocked)
        {
            //再生準備中
            return TargetController.StartUpStatus.booting
        }

        //プレーヤチェック
        if (m_playerType == TargetController.PlayerType.Video)
        {
            //ビデオプレーヤ
            val videoPlayer: ExoPlayerController? = m_videoPlayer.m_player
            // A video player not yet created counts as booting; otherwise its own m_startUpStatus
            // is returned.
            if (null != videoPlayer)
            {
                //起動状態
                return videoPlayer.m_startUpStatus
            }
            else
            {
                //再生準備中
                return TargetController.StartUpStatus.booting
            }
        }
        else if (m_playerType == TargetController.PlayerType.Camera)
        {
            //カメラの状態

            val cameraState: CameraPlayer.CameraState = m_cameraPlayer.m_cameraState
            // Run, Restart and Retry count as run; StartUp, StartUpdate and Idle count as booting;
            // Error counts as error.
            when(cameraState)
            {
                CameraPlayer.CameraState.Run ->
                    return TargetController.StartUpStatus.run
                CameraPlayer.CameraState.StartUp ->
                    return TargetController.StartUpStatus.booting
                CameraPlayer.CameraState.Restart ->
                    return TargetController.StartUpStatus.run
                CameraPlayer.CameraState.StartUpdate ->
                    return TargetController.StartUpStatus.booting
                CameraPlayer.CameraState.Retry ->
                    return TargetController.StartUpStatus.run
                CameraPlayer.CameraState.Idle ->
                    return TargetController.StartUpStatus.booting
                CameraPlayer.CameraState.Error ->
                    return TargetController.StartUpStatus.error
            }
        }

        return StartUpStatus.error
    }

    /**
     *　プレーヤ終了可能状態確認
     *
     * @param callbackContext ネイティブ⇒cordovaチャネル
     * @param apiInfo カメラAPI情報
     *
     * @return 終了可能状態
     */
    public suspend fun canPlayerExit(callbackContext: CallbackContext, apiInfo: APIInfo): Boolean
    {
        //関数名
        val method = Common_Utils.createLogHeader(s_ClassName, "canPlayerExit")

        //プレーヤが起動中か?
        if (m_startWaitLock.isLocked)
        {
            //待機する
            Log.d(method, "start - [${Thread.currentThread().name}] waiting...")
            // Waits the same way as isPlayerStart, but always sends the error when the player
            // cannot exit.
            m_startWaitLock.withLock{}
            Log.d(method, "start waiting...end")
        }

        // For video, exiting requires only that the player has started.
        if (m_playerType == PlayerType.Video)
        {
            //ビデオ再生

            //プレーヤが開始済みか確認する
            if (!m_videoPlayer.isStart())
            {
                //プレーヤが開始されていない
                callbackContext.error(Common_Utils.createCordovaCallbackResponce(
                    ErrorCode.Internal,
                    apiInfo,
                    "プレーヤがまだ起動していません")
                )
                return false
            }
        }
        else if (m_playerType == PlayerType.Camera)
        {
            //カメラ再生

            //プレーヤが終了可能か確認する
            if (!m_cameraPlayer.canCameraExit().await())
            {
                //プレーヤが開始されていない
                callbackContext.error(Common_Utils.createCordovaCallbackResponce(
                    ErrorCode.Internal,
                    apiInfo,
                    "プレーヤがまだ起動していません")
                )
                return false
            }
        }
        return true
    }

    /**
     *　ビューの表示を行うための準備完了通知を待つ
     */
    public suspend fun viewStartWait()
    {
        //関数名
        val method = Common_Utils.createLogHeader(s_ClassName, "viewStartWait")

        //プレーヤが起動中か?
        if (m_startWaitLock.isLocked)
        {
            //待機する
            Log.d(method, "start - [${Thread.currentThread().name}] waiting...")
            // Waits for the whole start-up, not only for the view.
            m_startWaitLock.withLock{}
            Log.d(method, "start waiting...end")
        }
    }

    /**
     *　初回setting等でのビューの生成処理を行うための準備完了通知を待つ
     */
    public suspend fun initViewStartWait()
    {
        //関数名
        val method = Common_Utils.createLogHeader(s_ClassName, "initViewStartWait")

        // Waits only on the view lock, which initView releases once the view exists, so this can
        // return before the player is created.
        if (m_startViewWaitLock.isLocked)
        {
            //待機する
            Log.d(method, "start - [${Thread.currentThread().name}] init view waiting...")
            m_startViewWaitLock.withLock{}
            Log.d(method, "start init view waiting...end")
        }
    }

    public fun isViewStartWait(): Boolean
    {
        // Reports the start lock, not the view lock, and does not suspend.
        return m_startWaitLock.isLocked
    }

    /**
     * ビューの生成を待つ(ブロッキング)
     */
    @Throws(InterruptedException::class)
    public fun viewCreateWait()
    {
        // runBlocking blocks the calling thread until the view lock is free. In initView that lock
        // is released only after initViewInner has run on the Main dispatcher.
        runBlocking {
            if (m_startViewWaitLock.isLocked)
            {
                m_startViewWaitLock.withLock {}
            }
        }
    }

    // seekbar update timer-task
    inner class SeekbarUpdateTimerTask : TimerTask() {

      // before positioning seconds of moving images.
      private var m_beforeTime: Double = -1.0

      /**
       * Each tick starts updateSeekbarTick in a new Default-dispatcher scope and returns without
       * waiting, so a slow update can overlap the next tick.
       */
      override fun run() {
        // コルーチン処理
        CoroutineScope(Default).async {
          updateSeekbarTick()
        }
      }
    }

    /**
     * change display-size.
     *
     * @return true : success
     */
    fun resizeAll(): Boolean {

      // log-header
      val methodName = "resizeAll"
      // Resizes the active player first and the canvas second. The first failure stops the
      // sequence with false.
      val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
      Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

      var result: Boolean = false
      try {
        // video
        if (m_playerType == PlayerType.Video) {
          // Called without an argument here, while the fullscreen code passes 0 or the saved
          // aspect.
          result = m_videoPlayer.resize()
          // check result
          if (!result) {
            Log.d(logHeader, "end [" + result + "]")
            return false
          }
        }
        // capture
        else if (m_playerType == PlayerType.Camera) {
          result = m_cameraPlayer.resize()
          // check result
          if (!result) {
            Log.d(logHeader, "end [" + result + "]")
            return false
          }
        }
        // canvas
        result = m_canvasController.resize()
        // check result
        if (!result) {
          Log.d(logHeader, "end [" + result + "]")
          return false
        }

        // Reached only when the player resize and the canvas resize both succeeded.
        Log.d(logHeader, "end [" + result + "]")
        return result
      } catch (ex: Exception) {
        // Exceptions are logged and turned into false.
        Log.e(logHeader, "Exception : $ex")
        Log.d(logHeader, "end [false]")
        return false
      } catch (th: Throwable) {
        // errors are logged and passed on
        Log.d(logHeader, "end [" + result + "]")
        throw th
      }
    }


    /**
     * change size.
     *
     * @param size sizeデータ
     * @return true : success
     */
    fun changeSize(size: Map<String, Any>): Deferred<Boolean> {
      // async
      return CoroutineScope(Main).async {
        // log-header
        val methodName = "changeSize"
        // Runs on the Main dispatcher in a new scope; the caller gets a Deferred to await.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        try {
          // && short-circuits, so resizeAll runs only when the view controller accepted the new
          // size. A refused size returns false without resizing.
          val result = m_viewController.changeSize(size) && resizeAll()

          Log.d(logHeader, "end [$result]")
          return@async result
        } catch (ex: Exception) {
          Log.e(logHeader, "Exception : $ex")
          Log.d(logHeader, "end [false]")
          return@async false
        } catch (th: Throwable) {
          Log.d(logHeader, "end [false]")
          throw th
        }
      }
    }

    /**
     * change initial-display-position.
     *
     * @param to initial-display-position
     * @return true : success
     */
    fun changeDisplayPosition(to: Map<String, Any>): Deferred<Boolean> {
      // async
      return CoroutineScope(Main).async {
        // log-header
        val methodName = "changeDisplayPosition"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        try {
          // Same pattern as changeSize: resizeAll runs only after the view controller has moved
          // the initial display position.
          val result = m_viewController.changeDisplayPosition(to) && resizeAll()

          Log.d(logHeader, "end [$result]")
          return@async result
        } catch (ex: Exception) {
          Log.e(logHeader, "Exception : $ex")
          Log.d(logHeader, "end [false]")
          return@async false
        } catch (th: Throwable) {
          Log.d(logHeader, "end [false]")
          throw th
        }
      }
    }

    /**
     * change position.
     *
     * @param to positionデータ
     * @return true : success
     */
    fun changePosition(to: Map<String, Any>): Deferred<Boolean> {
      // async
      return CoroutineScope(Main).async {
        // log-header
        val methodName = "changePosition"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        try {
          // resizeAll runs only when the view controller accepted the new position.
          val result = m_viewController.changePosition(to) && resizeAll()

          Log.d(logHeader, "end [$result]")
          return@async result
        } catch (ex: Exception) {
          Log.e(logHeader, "Exception : $ex")
          Log.d(logHeader, "end [false]")
          return@async false
        } catch (th: Throwable) {
          Log.d(logHeader, "end [false]")
          throw th
        }
      }
    }

    /**
     * レイアウトサイズ順次拡大　（ピッチアウト、ピッチイン）
     *
     * @param scale 倍率
     * @param displayPosition display position
     * @return true : success  false : fail
     */
    fun ZoomDisplay(scale: Double, displayPosition: Map<String, Any>): Deferred<Boolean> {
      // async
      return CoroutineScope(Main).async {
        // log-header
        val methodName = "changePosition"
        // Log lines from this method carry the changePosition header.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        try {
          // The zoom is applied to the view first; the players and the canvas are resized only
          // when that succeeds.
          val result = m_viewController.ZoomDisplay(scale, displayPosition) && resizeAll()

          Log.d(logHeader, "end [$result]")
          return@async result
        } catch (ex: Exception) {
          Log.e(logHeader, "Exception : $ex")
          Log.d(logHeader, "end [false]")
          return@async false
        } catch (th: Throwable) {
          Log.d(logHeader, "end [false]")
          throw th
        }
      }
    }


    /**
     * set startTime & endTime.
     *
     * @param start 再生開始位置(秒)
     * @return true : success
     */
    fun setPlayTimeRange(
      start: Double,
      end: Double,
      options: Map<String, Any>?
    ): Deferred<Boolean> {
      // async
      return CoroutineScope(Main).async {
        // log-header
        val methodName = "changePosition"
        // Log lines from this method also carry the changePosition header.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        try {
          m_videoPlayer.setPlayTimeRange(start, end)
          // 再生準備中の場合
          options?.let { opts ->
            opts["currentTime"]?.let {
              // currentTime must be a Double; any other type throws, and the Deferred then yields
              // false.
              val time = it as Double
              // Seeks only inside the new range, where an end of 0.0 means no upper bound. With
              // start 10 and end 0, a time of 50 seeks; with end 30 it does not, and neither does
              // a time of 5.
              if (start <= time && (end == 0.0 || time <= end)) {
                m_videoPlayer.seekPlayer(time, false)
              }
            }

          }

          // The canvas gets the start, end and limit flag read back from the player after
          // setPlayTimeRange, not the raw arguments.
          m_canvasController.syncTimeRange(
            m_videoPlayer.getMovieStartTime(),
            m_videoPlayer.getMovieEndTime(),
            m_videoPlayer.isEndTimeLimit()
          )

          Log.d(logHeader, "end [true]")
          return@async true
        } catch (ex: Exception) {
          Log.e(logHeader, "Exception : $ex")
          Log.d(logHeader, "end [false]")
          return@async false
        } catch (th: Throwable) {
          Log.d(logHeader, "end [false]")
          throw th
        }
      }
    }

    /**
     * get player-view.
     *
     * @return player-view
     */
    fun getPlayerView(): ViewController.TextureViewResult? {
      // Returns the texture view result of the active player.
      if (m_playerType == PlayerType.Video) {
        return m_videoPlayer.getTextureView()
      } else if (m_playerType == PlayerType.Camera) {
        return m_cameraPlayer.getTextureView()
      } else {
        return null
      }
    }


    /**
     * @return the m_seekbarUpdateTimer
     */
    fun getM_seekbarUpdateTimer(): Timer? {
      return m_seekbarUpdateTimer
    }

    /**
     * @param m_seekbarUpdateTimer the seekbarUpdateTimer to set
     */
    fun setM_seekbarUpdateTimer(m_seekbarUpdateTimer: Timer?) {
      this.m_seekbarUpdateTimer = m_seekbarUpdateTimer
    }


    /**
     * Does nothing while a timer exists, so repeated calls keep a single timer.
     */
    fun startSeekbarTimer() {
      // Timerがnullの場合のみ実行
      if (m_seekbarUpdateTimer == null) {
        // The first tick runs at once and then every 33 ms, on the timer's own thread.
        m_seekbarUpdateTimer = Timer()
        // Timer開始
        m_seekbarUpdateTimer?.schedule(SeekbarUpdateTimerTask(), 0, 33)
      }

    }

    fun stopSeekbarTimer() {
      if (m_seekbarUpdateTimer != null) {
        // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
        // startSeekbarTimer creates a new timer.
        m_seekbarUpdateTimer!!.cancel()
        setM_seekbarUpdateTimer(null)
      }
    }


    fun startTrackingSuspend(isPlayerStop: Boolean = false):Deferred<Boolean>{
      return CoroutineScope(Default).async{
        // Runs on the Default dispatcher, so startTrackingSuspend (StartTrackingSuspend.kt) does not
        // run on the main thread.
        return@async startTrackingSuspend(this@TargetController, isPlayerStop)
      }
    }


    /**
     * Runs on the Default dispatcher in a new scope. Any existing tracking controller is shut down
     * through reflection, then startTrackingPrepare is started on the Main dispatcher.
     */
    fun startTracking(rectList: List<Map<String, Any?>>, options: Map<String, Any?>, apiCallbackInterface: ApiCallbackInterface): Deferred<Boolean> = CoroutineScope(Dispatchers.Default).async {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "startTracking")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
        try {
            // トラッキング終了
            m_trackingController?.let { trackingController ->
                // 使用終了
                val mSuspend = trackingController.javaClass.methods.firstOrNull {
                    // The first public method named suspend, if there is one, is called through
                    // invokeSuspend; having no such method is not an error.
                    it.name == "suspend"
                }
                mSuspend?.invokeSuspend(trackingController)
                // クローズ、解放
                val mClose = trackingController.javaClass.getMethod("close")
                // getMethod throws NoSuchMethodException when there is no public close method. The
                // catch then returns false, and m_trackingController keeps its old value.
                mClose.invoke(trackingController)
                // Cleared only after close has returned.
                m_trackingController = null
            }
            // トラッキング開始
            CoroutineScope(Dispatchers.Main).async {
                // The casts are unchecked, so the element types of the lists and maps are not
                // verified here.
                startTrackingPrepare(this@TargetController, rectList as List<Map<String, Any>>, options as Map<String, Any>, apiCallbackInterface)
            }
            Log.d(logHeader, "end [" + true + "]")
            // True only means the tracking start was handed to the main thread. startTrackingPrepare
            // is not awaited, so its outcome never affects this result.
            return@async true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [" + false + "]")
        } catch (e: Throwable) {
            Log.d(logHeader, "end [" + false + "]")
            throw e
        }
        // Reached only after an Exception.
        return@async false
    }

    fun pinchToCamera(scale: Float): Unit{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "pinchToCamera")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
        try {
            // PlayerType判定
            if(m_playerType != PlayerType.Camera){
                // A no-op for the video player; only a camera target is zoomed.
                Log.d(logHeader, "end [" + false + "]")
                return
            }
            m_cameraPlayer.pinchToCamera(scale)
            Log.d(logHeader, "end [" + true + "]")
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [" + false + "]")
        } catch (e: Throwable) {
            Log.d(logHeader, "end [" + false + "]")
            throw e
        }
    }

    fun scaleSetCamera(scale: Float): Unit{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "scaleSetCamera")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
        try {
            // PlayerType判定
            if(m_playerType != PlayerType.Camera){
                Log.d(logHeader, "end [" + false + "]")
                return
            }
            // Like pinchToCamera, this applies only to a camera target.
            m_cameraPlayer.scaleSetCamera(scale)
            Log.d(logHeader, "end [" + true + "]")
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [" + false + "]")
        } catch (e: Throwable) {
            Log.d(logHeader, "end [" + false + "]")
            throw e
        }
    }

    fun setCameraZoomMax(zoomMax: Float): Unit{
        // Stored even when the target is not a camera.
        m_cameraPlayer.m_maxZoomUser = zoomMax
    }

    fun getCameraZoom(): Float{
        // Returns 1 when the target is not a camera.
        if(m_playerType != PlayerType.Camera){
            return 1f
        }
        return m_cameraPlayer.m_nowZoom
    }

    /**
     * Viewing record of one fullscreen movie: its target and play_list_id, the seconds it was on
     * screen and its stopwatch runs. setFullscreenChangeMovie replaces it with a new one on every
     * switch. Timing starts at construction, because isView starts true and viewStartTime is the
     * creation time.
     */
    class FullscreenPlayState(_target: String, _play_list_id: String) {
        val target: String = _target
        val play_list_id: String = _play_list_id
        var stopwatchStates: MutableList<StopWatchState> = mutableListOf()
        var isView: Boolean = true
        var viewTime: Double = 0.0
        var viewStartTime: Date = Date()

        /**
         * Adds the seconds since the last start and stops timing; a second call adds nothing.
         * Started at 1000 ms and stopped at 4500 ms, it adds 3.5.
         */
        fun viewStop() {
            if (isView) {
                isView = false
                // 表示時間(秒)を加算
                viewTime += (Date().time - viewStartTime.time) / 1000.0
            }
        }

        /**
         * Restarts timing only when stopped, so repeated calls do not reset the start time.
         */
        fun viewStart() {
            if (!isView) {
                isView = true
                viewStartTime = Date()
            }
        }

        var isStopwatchStart: Boolean = false
        var stopwatchStartTime: Double = 0.0
        var stopwatchLastTime: Double = 0.0

        /**
         * Ignored while a run is in progress. A new run starts with its start and last time equal.
         */
        fun stopwatchStart(startTime: Double) {
            if (!isStopwatchStart) {
                isStopwatchStart = true
                stopwatchStartTime = startTime
                stopwatchLastTime = startTime
            }
        }

        /**
         * Ignored when no run is in progress.
         */
        fun stopwatchUpdateLastTime(lastTime: Double) {
            if (isStopwatchStart) {
                stopwatchLastTime = lastTime
            }
        }

        /**
         * Ends the run and records it with a measurement of last minus start, so start 12.5 and
         * last 20.0 give 7.5. Does nothing when no run is in progress.
         */
        fun stopwatchStop() {
            if (isStopwatchStart) {
                isStopwatchStart = false
                stopwatchStates.add(StopWatchState(stopwatchStartTime, stopwatchLastTime, stopwatchLastTime - stopwatchStartTime))
            }
        }

        /**
         * One map per recorded run, in recording order, with each value in Double.toString form,
         * for example "7.5".
         */
        fun getStopwatchParam(): List<Map<String, String>> {
            val list = mutableListOf<Map<String, String>>()
            for (state in stopwatchStates) {
                list.add(mapOf(
                    "start_time" to state.start_Time.toString(),
                    "stop_time" to state.stop_time.toString(),
                    "measurement_time" to state.measurement_time.toString()
                ))
            }
            return list
        }

        data class StopWatchState(val start_Time: Double, val stop_time: Double, val measurement_time: Double)
    }

    /**
     * The fullscreen helpers take the controller as an explicit argument, named self, owner or
     * target.
     */
    companion object {
        /** クラス名 */
        internal val s_ClassName: String = TargetController::class.java.name

        /**
         * The flag receives setFullscreen's callbackEnable, and nothing is sent when it is false.
         * Otherwise viewing time is stopped and a callListener success carries the target, the
         * play_list_id, the stopwatch runs and the viewing seconds.
         */
        private fun setFullscreenSendPlayState(isFullscreen: Boolean, param: Ref.ObjectRef<*>, callbackId: ApiCallbackInterface) {
            if (!isFullscreen) {
                return
            }

            val playParam = param.element as FullscreenPlayState
            playParam.viewStop()
            callbackId.onSuccess(VideoPlayer_Content.ErrorCode.Success, "callListener", true,
                Common_Utils.AddtionalCallback_String("target", playParam.target),
                Common_Utils.AddtionalCallback_String("play_list_id", playParam.play_list_id),
                Common_Utils.AddtionalCallback_List("stopwatch", playParam.getStopwatchParam()),
                Common_Utils.AddtionalCallback_String("viewing_time", playParam.viewTime.toString())
            )
        }

        /**
         * Adds an image from a named drawable to view at the given position and size.
         */
        private fun setFullscreenMakeImageView(owner: TargetController, tag: String, view: RelativeLayout, resource_name: String, x: Double, y: Double, w: Double, h: Double) {
            val image = ImageView(owner.m_context)

            // A missing drawable is only logged, and no view is added.
            val drawable = Common_Utils.getDrawbleBody(resource_name)
            if (drawable != null) {
                image.setImageDrawable(drawable)

                // Position and size are truncated to whole pixels. Placement is by left and top
                // margins inside the parent RelativeLayout.
                val layout = RelativeLayout.LayoutParams(w.toInt(), h.toInt())
                layout.setMargins(x.toInt(), y.toInt(), 0, 0)

                // FIT_XY stretches the image to fill the given box, ignoring the image's own
                // aspect ratio.
                image.scaleType = ImageView.ScaleType.FIT_XY
                image.layoutParams = layout
                view.addView(image)
            } else {
                Log.e(tag, resource_name + " が取得できませんでした")
            }
        }

        /**
         * Returns the same margin in the second and fourth positions: half of what remains of
         * boardSizeH after scaling it by half the canvas height over the limit. With boardSizeH
         * 100, limit 55 and canvas height 88: body 44, rate 0.8, block 80, margin 10. A negative
         * margin becomes 0.
         */
        fun setFullscreenMakePadding(boardSizeH: Ref.DoubleRef, upperSpacingLimit: Double, canvasSize: SizeD): PaddingD {
            val bodyWidth : Double = canvasSize.height/2.0
            val rate : Double = bodyWidth / upperSpacingLimit
            val blockHeight : Double = boardSizeH.element * rate

            var margin = (boardSizeH.element - blockHeight) / 2.0
            if (margin <= 0) margin = 0.0
            return PaddingD(0.0, margin, 0.0, margin)
        }

        /**
         * Shows a dialog titled error with the message and an ok button that only closes it. It
         * needs the activity and the UI thread.
         */
        fun setFullscreenShowPopup(owner: TargetController, message: String) {
            AlertDialog.Builder(owner.m_activity).setTitle("error").setMessage(message).setPositiveButton("ok") { _, _ -> }.create().show()
        }

        /**
         * Creates an empty RelativeLayout at the given position and size inside view and returns
         * it, so children can be added to it.
         */
        private fun setFullscreenMakeRelativeLayout(owner: TargetController, view: RelativeLayout, x: Double, y: Double, w: Double, h: Double): RelativeLayout {
            val view2 = RelativeLayout(owner.m_context)

            val layout = RelativeLayout.LayoutParams(w.toInt(), h.toInt())
            layout.setMargins(x.toInt(), y.toInt(), 0, 0)

            view2.layoutParams = layout
            view.addView(view2)
            return view2
        }


        /**
         * Adds single-line white sans-serif text, cut off with an ellipsis at the end when too
         * long.
         */
        private fun setFullscreenMakeTextView(owner: TargetController, sizeScale: Double, view: RelativeLayout, text: String, x: Double, y: Double, w: Double, h: Double, gravity: Int): TextView {
            val view2 = TextView(owner.m_context)

            view2.text = text

            val layout = RelativeLayout.LayoutParams(w.toInt(), h.toInt())
            layout.setMargins(x.toInt(), y.toInt(), 0, 0)

            view2.layoutParams = layout

            val font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            view2.typeface = font
            view2.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF))

            // The design size of 20 is scaled by sizeScale, and the result is converted to dp.
            val fontDesignSize = 16.0 + 4.0
            // With sizeScale 2.0 the scaled size is 40 before conversion.
            val fontSize = sizeCompensation(sizeScale, fontDesignSize)

            view2.textSize = Common_Utils.convertToDP(fontSize).toFloat()
            view2.gravity = gravity
            view2.maxLines = 1
            view2.ellipsize = TextUtils.TruncateAt.END
            view.addView(view2)

            return view2
        }


        /**
         * Splits seconds into hours, minutes, seconds and hundredths, truncating each. 3723.45
         * shows 1, 02, 03, 45, although floating-point rounding can lower the hundredths by one. A
         * negative time shows its absolute value with a minus on the hour only, so -75.5 shows -0,
         * 01, 15, 50. Hours are not padded.
         */
        fun setFullscreenUpdateViewStopWatchTime(view_hour: TextView, view_minutes: TextView, view_seconds: TextView, view_10msec: TextView, viewTime: Double) {

            var isMinus = false
            var time = viewTime
            if (time < 0) {
                time  = -time
                isMinus = true
            }

            val hour = (time / 3600.0).toInt()
            val min  = ((time - hour * 3600) / 60.0).toInt()
            val sec  = (time - hour * 3600 - min * 60).toInt()
            val msec = ((time - hour * 3600 - min * 60 - sec) * 100).toInt()

            if (isMinus) {
                view_hour.text = "-" + hour
            } else {
                view_hour.text = hour.toString()
            }
            view_minutes.text = String.format("%02d", min)
            view_seconds.text = String.format("%02d", sec)
            view_10msec.text  = String.format("%02d", msec)
        }

        /**
         * Deselects the stopwatch button, shows zero and records the current run, if any, in the
         * play state.
         */
        fun setFullscreenStopwatchOff(button_stopwatch: CustomImageButton, play_param: Ref.ObjectRef<*>,
                                              view_hour: TextView, view_minutes: TextView, view_seconds: TextView, view_10msec: TextView){

            button_stopwatch.changeSelected(false)
            setFullscreenUpdateViewStopWatchTime(view_hour, view_minutes, view_seconds, view_10msec, 0.0)
            (play_param.element as FullscreenPlayState).stopwatchStop()
        }


        fun setFullscreenResetStopWatchTime(target: TargetController, play_param: Ref.ObjectRef<*>, button_stopwatch: CustomImageButton,
                                                    view_hour: TextView, view_minutes: TextView, view_seconds: TextView, view_10msec: TextView){

            // On success the second element is the player time. It becomes the stopwatch origin.
            val (result, currentTime) = target.m_videoPlayer.getCurrentTimeSync(true)
            // When the time cannot be read, the button is deselected and no run starts.
            if (result) {
                target.m_fullscreenStopWatchStartTime = currentTime
                setFullscreenUpdateViewStopWatchTime(view_hour, view_minutes, view_seconds, view_10msec, 0.0)
                (play_param.element as FullscreenPlayState).stopwatchStart(target.m_fullscreenStopWatchStartTime)
            } else {
                button_stopwatch.changeSelected(false)
                setFullscreenUpdateViewStopWatchTime(view_hour, view_minutes, view_seconds, view_10msec, 0.0)
            }
        }

        /**
         * Turns fade-out off on both fullscreen layers, so the controls stay visible.
         */
        fun setFullscreenFadeoutOff(target: TargetController){

            target.m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME, mapOf("isFadeout" to false), true)
            target.m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME, mapOf("isFadeout" to false), true)
        }

        fun setFullscreenFadeoutOn(stopwatch: CustomImageButton, prevFrame: CustomImageButton, nextFrame: CustomImageButton,
                                           nextVideo: CustomImageButton, prevVideo: CustomImageButton, owner: TargetController){

            // Fade-out comes back only when the stopwatch is not selected and none of the four
            // long-press buttons is held; fadeoutAtFirst false is passed with it.
            if (!stopwatch.isSelected() && !prevFrame.isLongPress && !nextFrame.isLongPress && !nextVideo.isLongPress && !prevVideo.isLongPress) {
                owner.m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME, mapOf("isFadeout" to true, "fadeoutAtFirst" to false), true)
                owner.m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME, mapOf("isFadeout" to true, "fadeoutAtFirst" to false), true)
            }
        }


        /**
         * Selects play and resumes at the slow rate when slow is selected, otherwise at 1.0.
         */
        fun setFullscreenPlayAction(play: CustomImageButton, sloPlay: CustomImageButton, target: TargetController){
            play.changeSelected(true)

            if (sloPlay.isSelected()) {
                target.m_videoPlayer.changeRatePlayer(target.m_fullscreen_slowPlayRate, false, true)
            } else {
                target.m_videoPlayer.changeRatePlayer(1.0, false, true)
            }
        }
        
        fun setFullscreenPauseAction(pause: CustomImageButton, target: TargetController){
            pause.changeSelected(false)

            // autoPlay is cleared before pausing.
            target.m_videoPlayer.m_player?.m_parameter?.autoPlay = false
            target.m_videoPlayer.pausePlayer()
        }
    

        /**
         * Resource 1 marks an end of the list: prev shows it at index 0 and next at the last
         * index. With 3 entries, index 0 gives prev 1 and next 0, and index 2 gives prev 0 and
         * next 1; a single entry gives 1 to both.
         */
        private fun setFullscreenChangeNextPrevButtonImage(target: TargetController, previous: CustomImageButton, total: Int,
                                                           next: CustomImageButton){

            if (target.m_fullscreenTargetIndex == 0) {
                previous.changeResourceIndex(1)
            } else {
                previous.changeResourceIndex(0)
            }

            if (target.m_fullscreenTargetIndex >= total - 1) {
                next.changeResourceIndex(1)
            } else {
                next.changeResourceIndex(0)
            }
        }

        /**
         * Moves m_fullscreenTargetIndex one step and switches the player to that entry. Before
         * leaving the old movie it stops the stopwatch and reports the old play state. It then
         * builds the new source, offline or online, starts callChangeMovie in the background and
         * preloads the following entry in the same direction.
         */
        internal fun setFullscreenChangeMovie(self: TargetController, max: Int, end: Ref.BooleanRef, playState: Ref.ObjectRef<FullscreenPlayState>, text:TextView, playListID: Ref.ObjectRef<String>, play:CustomImageButton, nextVideo:CustomImageButton, nextFrame:CustomImageButton, fileService: FileService, tag: String, prevVideo:CustomImageButton, watch:CustomImageButton, hour:TextView, min:TextView, sec:TextView, mSec:TextView, sendPlayState:Boolean, callback:ApiCallbackInterface, frameRate:Ref.DoubleRef, next:Boolean) {
            var next_index:Int
            if (next) {
                // At the last entry, next does nothing at all; the same holds for previous at
                // index 0.
                if (self.m_fullscreenTargetIndex >= max - 1) return
                self.m_fullscreenTargetIndex++
                next_index = self.m_fullscreenTargetIndex + 1
                // next_index is the entry to preload, or -1 when there is none. With 4 entries,
                // going from 1 to 2 gives 3, and going from 2 to 3 gives -1.
                if (next_index >= max) next_index = -1
            }
            else {
                if (self.m_fullscreenTargetIndex < 1) return
                self.m_fullscreenTargetIndex--
                next_index = self.m_fullscreenTargetIndex - 1
                if (next_index < 0) next_index = -1
            }
            // Set before the current movie is stopped. The same flag is later handed to
            // callChangeMovie.
            end.element = true

            // The index has already moved, so the button images, the title and every list lookup
            // below use the new entry. A later error return leaves it moved.
            setFullscreenChangeNextPrevButtonImage(self, prevVideo, max, nextVideo)
            // These steps finish the old movie: its run is recorded, timing stops and, when
            // callbacks are enabled, its state is reported before the state is replaced below.
            setFullscreenStopwatchOff(watch, playState, hour, min, sec, mSec)
            playState.element.viewStop()
            setFullscreenSendPlayState(sendPlayState, playState, callback)
            text.text = self.getFullscreenList(self.m_fullscreenTargetIndex, "text") ?: ""
            // The indicator is shown while the new movie loads.
            self.m_videoPlayer.showIndicator()

            val movieId:String?
            val m3u8Url:String?
            val segmentUrlList:String?
            val movieType:String?
            val movieStartTime:Double
            val movieEndTime:Double
            var offline:Boolean

            val targetUrl = Ref.ObjectRef<String>()
            targetUrl.element = ""
            var id = ""
            val movieState = Ref.ObjectRef<VideoPlayer.MovieState>()
            movieState.element = VideoPlayer.MovieState.Normal
            val startTime = Ref.DoubleRef()
            val endTime = Ref.DoubleRef()
            movieId = self.getFullscreenList(self.m_fullscreenTargetIndex, "play_list")
            m3u8Url = self.getFullscreenList(self.m_fullscreenTargetIndex, "play_listURL")
            segmentUrlList = self.getFullscreenList(self.m_fullscreenTargetIndex, "segmentURL")
            movieType = self.getFullscreenList(self.m_fullscreenTargetIndex, "movieType")
            movieStartTime = self.getFullscreenList(self.m_fullscreenTargetIndex, "timestamp")?.toDouble() ?: 0.0
            movieEndTime = self.getFullscreenList(self.m_fullscreenTargetIndex, "end_timestamp")?.toDouble() ?: 0.0
            offline = self.getFullscreenList(self.m_fullscreenTargetIndex, "isOffline")?.toBoolean() ?: false
            // The !! throws when the new entry has no play_list_id.
            id = self.getFullscreenList(self.m_fullscreenTargetIndex, "play_list_id")!!
            playListID.element = id
            // The Ref is reused, so every holder of it, including the lifecycle actions, now sees
            // the new movie's state.
            playState.element = FullscreenPlayState(self.m_id, playListID.element)
            val signatureInfo = self.getFullscreenSignature(self.m_fullscreenTargetIndex)

            // For a movie switch, syncOffsetTime stays null and syncCurrentTime is 0.0; goOld
            // stays false for online entries.
            val syncOffsetTime = Ref.ObjectRef<Double?>()
            val syncCurrentTime = Ref.ObjectRef<Double?>()
            syncCurrentTime.element = 0.0
            val movieFrameRate = Ref.ObjectRef<Double?>()
            val goOld = Ref.BooleanRef()
            val signature = Ref.ObjectRef<CloudFrontSigunature?>()
            var tempSignature:CloudFrontSigunature? = null
            // Frame rate of the current movie, 30 when the list has none
            self.getFullscreenList(self.m_fullscreenTargetIndex, "framerate")?.toDouble()?.let {
                frameRate.element = it
                movieFrameRate.element = frameRate.element
            } ?: run {
                frameRate.element = 30.0
            }
            // A new movie starts playing on its own only if play is selected or next video or next
            // frame is being long-pressed.
            if (play.isSelected || nextVideo.isLongPress || nextFrame.isLongPress) {
                self.m_videoPlayer.m_player?.m_parameter?.apply {
                    autoPlay = true
                }
            }
            else {
                self.m_videoPlayer.m_player?.m_parameter?.apply {
                    autoPlay = false
                }
            }
            // An offline entry takes its URL, start time and end time from the file service's
            // offline record for the play_list_id.
            if (offline) {
                val offlineInfo = fileService.getOfflineInfo(playListID.element)
                if (!offlineInfo.result) {
                    Log.e(tag, "動画初期化失敗 list[${self.m_fullscreenTargetIndex}] [play_list_id] error")
                    setFullscreenShowPopup(self, "Failed to initialize the player. Please try again later.")
                    return
                }
                targetUrl.element = offlineInfo.url
                movieState.element = VideoPlayer.MovieState.Offline
                startTime.element = offlineInfo.starttime
                endTime.element = offlineInfo.endtime
                // A version of 1 or below sets goOld: version 1 gives true and version 2 gives
                // false.
                goOld.element = offlineInfo.version.toDouble() <= 1.0
                setFullscreenChangeMovieCallChangeMovie(self, targetUrl, movieState, signature, startTime, endTime, syncOffsetTime, syncCurrentTime, movieFrameRate, goOld, end, tag)
            }
            else {
                // An online entry needs at least one URL source and a movie type. A failed check
                // shows the error popup and returns without switching the player.
                if (movieId == null && m3u8Url == null && segmentUrlList == null) {
                    Log.e(tag, "動画初期化失敗 list[${self.m_fullscreenTargetIndex}] parameters error")
                    setFullscreenShowPopup(self, "Failed to initialize the player. Please try again later.")
                    return
                }
                if (movieType == null) {
                    Log.e(tag, "動画初期化失敗 list[${self.m_fullscreenTargetIndex}] [movietype] notthing")
                    setFullscreenShowPopup(self, "Failed to initialize the player. Please try again later.")
                    return
                }
                val res = Common_Utils.UrlCheck(movieId, m3u8Url, segmentUrlList, movieType, fileService.getLocalServerUrl())
                if (res.result) {
                    targetUrl.element = res.targetUrl
                    // As in initView, a query signature is split off the URL and wins over the
                    // entry's signature list.
                    tempSignature = CloudFrontSigunature.create_toQueryURL(res.targetUrl)
                    if (tempSignature != null) {
                        targetUrl.element = targetUrl.element.split("?")[0]
                    }
                    movieState.element = res.movieState
                    signature.element = if (tempSignature != null) {
                        tempSignature
                    } else {
                        signatureInfo?.let {
                            CloudFrontSigunature.create_toArray(it)
                        }
                    }
                    startTime.element = movieStartTime
                    endTime.element = movieEndTime
                    setFullscreenChangeMovieCallChangeMovie(self, targetUrl, movieState, signature, startTime, endTime, syncOffsetTime, syncCurrentTime, movieFrameRate, goOld, end, tag)
                }
                else {
                    Log.e(tag, "動画初期化失敗 list[${self.m_fullscreenTargetIndex}] [urls] error")
                    setFullscreenShowPopup(self, "Failed to initialize the player. Please try again later.")
                    return
                }
            }
            // Reads the frame rate for the current index again after the switch has been started.
            self.getFullscreenList(self.m_fullscreenTargetIndex, "framerate")?.toDouble()?.let {
                frameRate.element = it
            } ?: run {
                frameRate.element = 30.0
            }
            // Preload the movie that follows in the current direction
            if (next_index >= 0) {
                // The preload entry is read the same way as the current one, but its failures
                // raise no error.
                val nextMovieId = self.getFullscreenList(next_index, "play_list")
                val nextM3u8Url = self.getFullscreenList(next_index, "play_listURL")
                val nextSegmentUrlList = self.getFullscreenList(next_index, "segmentURL")
                val nextMovieType = self.getFullscreenList(next_index, "movieType")
                val nextMovieStartTime = self.getFullscreenList(next_index, "timestamp")?.toDouble() ?: 0.0
                var nextMovieEndTime = self.getFullscreenList(next_index, "end_timestamp")?.toDouble() ?: 0.0
                val nextPlayListId = self.getFullscreenList(next_index, "play_list_id")
                val nextSignatureInfo = self.getFullscreenSignature(next_index)
                var nextPlayerState = VideoPlayer.MovieState.Normal
                val nextOffline = self.getFullscreenList(next_index, "isOffline")?.toBoolean() ?: false
                var nextStartTime = 0.0
                var nextSignature:SignatureInfo? = null
                // url and goOld flag of the next movie, null when it can't be played
                val nextRes = if (nextOffline) {
                    if (nextPlayListId != null) {
                        val nextOfflineInfo = fileService.getOfflineInfo(nextPlayListId)
                        if (nextOfflineInfo.result) {
                            nextPlayerState = VideoPlayer.MovieState.Offline
                            nextStartTime = nextOfflineInfo.starttime
                            nextMovieEndTime = nextOfflineInfo.endtime
                            Pair(nextOfflineInfo.url, nextOfflineInfo.version.toDouble() <= 1.0)
                        }
                        else null
                    }
                    else null
                }
                else if ((nextMovieId != null || nextM3u8Url != null || nextSegmentUrlList != null) && nextMovieType != null) {
                    val nextCheck = Common_Utils.UrlCheck(nextMovieId, nextM3u8Url, nextSegmentUrlList, nextMovieType, fileService.getLocalServerUrl())
                    if (nextCheck.result) {
                        var nextTargetUrl = nextCheck.targetUrl
                        val nextTempSignature = CloudFrontSigunature.create_toQueryURL(nextCheck.targetUrl)
                        if (nextTempSignature != null) {
                            nextTargetUrl = nextTargetUrl.split("?")[0]
                        }
                        nextPlayerState = nextCheck.movieState
                        nextSignature = if (nextTempSignature != null) {
                            nextTempSignature
                        }
                        else {
                            nextSignatureInfo?.let {
                                CloudFrontSigunature.create_toArray(it)
                            }
                        }
                        nextStartTime = nextMovieStartTime
                        Pair(nextTargetUrl, false)
                    }
                    else null
                }
                else null
                // The pair's second value goes into addUrlInfo's third argument, the slot initView
                // fills with isOldType. Live entries are registered but not preloaded, and
                // preloadCheck is started without waiting for its result.
                if (nextRes != null) {
                    fileService.addUrlInfo(nextRes.first, nextSignature, nextRes.second)?.let {
                        if (nextPlayerState != VideoPlayer.MovieState.Live) {
                            self.m_videoPlayer.preloadCheck(it, nextPlayerState, nextStartTime, nextMovieEndTime)
                        }
                    }
                }
            }
        }

        private fun setFullscreenChangeMovieCallChangeMovie(self: TargetController, targetUrl:Ref.ObjectRef<String>, playerState:Ref.ObjectRef<VideoPlayer.MovieState>, signature:Ref.ObjectRef<CloudFrontSigunature?>, startTime:Ref.DoubleRef, endTime:Ref.DoubleRef, syncOffsetTime:Ref.ObjectRef<Double?>, syncCurrentTime:Ref.ObjectRef<Double?>, frameRate:Ref.ObjectRef<Double?>, goOld: Ref.BooleanRef, end:Ref.BooleanRef, tag: String) {
            // callChangeMovie runs in a new Default-dispatcher scope and is not awaited, so the
            // switch completes after this function has returned.
            CoroutineScope(Dispatchers.Default).async {
                callChangeMovie(self, targetUrl, playerState, signature, startTime, endTime, syncOffsetTime, syncCurrentTime, frameRate, goOld, end, tag)
            }
        }

        /**
         * Stores the mode and sets the buttons. none clears digest and shows loop image 0; digest
         * selects digest with loop image 0; loopOne and loopAll clear digest and show loop images
         * 1 and 2.
         */
        private fun setFullscreenChangeDigestType(self: TargetController, digest: CustomImageButton, loop: CustomImageButton, play:CustomImageButton, slow:CustomImageButton, watch:CustomImageButton, playState: Ref.ObjectRef<FullscreenPlayState>, hour:TextView, min:TextView, sec:TextView, mSec:TextView, type: DigestType) {
            self.m_fullscreenDigestType = type
            when(type) {
                DigestType.none -> {
                    digest.changeSelected(false)
                    loop.changeResourceIndex(0)
                }
                DigestType.digest -> {
                    digest.changeSelected(true)
                    loop.changeResourceIndex(0)
                }
                DigestType.loopOne -> {
                    digest.changeSelected(false)
                    loop.changeResourceIndex(1)
                }
                DigestType.loopAll -> {
                    digest.changeSelected(false)
                    loop.changeResourceIndex(2)
                }
            }

            // On the switch from none to a mode, the movie restarts from 0.0 and plays, and one
            // FullscreenDigest event is registered at the entry's playTime, or 0.0 when absent;
            // playTime "12.5" registers time 12.5. A change between two modes updates only the
            // buttons and the stored mode.
            if (!self.m_fullscreenUsePlayTime) {
                if (type != DigestType.none) {
                    self.m_videoPlayer.seekPlayer(0.0, false)
                    setFullscreenPlayAction(play, slow, self)
                    self.m_fullscreenUsePlayTime = true
                    self.m_fullscreenPlayTime = 0.0
                    self.getFullscreenList(self.m_fullscreenTargetIndex, "playTime")?.toDouble()?.let {
                        self.m_fullscreenPlayTime = it
                    }
                    val countList = listOf(mapOf("name" to "FullscreenDigest", "time" to self.m_fullscreenPlayTime))
                    // All existing player events are removed first, so the FullscreenDigest event
                    // is the only one.
                    self.m_videoPlayer.removeAllPlayerEvent()
                    self.m_videoPlayer.addPlayerEvent(countList)

                    // Stopping the stopwatch records its run, and digest playback starts without
                    // one.
                    setFullscreenStopwatchOff(watch, playState, hour, min, sec, mSec)
                }
            }
            else {
                // Switching back to none removes the event and clears the flag; the movie keeps
                // playing from where it is.
                if (type == DigestType.none) {
                    self.m_fullscreenUsePlayTime = false
                    self.m_videoPlayer.removeAllPlayerEvent()
                }
            }
        }

        /**
         * Sizes of the fullscreen layout are given for a scale of 1 and multiplied by the scale
         * worked out from the screen (between 1.2 and 2.0).
         */
        private fun sizeCompensation(scale: Double, value: Double): Double {
            return value * scale
        }

        /**
         * Fullscreen teardown shared by the back press and the shrink button. end is set first,
         * then the lifecycle handlers are removed and the stopwatch run and play state are
         * reported. Only after that are the layers removed and the saved layout restored. Each
         * failing restore step sends an Internal error and returns before the success answer.
         */
        internal fun setFullscreenFullscreenEnd(end: Ref.BooleanRef, playState: Ref.ObjectRef<FullscreenPlayState>, self: TargetController, tag: String, callback:ApiCallbackInterface, aspect:Int?, play:CustomImageButton, slow:CustomImageButton, playListID: Ref.ObjectRef<String>, watch:CustomImageButton, hour:TextView, min:TextView, sec:TextView, mSec:TextView, sendPlayState:Boolean) {
            end.element = true

            Lifecycle_Util.removeActivityStartedHandler("fullscreen_Lifecycle")
            Lifecycle_Util.removeActivityStoppedHandler("fullscreen_Lifecycle")

            setFullscreenStopwatchOff(watch, playState, hour, min, sec, mSec)
            playState.element.viewStop()
            setFullscreenSendPlayState(sendPlayState, playState, callback)
            // Cleared so the player does not start on its own after leaving fullscreen.
            self.m_videoPlayer.m_player?.m_parameter?.apply {
                autoPlay = false
            }

            // With both handlers cleared, a later back press or focus change no longer reaches
            // fullscreen code.
            Common_Utils.setBackPressEvent(null)
            Common_Utils.setWindowFocusChangedEvent(null)
            self.m_viewController.removeLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME, true)
            self.m_viewController.removeLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME, true)
            // The activity is turned back to portrait and the navigation bar is shown before the
            // layout is restored.
            Common_Utils.changeOrientation(Common_Utils.OrientationType.PORTRAIT, self.m_activity)
            Common_Utils.showNavigationBar(self.m_activity)
            if (!self.m_viewController.restoreLayout()) {
                Log.e(tag, "m_viewController.restoreLayout error")
                callback.onError(VideoPlayer_Content.ErrorCode.Internal, "${callback.apiInfo.japanese} に失敗しました")
                return
            }
            self.m_viewController.show()
            self.m_canvasController.showAllLayer()
            // Uses the aspect read before fullscreen started.
            if (!self.m_videoPlayer.resize(aspect)) {
                Log.e(tag, "m_videoPlayer.resize error")
                callback.onError(VideoPlayer_Content.ErrorCode.Internal, "${callback.apiInfo.japanese} に失敗しました")
                return
            }
            if (!self.m_canvasController.resize()) {
                Log.e(tag, "m_canvasController.resize error")
                callback.onError(VideoPlayer_Content.ErrorCode.Internal, "${callback.apiInfo.japanese} に失敗しました")
                return
            }
            // fastPlayStatus is true only when the rate was read and is above 1.1: a rate of 2.0
            // gives true, 1.0 gives false, and a failed read gives false.
            val playRate = self.m_videoPlayer.getPlayRateSync()
            val fastValue = if (playRate.first) {
                playRate.second > 1.1
            } else false

            // The final answer to the setFullscreen call, with the play, slow and fast states and
            // the play_list_id of the movie on screen at the end.
            callback.onSuccess(VideoPlayer_Content.ErrorCode.Success, "success", false,
                Common_Utils.AddtionalCallback_String("playStatus", play.isSelected.toString()),
                Common_Utils.AddtionalCallback_String("slowPlayStatus", slow.isSelected.toString()),
                Common_Utils.AddtionalCallback_String("fastPlayStatus", fastValue.toString()),
                Common_Utils.AddtionalCallback_String("play_list_id", playListID.element)
            )
        }
    }
}
