/*
 * Holds the state of one camera view in a Cordova video plugin: camera2 handles, RTMP stream
 * settings, recording paths and timers, and layout and option values set from JavaScript. A
 * TextureView listener starts camera start-up once its surface exists. An ImageReader listener
 * turns each YUV frame into NV21 for the RTMP encoder. The recorder error listener reports to the
 * start-recording callback, and the end timer suspends the recording. recordingTimerStart arms the
 * elapsed-time and end-of-recording timers, and recordingTimerStop cancels them.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import java.io.File
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaWebView
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.encoder.video.VideoEncoder
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import elnerix.cordova.plugin.rtplibrary.rtmp.RtmpCamera2
import elnerix.cordova.plugin.rtplibrary.util.RecordController
import android.util.Log
import kotlinx.coroutines.Deferred
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.util.Size
import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import java.util.concurrent.TimeUnit
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Build
import android.annotation.SuppressLint
import android.content.ContentUris
import android.database.Cursor
import android.os.Environment
import android.provider.MediaStore
import java.text.SimpleDateFormat
import android.content.ContentValues
import android.media.MediaScannerConnection
import android.net.Uri
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.delay
import elnerix.cordova.plugin.encoder.Frame
import elnerix.cordova.plugin.encoder.utils.yuv.NV21Utils
import kotlin.jvm.internal.Ref

/**
 * Implements ConnectCheckerRtmp. The init block below copies the constructor arguments into the m_
 * fields before any later property initializer that reads them runs.
 * Deprecation warnings are suppressed because the pre-Q path uses
 * getExternalStoragePublicDirectory.
 */
@Suppress("DEPRECATION")
class CameraPlayer(
    _id: String,
    _context: Context,
    _activity: Activity,
    _webView: CordovaWebView,
    _cordovaInterface: CordovaInterface,
    _pluginParent: VideoPlayer_CordovaEntryPoint
):ConnectCheckerRtmp {

    /**
     * 定数
     */
    /**
     * Runs 0 to 3 in recordingSteps; each step bumps it before doing its work, so a repeated call
     * never redoes a finished step.
     */
    //process监听帧率
    // 録画ステップの処理計算
    private var m_recordingStep = 0
    /**
     * Number of elapsed-time callbacks per second. recordingTimerStart sets the period to 1000 /
     * rate ms, so 10 gives 100 ms, and 0 or less turns that timer off.
     */
    var m_listenerFrameRate: Double = 0.0
    var m_aspect = 0
    /**
     * Pairs a lowercase orientation keyword with an angle in degrees, for example portrait with 90
     * and landscaperight with 0.
     * caseString is compared with the lowercased "orientation" option, and angle holds that
     * orientation's rotation in degrees (for example, "portrait" maps to 90).
     */
    enum class OrientationInfo( val caseString: String, val angle: Int)
    {
        Portrait("portrait", 90),
        PortraitUpsideDown("portraitupsidedown", 270),
        LandscapeRight("landscaperight", 0),
        LandscapeLeft("landscapeleft", 180);
    }
    /**
     * Pairs each camera facing value with its lowercase keyword.
     * caseString is compared with the lowercased "position" option; Back is the default set by
     * initView.
     */
    enum class PositionInfo( val caseString: String)
    {
        // caseString holds the lowercase text form of each facing direction.
        Front("front"),
        Back("back");
    }
    //カメラ状態
    /**
     * Restart is set by CameraRetry, Run after a successful start-up and Error on failure.
     * StartUpdate decides which callback cameraStartUpSteps uses.
     */
    // StartUp and StartUpdate are the two states the wait helpers treat as still starting.
    enum class CameraState
    {
        // Lifecycle states held in m_cameraState, which starts at Idle.
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,
        /**
         * reSession and its onConfigured callback set this state whenever they catch an exception.
         */
        Error,
        Restart,
    }

    /**
     * Member
     */
    //インスタンス化される時に
    val m_id: String
    private val m_context: Context
    // Activity for camera operation
    private val m_activity: Activity
    private val m_webView: CordovaWebView
    private val m_cordovaInterface: CordovaInterface
    private val m_pluginParent: VideoPlayer_CordovaEntryPoint
    // 表示先の親ビュー
    internal var m_parentView: ViewController.CustomRelativeLayout? = null
    //カメラ
    // Use TextureView for display
    val m_textureView: TextureView = TextureView(_context)
    // カメラキャプチャセッション
    internal var m_cameraCaptureSession: CameraCaptureSession? = null
    /**
     * Set to null by closeCameraDevice after closing, so a non-null value means the device has not
     * been released here.
     */
    // Camera device information for device operation
    internal var m_cameraDevice: CameraDevice? = null
    /**
     * Preview request that updateZoom edits; while it is null, zoom changes only update m_nowZoom
     * and are not applied.
     */
    // Capture request settings
    private var m_previewRequestBuilder: CaptureRequest.Builder? = null
    /**
     * Source of camera IDs and characteristics; while it is null, setCameraInfo fails at once and
     * returns false.
     */
    // Camera manager
    private var m_cameraManager: CameraManager? = null
    // Picture data output processing
    internal var m_ImageReader: ImageReader? = null
    /**
     * A single permit, so only one holder at a time. Code that acquires it around opening or
     * closing the camera must release it.
     */
    // カメラへのアクセス排他制御
    internal val m_cameraOpenCloseLock = Semaphore(1)
    //RTMP
    private var m_rtmpCamera2: RtmpCamera2? = null
    /**
     * Default of 1000 * 1000 = 1,000,000.
     */
    private var m_RTMPBitrate: Int = 1000 * 1000
    private var m_RTMPUrl: String = ""
    /**
     * Rotation passed to prepareVideo and attached to every encoded Frame, computed in
     * initRtmpCamera2.
     */
    private var m_RTMPAngel = 0
    private var m_RTMPWidth = 0
    private var m_RTMPHeight = 0
    private var m_RTMPEndTime: Double = 0.0
    /**
     * Reset by recordingTimerStart only when m_listenerFrameRate is above 0.
     * recordingObservationTimerTask measures elapsed time from it.
     */
    private var m_recordingStartTime: Date = Date()
    private var m_recordingCurrentTimer: Timer? = null
    private var m_recordingEndTimer: Timer? = null
    // 録画開始時のコールバック
    private var m_startRecordingCallbackInterface: ApiCallbackInterface? = null
    //録画
    /**
     * Destination that saveAndDeleteAppFolder renames the temp recording to when m_saveAppFolder
     * is set.
     */
    var m_recordingFilePath: String = ""
    /**
     * Display name of the copy in the gallery, and the key used to find and delete that copy after
     * a failed write.
     */
    var m_recordingFileName: String = ""
    /**
     * File the recorder writes to; savePhoto and saveAndDeleteAppFolder both read it.
     */
    var m_recordingTempFilePath: String = ""
    //JS処理
    /**
     * The option fields below are overwritten by setOptions and compared against saved copies to
     * decide whether the session must be rebuilt.
     */
    var m_useCamera = true
    var m_useMicrophone = true
    var m_orientation = OrientationInfo.Portrait
    var m_position = PositionInfo.Back
    /**
     * Requested buffer size as "WIDTHxHEIGHT"; setCameraInfo fills it when null or empty and
     * otherwise must find an exact match among the camera's sizes.
     */
    var m_preset = ""
    /**
     * Null or empty means a timestamp-based file name is generated instead.
     */
    var m_fileName = ""
    // 起動を試みるカメラ
    var m_startCameraID = ""
    // 最大
    var m_maxZoom = 1f
    // 現在の倍率
    /**
     * Compared with its saved copy so that updateZoom runs only when the zoom really changed.
     */
    var m_nowZoom = 1f
    // ユーザー指定の最大倍率
    var m_maxZoomUser = 8f
    // 有効画素領域
    var m_activeArraySize = Rect(0, 0, 0, 0)
    /**
     * Buffer dimensions in landscape terms; setViewInfo swaps them for the two portrait
     * orientations. When they are zero, the float divisions give infinity or NaN instead of
     * throwing, so the computed sizes collapse rather than fail.
     */
    /**
     * Passed with m_bufferSizeH to setVideoSize, so the recorded frame matches the preview buffer.
     */
    // Image width
    var m_bufferSizeW: Int = 0
    // Image height
    var m_bufferSizeH: Int = 0
    var m_cameraBaseOrientation = 0
    /**
     * Recording length in seconds. recordingTimerStart turns 30.5 into a one-shot delay of 30500
     * ms, and 0 or less arms no end timer.
     */
    var m_endTime = 0.0
    /**
     * Starts as Idle and close() returns it to Idle; every denied or malformed permission result
     * sets it to Error.
     * pinchToCamera and scaleSetCamera do nothing unless this is Run.
     */
    /**
     * Chooses the callback and the ReSessionType in cameraStartUpSteps; StartUpdate selects the
     * change-option callback and Update, and every other state selects the init callback and
     * Start.
     */
    // Camera state
    var m_cameraState = CameraState.Idle
    var m_isHide = false
    /**
     * Records that a restart was put off while in the background.
     */
    var m_isRestartWait = false
    var m_x = 0.0
    var m_y = 0.0
    var m_w = 0.0
    var m_h = 0.0
    var m_offsetX = 0f
    var m_offsetY = 0f
    var m_viewAngle = 0.0
    var m_croppingType = 0
    var m_fileService: FileService? = null
    /**
     * Both overlay views stay null until setViewInfo is first called with isShowIndicator true;
     * after that they are reused.
     */
    var m_indicatorMask: RelativeLayout? = null
    // インジケーター表示
    var m_indicator: WebView? = null
    var m_saveAppFolder: Boolean = false
    var m_savePhoto: Boolean = false
    /**
     * Assigned only at the very end of a successful initView, so both send methods do nothing
     * until an initView call has succeeded.
     */
    // 初期化処理完了通知用I/F
    var m_initCallbackInterface: ApiCallbackInterface? = null
    // カメラ操作選択肢変更用
    // オプション変更時のコールバック
    var m_changeOptionCallbackInterface: ApiCallbackInterface? = null
    //内部処理制御
    /**
     * Counts how far the start-up sequence has got. Each step increments it before doing its work,
     * so a later call never repeats a finished permission check. Only CameraRetry sets it back,
     * and it sets it to 2.
     */
    // 起動までのスンテップをカウント
    // 起動ステップの処理計算
    private var m_startUpStep = 0
    /**
     * Index of the next step of rtmpStreamingSteps; it runs from 0 to 5 and is reset to 0 only by
     * startRTMPStreaming.
     */
    private var m_RTMPSteps = 0
    private var m_RTMPStreamingEndTimer: Timer? = null
    /**
     * Receives the Retry and Recovery status notices sent from the retry path and the success
     * callback.
     */
    private var m_RTMPCallbackInterface: ApiCallbackInterface? = null
    /**
     * Length of the retry window in seconds, compared with elapsed seconds in retryRTMP; zero or
     * less turns the time-based retry off.
     */
    private var m_RTMPRetryTime: Double = 10.0
    /**
     * Start of the current retry window after start-up, and null whenever no window is open.
     */
    private var m_retryStartTime: Date? = null
    private var m_backgroundThread: HandlerThread? = null
    /**
     * Handler passed to setRepeatingRequest, so capture callbacks for zoom updates are delivered
     * on its thread.
     */
    // Delayed processing execution Handler for camera processing
    internal var m_backgroundHandler: Handler? = null
    internal var m_isCameraStartUp = false
    /**
     * False until the first onConnectionSuccessRtmp, and it selects which retry policy retryRTMP
     * uses.
     */
    private var m_isRTMPStartUp = false
    internal var m_RTMPRetryCount = 0
    var m_retryCount = 0
    /**
     * When this is true, CameraRetry only sets m_isRestartWait and returns without restarting.
     */
    var m_isBackground = false
    /**
     * CameraRetry sets this flag, and it makes step 2 reopen the camera rather than report
     * success.
     */
    var m_isCameraReset = false
    /**
     * Set true only in sendStartRTMPSuccess and cleared in closeRTMPStreaming. It blocks duplicate
     * start notifications and decides whether a stop sends the final status callback.
     */
    // RTMP streaming flag
    var m_isRTMPStreaming = false
    // While true, reSession pauses the recorder before rebuilding the session, adds its surface as
    // an output, and resumes it in onConfigured.
    var m_isRecording = false
    /**
     * True when the stream should also record; startRTMPStreaming sets it when either
     * saveAppFolder or savePhoto is true.
     * When true, the stop step also stops the camera's recording, and the start callback adds a
     * filePath entry. Every stop step clears it.
     */
    var m_RTMPAndRecording = false

    //録画準備
    // For MediaRecorder
    internal var m_mediaRecorder: MediaRecorder? = null
    // Surface for screen output
    var m_viewSurface: Surface? = null
    private var m_videoEncoder: VideoEncoder? = null

    /**
     * Runs at this point in declaration order, before m_ImageView below is built from m_activity.
     */
    init {
        //インスタンス化のとき引数取得
        this.m_id = _id//インスタンスID
        this.m_context = _context//Context
        this.m_activity = _activity//Activity
        this.m_webView = _webView//WebView
        this.m_cordovaInterface = _cordovaInterface//PluginCordovaInterface
        this.m_pluginParent = _pluginParent//VideoPlayer_CordovaEntryPoint
    }


    /**
     * Attached to m_textureView only on the initial, non-update call of setViewInfo.
     * When the surface becomes available, camera start-up begins. Size changes and frame updates
     * are ignored. When the surface is destroyed, an Internal error goes to the init callback, and
     * returning false leaves releasing the SurfaceTexture to the app, as the TextureView contract
     * requires.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            cameraStartUpSteps()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            m_initCallbackInterface?.onError(VideoPlayer_Content.ErrorCode.Internal, "TextureViewの生成に失敗しました")
            return false
        }
    }

    /**
     * Built from m_activity, which the init block above has already assigned.
     */
    // ImageView for image display
    internal val m_ImageView: ImageView = ImageView(m_activity)
    /**
     * When true, the image listener shows each frame in m_ImageView, and setViewInfo and reSession
     * lay out the ImageView in place of the preview.
     */
    // ImageView display flag
    internal var m_isImageViewShow: Boolean = false
    /**
     * Reports an error only while m_isRecording is set. Recorder errors at other times are
     * dropped.
     */
    private val mediaRecorder_onErrorListener: MediaRecorder.OnErrorListener = object : MediaRecorder.OnErrorListener {
        override fun onError(mediaRecorder: MediaRecorder?, what: Int, extra: Int) {
            if (m_isRecording) {
                sendStartRecodingError(VideoPlayer_Content.ErrorCode.Recording, "Recording-StartOrStop")
            }
        }
    }

    /**
     * タイマー　（録画の経過時間を通知する
     */
    // 録画経過時間通知用タイマークラス
    inner class recordingObservationTimerTask : TimerTask() {
        /**
         * Each run reports elapsed recording time to the start-recording callback under
         * currentTimeListener.
         */
        override fun run() {
            // ---------------------------- 処理  ----------------------------
            // Float seconds from milliseconds, for example 2500 ms becomes 2.5 and is sent as
            // "2.5".
            val captureTime = ((Date().time - m_recordingStartTime.time).toFloat()) / 1000f
            m_startRecordingCallbackInterface?.onSuccess(VideoPlayer_Content.ErrorCode.Success, "currentTimeListener",true, Common_Utils.AddtionalCallback_String("currentTime", captureTime.toString()))
        }
    }
    /**
     * Cancels each timer and sets it to null. A timer that is already null is skipped.
     */
    private fun recordingTimerStop()
    {
        if (m_recordingCurrentTimer != null)
        {
            m_recordingCurrentTimer?.cancel()
            m_recordingCurrentTimer = null
        }
        if (m_recordingEndTimer != null)
        {
            m_recordingEndTimer?.cancel()
            m_recordingEndTimer = null
        }
    }
    /**
     * Calls recordingTimerStop first, so a restart never leaves earlier timers running. A rate of
     * 3 gives a truncated period of 333 ms, first run after one period. An m_endTime of 60 arms a
     * single run after 60000 ms.
     */
    private fun recordingTimerStart()
    {
        recordingTimerStop()
        if (m_listenerFrameRate > 0)
        {
            m_recordingStartTime =  Date()
            val periodMillis = (1000.0 / m_listenerFrameRate).toLong()
            m_recordingCurrentTimer = Timer()
            m_recordingCurrentTimer?.schedule(recordingObservationTimerTask(), periodMillis, periodMillis)
        }
        if (m_endTime > 0)
        {
            val delayMillis = (m_endTime * 1000.0).toLong()
            m_recordingEndTimer = Timer()
            m_recordingEndTimer?.schedule(recordingEndObservationTimerTask(), delayMillis)
        }
    }

    /**
     * Stores the file service reference for the recording and file code, and accepts null.
     */
    fun setFileService(fileService: FileService?) {
        m_fileService = fileService
    }

    /**
     * setViewInfo, close and the frame display use this layout. If it is null when a frame is to
     * be shown, the image view is not attached.
     */
    fun setParentView(parentView: ViewController.CustomRelativeLayout?) {
        m_parentView = parentView
    }


    /*
     * Sets up a camera and microphone capture view and reports the outcome through an
     * ApiCallbackInterface. initView runs on the main dispatcher: it resets the view options to their
     * defaults, lets setOptions override them, waits for suspendAll to stop any earlier session, and
     * then prepares the camera and the view. m_cameraState and m_startUpStep are shared startup state.
     * The activity start and stop events are routed to suspendAll so that capture is resumed or
     * suspended. The stored callback is later used by sendInitCameraDeviceSuccess and
     * sendInitCameraDeviceError.
     */
    /**
     * Each code string is passed to suspendAll to tell it why capture is being suspended or
     * resumed.
     * code is the string passed as the suspensionStateCode; retryRTMP always uses ConnectionError.
     * Codes passed to suspendAll to say why connections were suspended; a rebuilding option change
     * uses CameraRestart.
     */
    enum class SuspensionStateCode(val code: String) {
        CameraRestart("vp_073_suspend001"), // カメラ再起動
        AppSleep("vp_073_suspend002"),
        ConnectionError("vp_073_suspend003") // 接続の問題
    }


    /**
     * The result is false if no file service is set, if both camera and microphone are disabled,
     * if camera or view setup fails, or if any Exception is thrown (including a wrong option type
     * in setOptions).
     */
    fun initView(callbackInterface: ApiCallbackInterface, x: Double, y: Double, w: Double, h: Double, options: Map<String, Any?>?): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.Main).async {
            // ログインラインを作成
            val s_CLASS_NAME = Common_Utils.createLogHeader(s_ClassName, "initView")
            // Start
            Log.d(s_CLASS_NAME, "start - [${Thread.currentThread().name}]")
            // Defaults are written before setOptions runs, so an option left out of this call
            // falls back to its default rather than keeping the value from an earlier call.
            try {
                if (m_fileService == null) {
                    Log.e(s_CLASS_NAME, "error : ファイルサービスが設定されていません")
                    Log.d(s_CLASS_NAME, "end [${false}]")
                    return@async false
                }

                // 数値系QVIEWL_OPTION(View)
                this@CameraPlayer.m_x = x; this@CameraPlayer.m_y = y; this@CameraPlayer.m_w = w; this@CameraPlayer.m_h = h; this@CameraPlayer.m_aspect = 0
                // 文字系QVIEWL_OPTION(View)
                this@CameraPlayer.m_preset               = ""; this@CameraPlayer.m_orientation = OrientationInfo.Portrait; this@CameraPlayer.m_position = PositionInfo.Back
                // Boolean系列QVIEWL_OPTION(View)
                this@CameraPlayer.m_useCamera            = true; this@CameraPlayer.m_useMicrophone = true; this@CameraPlayer.m_isHide = false
                // その他QVIEW_OPTION(View)
                this@CameraPlayer.m_nowZoom              = 1.0f

                /* ---- オプションの解析を実行 ---- */
                this@CameraPlayer.setOptions(options)

                // At least one of camera or microphone must be enabled.
                if (this@CameraPlayer.m_useCamera == false && this@CameraPlayer.m_useMicrophone == false){
                    Log.e(s_CLASS_NAME, "error : カメラ・マイクいずれも起動しません")
                    Log.d(s_CLASS_NAME, "end [${false}]")
                    return@async false
                }

                // The await makes the earlier session finish suspending before the background
                // thread starts and the state fields are reset.
                this@CameraPlayer.suspendAll(isSuspension = true, isTimeOver = false, suspensionStateCode = SuspensionStateCode.CameraRestart.code).await()
                this@CameraPlayer.startBackGroundThread()
                // プロパティを再度初期化
                this@CameraPlayer.m_startUpStep          = 0
                this@CameraPlayer.m_isCameraReset        = true
                // Error replaces StartUp below if either setup step fails.
                this@CameraPlayer.m_cameraState          = CameraState.StartUp

                // カメラデバイスリソース準備
                this@CameraPlayer.m_cameraManager = this@CameraPlayer.m_activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager?

                if (!this@CameraPlayer.setCameraInfo()) {
                    // カメラデバイス取得に失敗したため終了
                    this@CameraPlayer.m_cameraState = CameraState.Error
                    Log.d(s_CLASS_NAME, "end [${false}]")
                    return@async false
                }

                // Runs only after setCameraInfo has succeeded.
                if (!this@CameraPlayer.setViewInfo(false)) {
                    // Viewの設定に失敗したため終了
                    this@CameraPlayer.m_cameraState              = CameraState.Error
                    Log.d(s_CLASS_NAME, "end [${false}]")
                    return@async false
                }

                // アクティビティのステート変更イベント通知登録
                Lifecycle_Util.addActivityStartedHandler("camera_Lifecycle") {
                    // When the activity starts again, capture is resumed (isSuspension = false)
                    // and tagged with the AppSleep code.
                    this@CameraPlayer.suspendAll(isSuspension = false, isTimeOver = false, suspensionStateCode = SuspensionStateCode.AppSleep.code)
                }
                Lifecycle_Util.addActivityStoppedHandler("camera_Lifecycle") {
                    this@CameraPlayer.suspendAll(isSuspension = true, isTimeOver = false, suspensionStateCode = SuspensionStateCode.AppSleep.code)
                }
                this@CameraPlayer.m_initCallbackInterface = callbackInterface

                Log.d(s_CLASS_NAME, "end [${true}]")
                true
            } catch (e: Exception) {
                Log.e(s_CLASS_NAME, "Exception : $e")
                Log.d(s_CLASS_NAME, "end [${false}]")
                false
            } catch (e: Throwable) {
                Log.d(s_CLASS_NAME, "end [${false}]")
                throw e
            }
        }
    }

    // カメラデバイスの起動成功時の通知送出
    fun sendInitCameraDeviceSuccess() {
        // Sends the buffer size (m_bufferSizeW by m_bufferSizeH) as a "resolution" map beside the
        // success code.
        m_initCallbackInterface?.onSuccess(
                VideoPlayer_Content.ErrorCode.Success,
                "カメラ起動が完了しました",
                false,
                Common_Utils.AddtionalCallback_Object(
                        "resolution",
                        mapOf("width" to m_bufferSizeW, "height" to m_bufferSizeH)
                )
        )

    }

    /*
     カメラデバイスの起動失敗時の通知送出
      */
    fun sendInitCameraDeviceError(code: VideoPlayer_Content.ErrorCode, detail: String) {
        m_initCallbackInterface?.onError(code, detail, false)
    }

    /*
     Optionのパース
      */
    fun setOptions(options: Map<String, Any?>?) {
        // view
        if (options != null) {
            // Only "resize" (in any letter case) sets m_aspect to 3, and every other value leaves
            // the default of 0. A value that is not a String throws ClassCastException.
            options["aspect"]?.also { when ((it as String).lowercase()) {
                "resize"    -> m_aspect = 3
            } }

            options["preset"]?.also { m_preset = it as String }
            options["orientation"]?.also { val currentOrientation = (it as String).lowercase()
                // A string with no matching caseString leaves m_orientation unchanged, so it stays
                // Portrait after initView.
                enumValues<OrientationInfo>().forEach {
                    if (it.caseString == currentOrientation) {
                        m_orientation = it
                        return@forEach
                    }
                } }

            options["position"]?.also { val currentPosition = (it as String).lowercase()
                // An unmatched position string keeps the current m_position.
                enumValues<PositionInfo>().forEach {
                    if (it.caseString == currentPosition) {
                        m_position = it
                        return@forEach
                    }
                } }

            // カメラ起動･マイク起動の情報
            options["useCamera"]?.also { m_useCamera = it as Boolean }
            options["useMicrophone"]?.also { m_useMicrophone = it as Boolean }
            options["isHide"]?.also { m_isHide = it as Boolean }
            // Any JSON number is taken, whether it arrives as a Double or an Int.
            options["zoom"]?.also { m_nowZoom = (it as Number).toFloat() }
        }


    }


    /*
     * Reads Camera2 characteristics to choose the first camera facing the requested direction, and
     * picks a preview buffer size for it, either from a "WxH" preset or by a closest-to-1280x720,
     * 16:9-preferred search. The same pass stores the chosen camera's sensor orientation, cropping
     * type, maximum digital zoom and active pixel array. Those last two drive zooming: pinch and
     * absolute-scale requests clamp a zoom factor, turn it into a centred crop rectangle on the active
     * array, and push it into the repeating preview request. setCameraInfo must therefore run before
     * any zoom call does anything useful, and zoom calls act only while the camera state is Run.
     */
    //-----------------------------------
    //-----------------------------------
    // カメラの情報を取得
    //   引数：なし
    //   戻値：正常終了(true)/異常終了(false)
    //-----------------------------------
    fun setCameraInfo():Boolean{
        // ログヘッダ項目設定
        val l_logHeader: String = Common_Utils.createLogHeader(
            s_ClassName,
            "setCameraInfo"
        )
        // The thread name is logged because camera calls may arrive from the UI thread or the
        // background handler.
        Log.d(
            l_logHeader,
            "start - [" + Thread.currentThread().name + "]"
        )
        // 終了ステータス
        var lb_endStatus: Boolean = false
        // Every failure path, including exceptions from the camera service or from parsing the
        // preset, ends in a false result.
        try {
            // カメラ情報が格納されていない場合
            if (m_cameraManager == null) {
                Log.e(
                    l_logHeader,
                    "error : カメラ情報取得に失敗しました"
                )
                lb_endStatus = false
                return false
            }
            // サイズ情報が格納されているリスト
            val ll_getSize: MutableList<Size> = mutableListOf()
            // ------------------------------------
            // 初期化
            // ------------------------------------
            // デジタルズームの初期値
            m_maxZoom = 1.0f;
            // 拡大縮小タイプ
            m_croppingType = 0;
            // 有効画素領域
            m_activeArraySize = Rect(0, 0, 0, 0)
            // 対象のカメラが見つかったかどうか
            var lb_foundTarget: Boolean = false
            // Cameras are visited in the order the manager lists them; the first one facing the
            // requested direction wins.
            val ls_cameraIds = m_cameraManager!!.cameraIdList
            // Every camera's details are logged, but fields are written only for the one marked as
            // the target, so later cameras cannot overwrite the choice; cameras that face neither
            // front nor back are never chosen.
            for(s in ls_cameraIds){
                // カメラデータ取得
                val l_characteristics = m_cameraManager!!.getCameraCharacteristics(s)
                // デバッグ出力
                Log.d(l_logHeader, "camera name : "+l_characteristics)
                // 取得対象かどうか
                var lb_target: Boolean = false
                // 背面カメラの場合
                if(
                    l_characteristics[CameraCharacteristics.LENS_FACING] == CameraCharacteristics.LENS_FACING_BACK
                ){
                    // デバッグ出力
                    Log.d(l_logHeader, "Facing : BACK")
                    //
                    // 背面カメラの指定がある且つ、まだIDが設定されていない場合
                    //    → 対象とする
                    //
                    if(m_position == PositionInfo.Back && !lb_foundTarget){
                        // カメラIDを設定
                        m_startCameraID = s
                        // 取得対象とする
                        lb_target = true
                        // 取得完了
                        lb_foundTarget = true
                    }
                }
                // 前面カメラの場合
                else if(
                    l_characteristics[CameraCharacteristics.LENS_FACING] == CameraMetadata.LENS_FACING_FRONT
                ){
                    // デバッグ出力
                    Log.d(l_logHeader, "Facing : FRONT")
                    //
                    // 前面カメラの指定がある且つ、まだIDが設定されていない場合
                    //    → 対象とする
                    //
                    if(m_position == PositionInfo.Front && !lb_foundTarget){
                        // カメラIDを設定
                        m_startCameraID = s
                        // 取得対象とする
                        lb_target = true
                        // 取得完了
                        lb_foundTarget = true
                    }
                }
                // センサー情報を取得
                val i_sensorOrientation = l_characteristics[CameraCharacteristics.SENSOR_ORIENTATION]
                // デバッグ出力
                Log.d(l_logHeader, "SENSOR_ORIENTATION : "+i_sensorOrientation)
                // IDが設定された場合
                if(lb_target){
                    // 取得したセンサー情報を格納
                    m_cameraBaseOrientation = i_sensorOrientation?: 0
                    // The list is emptied so that it holds only the target camera's sizes.
                    ll_getSize.clear()
                }
                //
                // 拡大縮小タイプ
                val l_cropingType = l_characteristics.get(
                    CameraCharacteristics.SCALER_CROPPING_TYPE
                )
                // A missing cropping type or zoom value leaves the default of 0 or 1.0 set before
                // the loop.
                if(l_cropingType != null) {
                    if (lb_target){
                        m_croppingType = l_cropingType
                    }
                    Log.d(l_logHeader, "SCALER_CROPPING_TYPE : "+m_croppingType)
                }
                //
                // デジタルズーム取得
                //
                val maxDigitalZoom = l_characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
                // A maximum of 1.0 or less later makes getCropRegion return null, which turns
                // zooming off.
                if(maxDigitalZoom != null) {
                    if(lb_target){
                        m_maxZoom = maxDigitalZoom
                    }
                    Log.d(l_logHeader, "SCALER_AVAILABLE_MAX_DIGITAL_ZOOM : "+m_maxZoom)
                }
                //
                // 有効画素取得
                //
                val rect = l_characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                // The active array is the sensor area that crop rectangles are measured against; a
                // missing value leaves an empty rectangle.
                if(rect != null) {
                    if(lb_target){
                        m_activeArraySize = rect
                    }
                    Log.d(l_logHeader, "SENSOR_INFO_ACTIVE_ARRAY_SIZE : "+m_activeArraySize)
                }
                //
                // ハードウェアサポートレベル
                //
                val hardwareLevel = l_characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                // The hardware level is logged only and has no effect on the choice.
                if(hardwareLevel != null) {
                    when(hardwareLevel){
                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> {
                            Log.d(l_logHeader, "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED")
                        }
                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> {
                            Log.d(l_logHeader, "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_FULL")
                        }
                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> {
                            Log.d(l_logHeader, "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY")
                        }
                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> {
                            Log.d(l_logHeader, "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_3")
                        }
                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> {
                            Log.d(l_logHeader, "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL")
                        }
                        else -> {
                        }
                    }
                }
                //
                //// サイズ出力
                // MAP情報を取得
                val map = l_characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                if(map != null){
                    // JPEG and YUV_420_888 sizes are logged only; just the SurfaceTexture sizes
                    // below are kept.
                    for(size in map.getOutputSizes(ImageFormat.JPEG)){
                        Log.d(l_logHeader, "Map(JPEG) : "+size.width+" / "+size.height)
                    }
                    for(size in map.getOutputSizes(ImageFormat.YUV_420_888)){
                        Log.d(l_logHeader, "Map(YUV_420_888) : "+size.width+" / "+size.height)
                    }
                    // サイズ情報
                    val l_sizeList: Array<Size> = map.getOutputSizes(SurfaceTexture::class.java)
                    // サイズ情報の数だけ繰り返し
                    for(l_size in l_sizeList) {
                        // デバッグ出力
                        Log.d(l_logHeader, "Map : "+l_size.width+" / "+l_size.height)
                        //
                        // 対象のデータの場合
                        //    → 情報を保持
                        //
                        if(lb_target){
                            // The kept sizes are the ones a preview SurfaceTexture can receive,
                            // and the preset must be one of them.
                            ll_getSize.add(l_size)
                        }
                    }
                }
            }
            //
            // 対象データが存在しない場合
            // 　→　以降の処理を行わない
            //
            if(!lb_foundTarget){
                // No camera faced the requested direction, so no ID or size was stored.
                Log.e(
                    l_logHeader,
                    "error : 対象のカメラIDが見つかりませんでした"
                )
                lb_endStatus = false
                return false
            }
            //（サイズリストをソート
            if(ll_getSize.size > 1) {
                // Sorting by pixel area, smallest first, means that when two sizes tie in the
                // search below, the smaller one is kept.
                ll_getSize.sortWith(
                    compareBy<Size> { it.width * it.height }
                )
            }
            // プリセットが無い場合
            if(m_preset.isNullOrEmpty()) {
                // 1280x720に最も近いサイズのインデックス
                var li_index: Int = 0
                // Smallest distance in pixel area from 1280*720 = 921600 found so far; starting at
                // Int.MAX_VALUE lets the first candidate always be accepted.
                var li_minIndex: Int = Int.MAX_VALUE
                // Becomes true once any 16:9 size is taken; from then on non-16:9 sizes are
                // ignored, even if they are closer in area.
                var lb_chkAspect: Boolean = false
                // Example: 640x480 (distance 614400), 1280x720 (distance 0), 1920x1080 (distance
                // 1152000). 640x480 is taken first, 1280x720 replaces it because it is the first
                // 16:9 size, and 1920x1080 loses on distance, giving "1280x720".
                for(l_size in ll_getSize.withIndex()){
                    // Distance is the absolute difference in pixel area, not in width or height.
                    val li_match: Int = Math.abs(l_size.value.width*l_size.value.height-1280*720)
                    // The window below is a narrow band around 16/9 ≈ 1.7778, so 1280x720 and
                    // 1920x1080 both pass.
                    val li_aspect: Float = l_size.value.width.toFloat()/l_size.value.height
                    // 16:9に近いアスペクト比の場合
                    if(
                        1.7767777f<=li_aspect && li_aspect<=1.7787778f
                    ){
                        // The first 16:9 size always replaces an earlier non-16:9 choice; later
                        // 16:9 sizes must be strictly closer in area.
                        if(
                            !lb_chkAspect || li_minIndex>li_match
                        ){
                            // インデックスを保持
                            li_index = l_size.index
                            // 最小数を更新
                            li_minIndex = li_match
                            // アス比判定済み
                            lb_chkAspect = true
                        }
                    }else if(
                        !lb_chkAspect
                        && li_minIndex>li_match
                    ){
                        // インデックスを保持
                        li_index = l_size.index
                        // 最小数を更新
                        li_minIndex = li_match
                    }
                }
                // 選択したサイズをプリセットに設定
                m_preset = "${ll_getSize[li_index].width}x${ll_getSize[li_index].height}"
            }
            // プリセットが設定された場合
            var l_indexWidth: Int = 0;
            var l_indexHeight: Int = 0;
            // This is set early so that the finally log reports true if parsing and matching
            // succeed; each failure below resets it.
            lb_endStatus = true
            // A preset without exactly one 'x' gives a list size other than 2, so no match is
            // found; non-numeric parts throw and reach the catch.
            val ls_splitPreset: List<String> =  m_preset.split('x')
            // 　取得した情報より一致するインデックスを抽出
            var lb_find : Boolean = false
            if(ls_splitPreset.size == 2){
                // For "1920x1080" this gives width 1920 and height 1080, which must both equal a
                // kept size exactly.
                val li_chkWidth = ls_splitPreset[0].toInt();
                val li_chkHeight = ls_splitPreset[1].toInt()
                for(l_size: Size
                    in ll_getSize){
                    // Only the first exact match counts; later duplicates are skipped.
                    if(!lb_find
                        && li_chkWidth == l_size.width
                        && li_chkHeight == l_size.height
                    ){
                        lb_find = true;
                        l_indexWidth = li_chkWidth;
                        l_indexHeight = li_chkHeight;
                    }
                }
            }
            // 一致する情報が見つからない場合
            if(!lb_find){
                // The preset, whether supplied or chosen above, has no matching size for this
                // camera.
                Log.e(
                    l_logHeader,
                    "error : 適合するサイズがありません"
                )
                lb_endStatus = false
                return false
            }
            // バッファサイズを設定
            m_bufferSizeW = l_indexWidth
            // The buffer size is written only after a match is confirmed, so a failure leaves the
            // previous buffer size unchanged.
            m_bufferSizeH = l_indexHeight
        }
        // エラーの場合
        catch(ex: Exception) {
            // An empty size list also ends here, because indexing element 0 during the preset
            // search throws.
            Log.e(l_logHeader, "Exception : ${ex}")
            lb_endStatus = false
            return false
        }
        finally {
            // Logs the final status on every path, including early returns.
            Log.d(l_logHeader, "end [" + lb_endStatus + "]")
        }
        return true
    }

    //-----------------------------------
    //-----------------------------------
    // ズーム処理
    //-----------------------------------
    fun getCropRegion(): Rect?{
        // Returns a crop rectangle centred on the active array whose size is the array divided by
        // the zoom factor, or null when the camera has no digital zoom.
        val l_logHeader: String = "getCropRegion"
        // m_nowZoom is clamped into [1, m_maxZoom] in place, so the stored zoom is corrected as a
        // side effect.
        if(m_maxZoom > 1.0){
            if(m_nowZoom < 1.0f) {
                m_nowZoom = 1.0f
            }
            if(m_nowZoom>m_maxZoom) {
                m_nowZoom = m_maxZoom
            }
            // Example: a 4000x3000 array at (0,0) with zoom 2 gives a 2000x1500 crop around centre
            // (2000,1500), which is Rect(1000,750,3000,2250).
            val cropW = m_activeArraySize.width() / m_nowZoom
            val cropH = m_activeArraySize.height()/ m_nowZoom
            val left = m_activeArraySize.centerX() - (cropW / 2)
            val top = m_activeArraySize.centerY() - (cropH / 2)
            val right = m_activeArraySize.centerX() + (cropW / 2)
            val bottom = m_activeArraySize.centerY() + (cropH / 2)
            // The float edges are truncated toward zero by toInt, so the crop may be up to one
            // pixel smaller than the exact value.
            val ret = Rect(
                left.toInt(),
                top.toInt(),
                right.toInt(),
                bottom.toInt()
            )
            // Bare label used as the log tag here instead of a Common_Utils header.
            Log.d(l_logHeader, "left["+ret.left+"] right["+ret.right+"] top["+ret.top+"] bottom["+ret.bottom+"]")
            return ret
        }
        return null
    }

    /**
     * CameraAccessException from setRepeatingRequest is passed on to the caller; pinchToCamera and
     * scaleSetCamera catch it.
     */
    @Throws(CameraAccessException::class)
    fun updateZoom(){
        // Fields are copied to locals so that Kotlin smart casts can treat them as non-null after
        // the checks.
        val l_previewRequestBuilder = m_previewRequestBuilder
        if(l_previewRequestBuilder === null) return
        val rect = getCropRegion()
        if(rect === null) return
        // The crop region stays stored in the builder, so every request built from it later also
        // carries it.
        l_previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
        val l_captureSession = m_cameraCaptureSession
        if(l_captureSession !== null){
            // Replacing the repeating request makes the new crop apply to all following preview
            // frames; the empty callback ignores per-frame results.
            l_captureSession.setRepeatingRequest(
                l_previewRequestBuilder.build(),
                object : CameraCaptureSession.CaptureCallback() {},
                m_backgroundHandler
            );
        }
    }

    //-----------------------------------
    // ピンチ操作用
    //-----------------------------------
    //
    // 画面からのピンチ操作
    //   引数：scale 現在の倍率に掛ける倍率
    //   戻値：なし
    //-----------------------------------
    public fun pinchToCamera(scale: Float) {
        // ログヘッダ項目設定
        val l_logHeader: String = Common_Utils.createLogHeader(
            CameraPlayer.s_ClassName,
            "pinchToCamera"
        )
        // Applies a relative pinch factor to the current zoom.
        Log.d(l_logHeader, "start - [" + Thread.currentThread().name + "]")
        // 終了ステータス
        var lb_endStatus: Boolean = false
        try {
            //
            // カメラの状態が大丈夫な時だけ処理
            //
            if (m_cameraState != CameraState.Run) return;
            // Example: current zoom 2.0 and scale 1.5 give 3.0, which is then capped by the
            // hardware maximum and the user maximum; scale 0.4 would give 0.8, raised to 1.0.
            var z_ = m_nowZoom * scale
            //1未満だったら1
            if(z_ < 1.0f){
                z_ = 1.0f;
            }
            if(z_ > m_maxZoom) {
                z_ = m_maxZoom
            }
            // The user limit is checked last, so the result is the smaller of the two maximums,
            // but never below 1.0.
            if(z_ > m_maxZoomUser) {
                z_ = m_maxZoomUser
            }
            // The request is rebuilt only when the clamped zoom really changes, so pinching at a
            // limit sends nothing to the camera.
            if(z_ != m_nowZoom) {
                m_nowZoom = z_
                updateZoom()
            }
            lb_endStatus = true
        }
        // エラーの場合
        catch(ex: Exception) {
            // Errors are logged and swallowed, so a failed zoom update leaves m_nowZoom already
            // changed but the preview unchanged.
            Log.e(l_logHeader, "Exception : ${ex}")
        }
        finally {
            Log.d(l_logHeader, "end ["+lb_endStatus+"]")
        }
    }

    /**
     * Sets the zoom to an absolute factor rather than multiplying it, using the same clamping and
     * state check as pinchToCamera.
     */
    public fun scaleSetCamera(scale: Float) {
        // ログヘッダ項目設定
        val l_logHeader: String = Common_Utils.createLogHeader(
            CameraPlayer.s_ClassName,
            "scaleSetCamera"
        )
        Log.d(l_logHeader, "start - [" + Thread.currentThread().name + "]")
        // 終了ステータス
        var lb_endStatus: Boolean = false
        try {
            //
            // カメラの状態が大丈夫な時だけ処理
            //
            if (m_cameraState != CameraState.Run) return
            // Example: scale 5.0 with a hardware maximum of 4.0 and a user maximum of 3.0 sets the
            // zoom to 3.0.
            var z_ = scale
            //1未満だったら1
            if(z_ < 1.0f){
                z_ = 1.0f;
            }
            if(z_ > m_maxZoom) {
                z_ = m_maxZoom
            }
            if(z_ > m_maxZoomUser) {
                z_ = m_maxZoomUser
            }
            // As in pinchToCamera, an unchanged value skips rebuilding the repeating request.
            if(z_ != m_nowZoom) {
                m_nowZoom = z_
                updateZoom()
            }
            lb_endStatus = true
        }
        // エラーの場合
        catch(ex: Exception) {
            // Logged and not passed on; callers get no success signal apart from the log.
            Log.e(l_logHeader, "Exception : ${ex}")
        }
        finally {
            Log.d(l_logHeader, "end ["+lb_endStatus+"]")
        }
    }

    //-----------------------------------

    /*
     * Positions a camera stream's TextureView inside a parent layout and manages a loading overlay on
     * top of it. setViewInfo turns the buffer size and m_orientation into a view angle. It then sizes
     * and centres the texture (and the optional image view) on the parent's stage by fill or fit
     * scaling, and stores the offsets it used in m_offsetX and m_offsetY. When update is false it also
     * attaches the views and the surface listener; calls with update true only resize. The indicator
     * mask and the SVG WebView are created once, on first request, and later shown again by setting
     * their visibility.
     */
    // Sizes and places the video texture for the current orientation and aspect mode, optionally
    // shows the loading indicator; returns false when there is no parent view or on error.
    fun setViewInfo(update:Boolean, isShowIndicator:Boolean = true) : Boolean
    {
        val methodName = Common_Utils.createLogHeader(s_ClassName, "setViewInfo")
        var result = false
        Log.d(methodName, "start - [${Thread.currentThread().name}]")
        try {
            var bufferW = m_bufferSizeW
            var bufferH = m_bufferSizeH
            // Portrait example: a 640x480 buffer becomes bufferW 480 and bufferH 640, so the stage
            // math works with the upright shape.
            when(m_orientation) {
                CameraPlayer.OrientationInfo.Portrait -> {
                    bufferW = m_bufferSizeH
                    bufferH = m_bufferSizeW
                    m_viewAngle = 0.0
                }
                CameraPlayer.OrientationInfo.PortraitUpsideDown -> {
                    bufferW = m_bufferSizeH
                    bufferH = m_bufferSizeW
                    m_viewAngle = 180.0
                }
                CameraPlayer.OrientationInfo.LandscapeRight -> {
                    m_viewAngle = 270.0
                }
                CameraPlayer.OrientationInfo.LandscapeLeft -> {
                    m_viewAngle = 90.0
                }
            }
            // let yields true after layout; when m_parentView is null the run branch logs and
            // yields false, and nothing is touched.
            result = (m_parentView?.let { view ->
                val stageSize = view.getStageSize()
                var w = stageSize.first
                var h = stageSize.second
                if (m_aspect == 3) {
                    // Fill
                    val fw = w.toFloat() / bufferW.toFloat()
                    val fh = h.toFloat() / bufferH.toFloat()
                    // Scales by the larger ratio so the texture covers the stage. Example: stage
                    // 1000x500, buffer 640x480 gives fw 1.5625 and fh about 1.04, so h becomes 750
                    // and w stays 1000.
                    if(fw >= fh) {
                        h = (bufferH.toFloat() * fw).toInt()
                    }
                    else {
                        w = (bufferW.toFloat() * fh).toInt()
                    }
                    // Landscape orientations swap the computed width and height before the offsets
                    // are taken.
                    if(m_orientation == OrientationInfo.LandscapeRight || m_orientation == OrientationInfo.LandscapeLeft) {
                        val temp = w
                        w = h
                        h = temp
                    }
                    // Offsets go negative when the texture is larger than the stage. In the
                    // example, offsetY is (500-750)/2 = -125, which centres the overflow equally
                    // above and below.
                    m_offsetX = (stageSize.first.toFloat() - w.toFloat()) / 2f
                    m_offsetY = (stageSize.second.toFloat() - h.toFloat()) / 2f
                    val params = RelativeLayout.LayoutParams(w, h)
                    val margin = view.getStageMargin()
                    // The same centring offset is added on opposite sides, so the stage margin
                    // shifts the texture while the layout size stays w by h.
                    params.setMargins((m_offsetX + margin.left).toInt(), (m_offsetY + margin.top).toInt(), (m_offsetX + margin.right).toInt(), (m_offsetY + margin.bottom).toInt())
                    m_textureView.setLayoutParams(params)
                    val scale = view.getViewScale().toFloat()
                    m_textureView.scaleX = scale
                    m_textureView.scaleY = scale
                    // The image view gets the same geometry as the texture but is left invisible
                    // here.
                    if(m_isImageViewShow) {
                        m_ImageView.setLayoutParams(params)
                        m_ImageView.scaleX = scale
                        m_ImageView.scaleY = scale
                        m_ImageView.visibility = View.INVISIBLE
                    }
                }
                else {
                    // Fit
                    val fScale = bufferH.toDouble() / bufferW.toDouble()
                    // Fits inside the stage. With stage 1000x500 and buffer 640x480, fScale is
                    // 0.75 and y is 750, which exceeds 500, so y is clamped to 500 and w shrinks
                    // to 666, giving offsetX 167 and offsetY 0.
                    var y = (w * fScale).toInt()
                    if(h <= y) {
                        y = h
                        w = (h / fScale).toInt()
                    }
                    if(m_orientation == OrientationInfo.LandscapeRight || m_orientation == OrientationInfo.LandscapeLeft) {
                        val temp = w
                        w = y
                        y = temp
                    }
                    val offsetX = (stageSize.first.toFloat() - w.toFloat()) / 2f
                    val offsetY = (stageSize.second.toFloat() - y.toFloat()) / 2f
                    val params = RelativeLayout.LayoutParams(w, y)
                    val margin = view.getStageMargin()
                    params.setMargins((offsetX + margin.left).toInt(), (offsetY + margin.top).toInt(), (offsetX + margin.right).toInt(), (offsetY + margin.bottom).toInt())
                    m_textureView.setLayoutParams(params)
                    val scale = view.getViewScale().toFloat()
                    m_textureView.scaleX = scale
                    m_textureView.scaleY = scale
                    // Only the fit branch applies m_viewAngle as a rotation.
                    m_textureView.rotation = m_viewAngle.toFloat()
                    if(m_isImageViewShow) {
                        m_ImageView.setLayoutParams(params)
                        m_ImageView.scaleX = scale
                        m_ImageView.scaleY = scale
                        m_ImageView.visibility = View.INVISIBLE
                    }
                    m_offsetX = offsetX
                    m_offsetY = offsetY
                }
                // The initial attach must happen once. Adding a view that already has a parent
                // throws in Android, which the catch reports as false.
                if(!update) {
                    m_textureView.visibility = View.VISIBLE
                    m_textureView.surfaceTextureListener = surfaceTextureListener
                    view.addView(m_textureView)
                    if(m_isImageViewShow) {
                        view.addView(m_ImageView)
                    }
                }
                if(isShowIndicator) {
                    // Loading Indicator Mask
                    val indicatorMask = m_indicatorMask
                    if(indicatorMask != null) {
                        indicatorMask.visibility = View.VISIBLE
                    }
                    else {
                        val indicatorMask = RelativeLayout(m_activity).apply {
                            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                            // Half-transparent black (alpha 128) that dims the video beneath the
                            // indicator.
                            setBackgroundColor(Color.argb(128, 0, 0, 0))
                            // The z values from VideoPlayer_Content stack the mask and the
                            // indicator above the texture.
                            z = VideoPlayer_Content.Layers.LoadingIndicatorMask.z
                        }
                        view.addView(indicatorMask)
                        
                        m_indicatorMask = indicatorMask
                    }
                    // Loading Indicator
                    val indicator = m_indicator
                    if(indicator != null) {
                        indicator.visibility = View.VISIBLE
                    }
                    else {
                        val scale = view.getStageScale()
                        val indicator = Common_Utils.createLoadingIndicator(m_activity, scale)
                        view.addView(indicator)
                    
                        m_indicator = indicator
                    }
                }
                true
            } ?: run {
                Log.e(methodName, "error : ビュー設定に失敗しました")
                false
            })
        }
        catch(e: Exception) {
            Log.e(methodName, "Exception : $e")
            result = false
        }
        finally {
            Log.d(methodName, "end [$result]")
        }
        return result
    }


    /*
     * Opens the device camera for a Cordova video plugin as a resumable start-up sequence and retries
     * a failed open. cameraStartUpSteps advances through m_startUpStep: step 0 asks for camera
     * permission, step 1 for microphone permission, and step 2 either reopens the camera or reports
     * success. A permission request makes the method return true, so it stops at that point and a
     * later call picks up at the next step. CameraRetry sets the step back to 2, raises
     * m_isCameraReset and runs the sequence again. A CameraDevice error during that reopen calls
     * CameraRetry again, until three retries have been used.
     */
    // Camera start-up sequence; returns true while a permission request is pending
    fun cameraStartUpSteps(): Boolean {
        val LH = Common_Utils.createLogHeader(s_ClassName, "cameraStartUpSteps")
        Log.d(LH, "start - [${Thread.currentThread().name}]")
        var ret = false
        // Both values are fixed at entry, so the CameraDevice callbacks created below keep this
        // choice even if m_cameraState changes later.
        val callback = if (m_cameraState == CameraState.StartUpdate) m_changeOptionCallbackInterface else m_initCallbackInterface
        val type = if (m_cameraState == CameraState.StartUpdate) ReSessionType.Update else ReSessionType.Start
        try {
            // Example: camera permission is missing. The step goes from 0 to 1, the request is
            // sent, and the method returns true. The next call runs the microphone check at step
            // 1, and a call after that reaches step 2.
            if (0 == m_startUpStep) {
                m_startUpStep++
                // Hidden start-up
                if (m_isHide) {
                    m_textureView.visibility = View.INVISIBLE
                }
                // Check the camera permission
                if (m_useCamera && ActivityCompat.checkSelfPermission(m_context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // The handler has to be registered before the request goes out so the result
                    // can reach onRequestPermissionResult. If registration fails, the request is
                    // never sent and the state becomes Error.
                    val registered = m_pluginParent.setPermissionCallback(VideoPlayer_Content.REQUESTCODE_CAMERA_PERMISSION) {
                        requestCode: Int, grantResults: IntArray ->
                        onRequestPermissionResult(requestCode, grantResults, eCameraCallType.Any)
                    }
                    if (!registered) {
                        Log.e(LH, "error : コールバック登録に失敗しました")
                        callback?.onError(ErrorCode.Internal, "コールバック登録に失敗しました")
                        m_cameraState = CameraState.Error
                        return ret
                    }
                    m_cordovaInterface.requestPermission(m_pluginParent, VideoPlayer_Content.REQUESTCODE_CAMERA_PERMISSION, Manifest.permission.CAMERA)
                    // A true result tells the caller that a permission dialog is pending and that
                    // start-up is not finished.
                    ret = true
                    return ret
                }
            }
            if (1 == m_startUpStep) {
                m_startUpStep++
                // Check the microphone permission when it is used
                if (m_useMicrophone && ActivityCompat.checkSelfPermission(m_context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    val registered = m_pluginParent.setPermissionCallback(VideoPlayer_Content.REQUESTCODE_RECORD_AUDIO_PERMISSION) {
                        requestCode: Int, grantResults: IntArray ->
                        onRequestPermissionResult(requestCode, grantResults, eCameraCallType.Any)
                    }
                    if (!registered) {
                        Log.e(LH, "error : コールバック登録に失敗しました")
                        callback?.onError(ErrorCode.Internal, "コールバック登録に失敗しました")
                        m_cameraState = CameraState.Error
                        return ret
                    }
                    m_cordovaInterface.requestPermission(m_pluginParent, VideoPlayer_Content.REQUESTCODE_RECORD_AUDIO_PERMISSION, Manifest.permission.RECORD_AUDIO)
                    ret = true
                    return ret
                }
            }
            // When there is no camera reset, this step completes start-up. It reports success,
            // hides the indicators and moves the state to Run.
            if (2 == m_startUpStep) {
                m_startUpStep++
                if (m_useCamera && m_isCameraReset) { // reopen the camera after a retry
                    m_cameraManager?.let {
                        // Waits up to 2500 ms on the calling thread for the open/close permit. On
                        // a timeout it reports an error and does not try to open the camera.
                        if (!m_cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                            Log.e(LH, "error : カメラ起動でタイムアウト")
                            callback?.onError(ErrorCode.Internal, "カメラ起動でタイムアウト")
                        } else {
                            // Open the camera chosen for start-up
                            it.openCamera(m_startCameraID, object : CameraDevice.StateCallback() {
                                override fun onOpened(camera: CameraDevice) {
                                    m_cameraDevice = camera
                                    // The permit is released only after m_cameraDevice is set, so
                                    // anyone waiting for the lock sees the new device.
                                    m_cameraOpenCloseLock.release()
                                    // Rebuilds the session with the type captured at entry, which
                                    // is Update or Start.
                                    reSession(type)
                                }
                                override fun onDisconnected(camera: CameraDevice) {
                                    // The error is reported on the main dispatcher, not on the
                                    // camera callback thread.
                                    CoroutineScope(Dispatchers.Main).async {
                                        var ret = false
                                        Log.e(LH,"error : onDisconnected")
                                        if (!ret) {
                                            callback?.onError(VideoPlayer_Content.ErrorCode.Internal, s_ClassName + " cameraStartUpOnDisconnected error", false)
                                        }
                                        ret
                                    }
                                }
                                override fun onError(camera: CameraDevice, errorCode: Int) {
                                    CoroutineScope(Dispatchers.Main).async {
                                        Log.e(LH, "error : onError ${m_cameraDevice?.let { "èŸé¸í˜[${it.id}]" } ?: "ƒJƒƒ‰“à•”ƒGƒ‰["}")
                                        // Each open error uses up one retry. Once three retries
                                        // are used, CameraRetry only sets the state to Error.
                                        CameraRetry()
                                        callback?.onError(VideoPlayer_Content.ErrorCode.Internal, "ƒJƒƒ‰ƒGƒ‰[”­¶", false)
                                    }
                                }
                            }, null)
                        }
                    } ?: run {
                        Log.e(LH, "error : カメラマネージャが起動していません")
                        callback?.onError(ErrorCode.Internal, "カメラマネージャが起動していません")
                    }
                }else{
                    // Report the resolution of the image buffer
                    callback?.onSuccess(ErrorCode.Success, "カメラ起動が完了しました", false,
                        Common_Utils.AddtionalCallback_Object("resolution", mapOf("width" to m_bufferSizeW, "height" to m_bufferSizeH)))
                    // Hide the indicators
                    m_indicatorMask?.visibility = View.INVISIBLE
                    m_indicator?.visibility = View.INVISIBLE
                    // Reset the retry count
                    m_retryCount = 0
                    m_cameraState = CameraState.Run
                }
            }
        } catch (e: Exception) {
            // Any exception from the steps is sent to the active callback as ErrorCode.Exception,
            // and the method still returns the current value of ret.
            Log.e(LH, "Exception : $e")
            callback?.onError(ErrorCode.Exception, e.toString())
        } finally {
            Log.d(LH, "end [${ret}]")
        }
        return ret
    }

    // Fully restart the camera
    fun CameraRetry() {
        val LH = Common_Utils.createLogHeader(s_ClassName, "CameraRestart")
        Log.d(LH, "start - [${Thread.currentThread().name}]")
        val ret = false
        try {
            if (m_isBackground) { // wait until back in the foreground
                m_isRestartWait = true
                return
            }
            m_isRestartWait = false
            // The counter is checked before it is incremented. Values 0, 1 and 2 start a retry,
            // and a value of 3 ends in Error.
            if (m_retryCount < 3) { // up to 3 retries
                Log.d(LH, "retry start [$m_retryCount]")
                ++m_retryCount
                // Gets a fresh CameraManager from the activity before reopening the camera.
                m_cameraManager = null // reset
                m_cameraManager = (m_activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
                // Step 2 is the camera open, so the permission checks already passed are not run
                // again.
                m_startUpStep = 2 // skip straight to opening the camera
                m_cameraState = CameraState.Restart
                m_isCameraReset = true // full reset flag on
                // The return value is ignored here, because step 2 never returns true.
                cameraStartUpSteps()
            } else {
                Log.d(LH, "retry count over")
                m_cameraState = CameraState.Error
            }
        } catch (e: Exception) {
            Log.e(LH, "Exception : $e")
        } finally {
            Log.d(LH, "end [${ret}]")
        }
    }
    /**
     * Passed to reSession after the camera reopens. cameraStartUpSteps chooses only Update or
     * Start.
     * Recodeing is the value passed to reSession when recording with the camera.
     */
    enum class ReSessionType() {
        Recodeing,
        RTMP,
        Update,
        Start,
        None,
    }
    /**
     * Both permission handlers pass Any to onRequestPermissionResult.
     */
    enum class eCameraCallType() {
        Recording,
        RTMP,
        Any,
    }

    /*
     * Turns Android permission results into camera start-up, recording or RTMP streaming steps, and
     * tears the camera player down on close. Permission failures choose their error callback from
     * m_cameraState: StartUpdate means an option change is in progress, and any other state means
     * initialization. One background HandlerThread is kept, and its Handler is readable from outside.
     * close() first waits for suspendAll, then releases the session and device while holding
     * m_cameraOpenCloseLock, and finally removes views, stops the thread and resets the state to Idle.
     */
    /**
     * callType is read only for the storage request code, and the default Any sends a granted
     * storage result down the RTMP path. An unknown requestCode matches no branch and leaves the
     * state unchanged.
     */
    fun onRequestPermissionResult(requestCode: Int, grantResults: IntArray?, callType: eCameraCallType = eCameraCallType.Any) {
        when (requestCode) {
            VideoPlayer_Content.REQUESTCODE_CAMERA_PERMISSION -> {

                // 初期化前か時分かでコールバック分岐

                val callback =
                    if (m_cameraState == CameraState.StartUpdate) m_changeOptionCallbackInterface
                     else m_initCallbackInterface
                // Only the first entry is checked, so an empty array counts as a denial. A null
                // array goes to the run branch, which reports the same error.
                grantResults?.let {
                    if (it.isNotEmpty() && it[0] == PackageManager.PERMISSION_GRANTED) {
                        // カメラ許可
                        cameraStartUpSteps()
                    } else {
                        // カメラ不許可
                        callback?.onError(
                            VideoPlayer_Content.ErrorCode.PermissionError,
                            "カメラ利用許可がありません"
                        )
                        m_cameraState = CameraState.Error
                    }
                } ?: run {
                    // グラントレスポンス異常
                    callback?.onError(
                        VideoPlayer_Content.ErrorCode.PermissionError,
                        "カメラ利用許可がありません"
                    )
                    m_cameraState = CameraState.Error
                }

            }
            // Handled the same way as the camera request: a grant continues cameraStartUpSteps,
            // and anything else reports a microphone error and sets Error.
            VideoPlayer_Content.REQUESTCODE_RECORD_AUDIO_PERMISSION -> {

                // 初期化前か時分かでコールバック分岐
                val callback =
                    if (m_cameraState == CameraState.StartUpdate) m_changeOptionCallbackInterface
                    else m_initCallbackInterface

                grantResults?.let {
                    if (it.isNotEmpty() && it[0] == PackageManager.PERMISSION_GRANTED) {
                        // マイク許可
                        cameraStartUpSteps()
                    } else {
                        // マイク不許可
                        callback?.onError(
                            VideoPlayer_Content.ErrorCode.PermissionError,
                            "マイク利用許可がありません"
                        )
                        m_cameraState = CameraState.Error
                    }
                } ?: run {
                    // グラントレスポンス異常
                    callback?.onError(
                        VideoPlayer_Content.ErrorCode.PermissionError,
                        "マイク利用許可がありません"
                    )
                    m_cameraState = CameraState.Error
                }

            }
            VideoPlayer_Content.REQUESTCODE_WRITE_EXTERNAL_STORAGE_PERMISSION -> {

                // Only Recording selects the recording pair, so Recording gives
                // sendStartRecodingError and recordingSteps, while RTMP and Any both give
                // sendRTMPError and rtmpStreamingSteps.
                val error = if ( callType == eCameraCallType.Recording) ::sendStartRecodingError else ::sendRTMPError
                val permitted = if ( callType == eCameraCallType.Recording) ::recordingSteps else ::rtmpStreamingSteps
                grantResults?.let {
                    if (it.isNotEmpty() && it[0] == PackageManager.PERMISSION_GRANTED) {
                        // ストレージ許可
                        permitted()
                    } else {
                        // ストレージ不許可
                        error(
                            VideoPlayer_Content.ErrorCode.PermissionError,
                            "ストレージ操作許可がありません",
                            false,
                            ""
                        )
                        m_cameraState = CameraState.Error
                    }
                } ?: run {
                    // グラントレスポンス異常
                    error(
                        VideoPlayer_Content.ErrorCode.PermissionError,
                        "ストレージ操作許可がありません",
                        false,
                        ""
                    )
                    m_cameraState = CameraState.Error
                }

            }
        }
    }


    // バックグラウンドスレッドを生成する
    private fun startBackGroundThread() {
        // Once a thread exists, a second call does nothing, so there is never more than one
        // background thread or Handler.
        if(m_backgroundThread == null) {
            val thread = HandlerThread("CameraBackground")
            m_backgroundThread = thread
            thread.start()
            m_backgroundHandler = Handler(thread.looper)
        }
    }

    // バックグラウンドスレッドを停止する
    private fun stopBackGroundThread() {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "stopBackGroundThread")

        if(m_backgroundThread != null){
            // quitSafely stops the looper after messages that are already due have run, and join
            // waits for the thread to end. The fields are cleared only when join returns, so an
            // interrupted join leaves them set.
            m_backgroundThread?.quitSafely()
            try {
                m_backgroundThread?.join()
                m_backgroundThread = null
                m_backgroundHandler = null
            } catch (e: InterruptedException) {
                Log.e(logHeader, "Exception : $e")
            }
        }
    }



    //プレイヤー終了処理を行う。
    fun close(): Deferred<Boolean> =CoroutineScope(Dispatchers.Main).async {

        val logHeader = Common_Utils.createLogHeader(s_ClassName, "exitPlayer(CAMERA)")

        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        // Order matters: suspension finishes first, then the lifecycle handlers are removed and
        // the session and device are closed under the lock, then views are removed and the thread
        // is stopped.
        try {

            // 全処理を中断
            suspendAll(true, isTimeOver = false, SuspensionStateCode.CameraRestart.code).await()

            // セッションとデバイスの破棄処理
            m_cameraOpenCloseLock.acquire()

            // コールバックをクリア
            Lifecycle_Util.removeActivityStartedHandler("camera_Lifecycle")
            Lifecycle_Util.removeActivityStoppedHandler("camera_Lifecycle")

            // The capture session is closed before the device that owns it.
            closeSession()
            closeCameraDevice()
            m_cameraOpenCloseLock.release()

            // The indicator views are removed only if they exist, and nothing is removed when
            // there is no parent view.
            m_parentView?.let{ layout ->
                layout.removeView(m_textureView)
                m_indicator?.let { layout.removeView(it) }
                m_indicatorMask?.let { layout.removeView(it) }
            }

            // The thread is stopped only after the session and device are closed.
            stopBackGroundThread()

            // 各種初期化
            m_indicator = null
            m_indicatorMask = null
            m_cameraState = CameraState.Idle

            result = true
        }catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        }
        finally {
            Log.d(logHeader, "end $result")
        }

        // true only when every step above finished; any exception is logged and gives false.
        return@async result
    }


    //Camera切断処理
    fun closeCameraDevice() {
        // Does nothing when no device is held, and clearing the field makes a repeated call a
        // no-op.
        m_cameraDevice?.let{
            it.close()
            m_cameraDevice = null
        }
    }

    //endregion

    fun closeSession() {
        //セッションを閉じる。
        m_cameraCaptureSession?.let{
            // The session is closed and dropped, so a later closeSession call does nothing.
            it.close()
            m_cameraCaptureSession = null
        }
    }


    /*
     * Rebuilds the camera2 capture session for a player that can show a preview on a TextureView, feed
     * an ImageReader surface while streaming over RTMP, and feed a MediaRecorder surface while
     * recording. reSession calls closeSession and gathers output surfaces from the streaming,
     * recording and image-view flags plus the requested ReSessionType. It then builds one
     * TEMPLATE_RECORD request that targets all of those surfaces and asks the CameraDevice to create a
     * session asynchronously. CameraPlayerReSessionCallback stores the new session, starts the
     * repeating request and sends the success for the type. Exceptions are reported through sendError
     * according to the type and move m_cameraState to Error, and so is a failed configuration.
     */
    /**
     * captureSession再作成処理
     */
    fun reSession(type: ReSessionType ):Boolean {

        // A true result only means that session creation was requested without an exception,
        // because the session itself arrives later in the callback.
        var result = false

        // log header
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "reSession")

        Log.d(logHeader, "start - [" + Thread.currentThread().name + "] " +
                "type [" + type.name + "]")

        try {

            // Sessionを閉じる
            closeSession()

            // If there is no camera device, the method returns false after the old session is
            // already closed; no error is sent, but the finally block still logs the result.
            val cameraDevice = m_cameraDevice ?: return false

            // captureRequestへの登録設定
            val surfaceList = mutableListOf<Surface>()


            // 通常用のPreview用Surfaceの設定
            val surfaceTexture = m_textureView.surfaceTexture
            // Set default buffer size
            surfaceTexture?.setDefaultBufferSize( m_bufferSizeW, m_bufferSizeH)

            // SurfaceTextureは再利用すると不安定なので破棄
            if (null != m_viewSurface) {
                // The old preview surface is released and cleared so that each session gets a
                // fresh Surface on the SurfaceTexture.
                m_viewSurface?.release()
                m_viewSurface = null
            }

            // RTMP中はImageReaderのSurfaceを追加
            if (m_isRTMPStreaming || type == ReSessionType.RTMP) {
                // Adds the ImageReader surface when streaming is active or when this call starts
                // RTMP; if m_ImageReader is null, no surface is added.
                m_ImageReader?.let { imageReader ->
                    val surface = imageReader.surface
                    surfaceList.add(surface)
                }
            }

            // 映し出す場合処理する
            if (m_isImageViewShow) {

                // RTMP中はTextureViewを非表示にしてImageViewを表示
                if (m_isRTMPStreaming || type == ReSessionType.RTMP) {
                    // TextureViewは非表示
                    m_textureView.visibility = View.INVISIBLE
                    // Imageviewは表示
                    m_ImageView.visibility = View.VISIBLE
                } else {
                    // Preview用のSurfaceを設定
                    val surface = Surface(surfaceTexture)
                    // A preview surface is created only when not streaming. For example, with the
                    // image view shown and type RTMP, the list holds only the ImageReader surface,
                    // and the recorder surface too when recording.
                    surfaceList.add(surface)
                    m_viewSurface = surface
                }
            } else {
                // Preview用のSurfaceを設定
                // 通常のOutputSurface設定を実施
                val surface = Surface(surfaceTexture)
                surfaceList.add(surface)
                // Without the image view, the preview surface is always added, so type RTMP gives
                // the ImageReader surface followed by the preview surface.
                m_viewSurface = surface
            }

            // 録画中の場合は録画を一時停止
            if (m_isRecording && m_mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Pause needs API 24 (N), so on older devices the recorder keeps running while the
                // session is rebuilt.
                m_mediaRecorder!!.pause()
            }

            // 録画の場合処理
            if (m_isRecording || type == ReSessionType.Recodeing) {
                // The recorder surface is included when recording is already active or when this
                // call starts recording.
                m_mediaRecorder?.let { mediaRecorder ->
                    val surface = mediaRecorder.surface
                    surfaceList.add(surface)
                }
            }

            // CaptureRequest
            val builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            // Kept in a field and also captured by the callback, which adds the focus and crop
            // settings only after the session is configured.
            m_previewRequestBuilder = builder

            // captureRequestに出力先Surfaceを設定
            for(surface in surfaceList){
                // The same surfaceList becomes the session outputs below, so every request target
                // is also one of the session's outputs.
                builder.addTarget(surface)
            }

            // 関数内でのみ参照する変数はローカル変数として扱う
            // クロップ範囲の取得
            var sensorRect = getCropRegion()

            // CameraCaptureSessionの生成結果通知
            // The callback installs the session, restarts the repeating request with the crop
            // region read above and sends the success for this type.
            val cropRegion = Ref.ObjectRef<Rect>()
            cropRegion.element = sensorRect
            val callback = CameraPlayerReSessionCallback(this, logHeader, type, cameraDevice, builder, cropRegion)

            // CameraCaptureSession生成
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API28以降はSessionConfigurationを使う
                // SessionConfiguration
                val sessionConfig = SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    surfaceList.map { s -> OutputConfiguration(s) },
                    m_activity.mainExecutor,
                    callback)

                // SessionConfiguration
                cameraDevice.createCaptureSession(sessionConfig)

            }else{

                // API28未満
                cameraDevice.createCaptureSession(
                    surfaceList.toList(),
                    callback,

                    // 並行処理バックグラウンドHandler
                    m_backgroundHandler,
                )
            }

            // Both API branches only submit the creation request, and the result is then delivered
            // to callback.
            result = true
        }
        catch (e: Exception)
        {
            // Any exception during setup reports the error for this type and moves the camera
            // state to Error.
            result = false
            // 例外メッセージログ出力
            val detail = e.toString()
            Log.e(logHeader, "Exception : ${detail}")
            // 失敗時はエラーを通知
            sendError(type, VideoPlayer_Content.ErrorCode.Exception, detail)
            // エラー状態に遷移
            m_cameraState = CameraState.Error
        }
        finally{
            // log footer
            Log.d(logHeader, "end result[" + result + "]" )
        }

        return result
    }

    // ReSessionTypeに応じたエラー通知
    fun sendError(type: ReSessionType, code: VideoPlayer_Content.ErrorCode, detail: String) {

        // RTMPの場合
        if(ReSessionType.RTMP == type){
            // Each type maps to one sender, and None matches no branch, so no error is reported
            // for it.
            sendRTMPError(code, detail)
        }
        // 録画の場合
        else if(ReSessionType.Recodeing == type){
            sendStartRecodingError(code, detail)
        }
        // カメラ設定更新の場合
        else if (ReSessionType.Update == type){
            sendChangeCameraOptionError(code, detail)
        }
        // カメラ起動の場合
        else if (ReSessionType.Start == type){
            sendInitCameraDeviceError(code, detail)
        }
    }

    /*
     * Manages a camera and microphone capture session: it holds the capture options, applies changes
     * to them, and starts recording. changeOptionCameraDevice saves a copy of the current options and
     * applies the new map through setOptions. It then takes one of three paths: it rolls the options
     * back, it rebuilds the whole session, or it updates visibility and zoom in place. A rebuild
     * suspends connections, closes the session and device under m_cameraOpenCloseLock, refreshes the
     * view and hands off to cameraStartUpSteps, and the final outcome reaches the caller later through
     * sendChangeCameraOptionSuccess or sendChangeCameraOptionError. startRecording checks the state
     * and options, stores its callback and hands off to recordingSteps.
     */
    // カメラのオプションを変更し、必要に応じてカメラを再起動する
    fun changeOptionCameraDevice(callbackInterface: ApiCallbackInterface, options: Map<String, Any>): Deferred<Boolean> {
        // A new scope on the Main dispatcher is made for each call. The Deferred yields true once
        // the options are applied or the startup has been handed off, and false on rejection,
        // failure or exception.
        return CoroutineScope(Dispatchers.Main).async( ){
                val NowFN = Common_Utils.createLogHeader(s_ClassName, "startRecording")
                Log.d(NowFN, "start - [" + Thread.currentThread().name + "]")
                var isSuccess = false
                try {
                    // 申請されたオプションの切り戻し用に 値を保持
                    var FormerOptionsAspect = m_aspect
                    var FormerOptionsPreset = m_preset
                    var FormerOptionsOrientation = m_orientation
                    var FormerOptionsPosition = m_position
                    var FormerOptionsUseCamera = m_useCamera
                    var FormerOptionsUseMicrophone = m_useMicrophone
                    var FormerOptionsIsHide = m_isHide
                    var FormerNowDoom = m_nowZoom
                    // 設定されたオプションを登録（ズームを含む）
                    setOptions(options)
                    // 1. 起動の可否判定
                    // カメラ・マイクどれもオフ
                    if(!m_useCamera && !m_useMicrophone) {
                        // Every saved field is restored, including zoom, so a rejected request
                        // leaves the previous options in effect.
                        Log.e(NowFN, "error : カメラ・マイクいずれも起動しません")
                        // 状態をもとに戻す
                        m_aspect = FormerOptionsAspect
                        m_preset = FormerOptionsPreset
                        m_orientation = FormerOptionsOrientation
                        m_position = FormerOptionsPosition
                        m_useCamera = FormerOptionsUseCamera
                        m_useMicrophone = FormerOptionsUseMicrophone
                        m_isHide = FormerOptionsIsHide
                        m_nowZoom = FormerNowDoom
                        callbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, "カメラ・マイクいずれも起動されません")
                        return@async false
                    }
                    // 2. 起動対象カメラの特定
                    m_startUpStep= 0
                    // The state is marked StartUpdate and the step counter reset before the target
                    // camera is resolved.
                    m_cameraState = CameraState.StartUpdate
                    // Copied before setCameraInfo can change m_startCameraID, so a switch of
                    // camera can be detected afterwards.
                    val startCameraID = m_startCameraID
                    // On failure the new options stay applied and the state becomes Error.
                    if (!setCameraInfo()) {
                        callbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, "カメラ情報の取得に失敗")
                        m_cameraState = CameraState.Error
                        return@async false
                    }
                    m_isCameraReset = false
                    // 3. カメラ定義（position  preset ）のリセット
                    if((startCameraID != m_startCameraID) ||
                            (FormerOptionsUseCamera != m_useCamera) || (FormerOptionsUseMicrophone != m_useMicrophone) ||
                            (FormerOptionsPreset != m_preset) || (m_orientation != FormerOptionsOrientation) || (m_aspect != FormerOptionsAspect)) {
                        // A different camera ID, use flag, preset, orientation or aspect forces a
                        // rebuild. A change of only zoom or m_isHide does not: for example, zoom
                        // 1.0 to 2.0 falls through to updateZoom.
                        m_isCameraReset = true
                    }
                    //カメラ・マイクのリセットがある場合セッションの再構築を行う
                    if(m_isCameraReset) {
                        // 全ての接続をキルする
                        suspendAll(true,false, SuspensionStateCode.CameraRestart.code).await()

                        // シャットダウン
                        if(m_isCameraReset) {
                            // カメラが使用中の間待つ
                            m_cameraOpenCloseLock.acquire()
                            // 接続をクローズする
                            closeSession()
                            // The session is closed before the device, both while the single
                            // permit acquired above is held. The permit is released at once so the
                            // startup steps can take it.
                            closeCameraDevice()
                            m_cameraOpenCloseLock.release()
                            // カメラを使用しなくなった場合はプレビューを非表示に変更
                            if(FormerOptionsUseCamera != m_useCamera && !m_useCamera) {
                                // The preview is hidden only when the camera was in use before and
                                // is now off.
                                m_textureView.setVisibility(View.INVISIBLE)
                            }
                        }
                        // 任意 サーフェステクスチャーViewの再構築
                        // 6. ビューの更新
                        if(
                            (m_isCameraReset) ||
                            (m_isHide != FormerOptionsIsHide) || (m_orientation != FormerOptionsOrientation) ||
                            (m_preset != FormerOptionsPreset) || (m_aspect != FormerOptionsAspect)) {
                            // setViewInfo(true) failing ends the change with an Internal error and
                            // the Error state.
                            if(!setViewInfo(true)) {
                                callbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, "ビューの更新に失敗")
                                m_cameraState = CameraState.Error
                                return@async false
                            }
                        }
                        // プレビュー開始準備(カメラcameraStartupStepsへ)
                        m_changeOptionCallbackInterface = callbackInterface
                        cameraStartUpSteps()
                        // true here only means the startup was started, not that the camera is
                        // running.
                        isSuccess = true
                        return@async true
                    }
                    // カメラがリセットされない場合は個別でカメラ設定を更新
                    // 7. 表示・非表示
                    if(m_isHide != FormerOptionsIsHide) {
                        // Preview visibility follows m_isHide directly, because no rebuild is
                        // needed for it.
                        if(m_isHide) {
                            m_textureView.setVisibility(View.INVISIBLE)
                        } else {
                            m_textureView.setVisibility(View.VISIBLE)
                        }
                    }
                    // 8. カメラズーム設定
                    if(FormerNowDoom != m_nowZoom) {
                        updateZoom()
                    }
                    // インジケーターを非表示
                    m_indicatorMask?.setVisibility(View.INVISIBLE)
                    m_indicator?.setVisibility(View.INVISIBLE)
                    // The retry counter is cleared and the state set to Run, because the existing
                    // session continues unchanged.
                    m_retryCount = 0
                    m_cameraState = CameraState.Run
                    // Reports the current buffer size, for example width m_bufferSizeW and height
                    // m_bufferSizeH, as the resolution.
                    callbackInterface.onSuccess(VideoPlayer_Content.ErrorCode.Success, "状態更新が完了しました", false,
                        Common_Utils.AddtionalCallback_Object("resolution", mapOf("width" to m_bufferSizeW, "height" to m_bufferSizeH)))
                    isSuccess = true
                    return@async true

                } catch (e: Exception) {
                    // Any exception is reported with the Exception code; the camera state is left
                    // as it was.
                    Log.e(NowFN, "Exception : " + e)
                    callbackInterface.onError(VideoPlayer_Content.ErrorCode.Exception, e.toString())
                    return@async false
                } finally {
                    Log.d(NowFN, "end " + isSuccess)
                }
            }
    }

    // オプション変更後のカメラ起動完了を通知
    fun sendChangeCameraOptionSuccess() {
        // Does nothing when no option change stored a callback; otherwise reports the buffer size
        // as the resolution.
        m_changeOptionCallbackInterface?.onSuccess(VideoPlayer_Content.ErrorCode.Success, "カメラ起動が完了しました", false,
            Common_Utils.AddtionalCallback_Object("resolution", mapOf("width" to m_bufferSizeW, "height" to m_bufferSizeH)))
    }

    // オプション変更後のカメラ起動エラーを通知
    fun sendChangeCameraOptionError(code: VideoPlayer_Content.ErrorCode, detail: String) {
        // Uses the same callback stored by changeOptionCameraDevice before the startup steps.
        m_changeOptionCallbackInterface?.onError(code, detail, false)
    }

    /**
     * Runs on the Default dispatcher and is rejected while already recording or while RTMP
     * streaming is active.
     */
    suspend fun startRecording(callbackInterface: ApiCallbackInterface, options: Map<String, Any?>): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.Default).async( ){
                val NowFN = Common_Utils.createLogHeader(s_ClassName, "startRecording")
                Log.d(NowFN, "start - [" + Thread.currentThread().name + "]")
                try {
                    if(m_isRecording) {
                        callbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, "録画中です", false)
                        return@async false
                    } else if(m_isRTMPStreaming) {
                        callbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, "配信中に録画を開始することはできません", false)
                        return@async false
                    } else {
                        // 初期化
                        m_fileName = ""
                        m_endTime = 0.0
                        m_listenerFrameRate = 30.0
                        m_savePhoto = false
                        m_saveAppFolder = false

                        // オプションの設定
                        options.get("endTime")?.let {
                            // Any JSON number is taken; a value of another type throws
                            // ClassCastException, which is reported below as an Exception error.
                            m_endTime = (it as Number).toDouble()
                        }
                        options.get("listenerFrameRate")?.let {
                            m_listenerFrameRate = (it as Number).toDouble()
                        }
                        options.get("savePhoto")?.let {
                            m_savePhoto = it as Boolean
                        }
                        options.get("saveAppFolder")?.let {
                            m_saveAppFolder = it as Boolean
                        }
                        options.get("fileName")?.let {
                            m_fileName = it as String
                        }
                        // 設定の可否の判定
                        if(!m_savePhoto && !m_saveAppFolder) {
                            // At least one destination, the photo library or the app folder, must
                            // be enabled.
                            callbackInterface.onError(VideoPlayer_Content.ErrorCode.Argument, "saveAppFolder savePhoto いずれも無効です", false)
                            return@async false
                        }
                        // The step counter is reset and the callback stored before recordingSteps
                        // runs, so each step can report to this caller.
                        m_recordingStep = 0
                        m_startRecordingCallbackInterface = callbackInterface
                        // 録画処理開始
                        recordingSteps()
                        // The Deferred always yields false; the recording result is delivered only
                        // through the stored callback.
                        return@async false
                    }
                } catch (e: Exception) {
                    Log.e(NowFN, "Exception : $e")
                    callbackInterface.onError(VideoPlayer_Content.ErrorCode.Exception, e.toString(), false)
                    // Clears m_isRecording so a later call is not rejected as already recording.
                    m_isRecording = false
                    return@async false
                } finally {
                    // Always logs false, matching every value this method returns.
                    Log.d(NowFN, "end " + false)
                }

            }
    }

    /*
     * Starts local video recording for the Cordova video plugin as a resumable sequence of steps: an
     * optional storage-permission check, building the final and temporary file paths and checking them
     * for name clashes, then creating and starting a MediaRecorder. recordingSteps drives the sequence
     * through m_recordingStep, so a call that stops to wait for a permission answer can be followed by
     * a later call that picks up at the next step. checkDuplicatePhoto must run before
     * createMediaRecorder and sendStartRecodingSuccess, because it is what sets the path fields they
     * read. Outcomes go to m_startRecordingCallbackInterface, or to sendRTMPError when a
     * check is made for an RTMP call.
     */
    /**
     * Wait means a permission request is pending and the caller should stop without treating it as
     * a failure.
     * Three-way permission outcome: Wait means the step machine returns true and keeps its already
     * advanced step counter, so the flow can be resumed later.
     */
    enum class eCheckPermission_Result{Error,Success,Wait} // パーミッションチェック結果

    fun sendStartRecodingError(
        code: VideoPlayer_Content.ErrorCode,
        detail: String,
        isSuspension: Boolean = false,
        suspensionStateCode: String = ""
    ) {
        // Always passes false as the third argument, then clears the recording flag so a later
        // success can be reported again.
        m_startRecordingCallbackInterface?.onError(code,detail,false)
        m_isRecording = false
    }
    fun sendStartRecodingSuccess() {
        // Guards against reporting the start twice; the flag is set before the callback so a
        // re-entrant call also returns here.
        if (m_isRecording) return
        m_isRecording = true
        m_startRecordingCallbackInterface?.onSuccess(VideoPlayer_Content.ErrorCode.Success,"録画起動が完了しました",true,
            Common_Utils.AddtionalCallback_String("filePath", m_recordingFilePath))
        // The timer starts only after the client has been told recording began.
        recordingTimerStart()
    }
    // 書き込み権限チェック
    fun checkPermission_WRITE_EXTERNAL_STORAGE(callType : eCameraCallType = eCameraCallType.Recording) : eCheckPermission_Result
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "checkPermission_WRITE_EXTERNAL_STORAGE")

        // Picks the error reporter by callType, so the same check serves both recording and RTMP
        // flows.
        val sendError = if (callType == eCameraCallType.Recording) {
            ::sendStartRecodingError
        }
        else {
            ::sendRTMPError
        }

        // パーミッションが無い場合
        if (ActivityCompat.checkSelfPermission(m_context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {

            // The result handler is registered before the permission is requested, so the answer
            // is routed to onRequestPermissionResult with the same callType; if registration
            // fails, no request is made.
            if(!m_pluginParent.setPermissionCallback(VideoPlayer_Content.REQUESTCODE_WRITE_EXTERNAL_STORAGE_PERMISSION, { requestCode, grantResults ->
                    this.onRequestPermissionResult(requestCode,grantResults,callType)
                } ))
            {
                Log.e(logHeader, "error : コールバック登録に失敗しました")
                sendError(
                    VideoPlayer_Content.ErrorCode.Internal,
                    "コールバック登録に失敗しました", false,""
                )
                return eCheckPermission_Result.Error
            }
            // The user's answer arrives later through the registered handler, not from this call.
            m_cordovaInterface.requestPermission(
                m_pluginParent,
                VideoPlayer_Content.REQUESTCODE_WRITE_EXTERNAL_STORAGE_PERMISSION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

            return eCheckPermission_Result.Wait
        }

        return eCheckPermission_Result.Success
    }
    // 録画ファイルの重複チェック
    fun checkDuplicatePhoto(callType : eCameraCallType = eCameraCallType.Recording) : Boolean
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "checkDuplicatePhoto")

        val sendError = if (callType == eCameraCallType.Recording) {
            ::sendStartRecodingError
        }
        else {
            ::sendRTMPError
        }

        // fileServiceチェック
        val fileService = m_fileService
        if (fileService == null)
        {
            Log.e(logHeader, "error : fileServiceが非登録")
            sendError(
                VideoPlayer_Content.ErrorCode.Internal,
                "fileServiceが非登録", false, ""
            )
            return false
        }

        // camera フォルダ生成
        val cameraFolder = fileService.getCameraFolder()
        if(!Common_Utils.createDir(cameraFolder)) {
            Log.e(logHeader, "error : cameraフォルダ生成失敗")
            sendError(
                VideoPlayer_Content.ErrorCode.Internal,
                "cameraフォルダ生成失敗", false,""
            )
            return false
        }

        // ファイル名の作成
        val date = Date()
        // Final names use second resolution, so two recordings started in the same second get the
        // same name and are caught by the duplicate checks below.
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
        val nowStr = dateFormat.format(date)
        val packageName = m_activity.application.packageName
        // Temporary names add milliseconds, so temporary paths rarely collide even when final
        // names would.
        val dateFormat_tmp = SimpleDateFormat("yyyyMMdd_HHmmssSSS")
        val nowStr_tmp = dateFormat_tmp.format(date)

        // camera tempフォルダ生成
        val cameraTempFolder = fileService.getCameraTempFolder()
        if(!Common_Utils.createDir(cameraTempFolder)) {
            Log.e(logHeader, "error : cameratempフォルダ生成失敗")
            sendError(VideoPlayer_Content.ErrorCode.Internal,
                "cameraTempフォルダ生成失敗",false, ""
            )
            return false
        }

        // ファイル名生成
        m_recordingTempFilePath = cameraTempFolder + "/" + packageName + "_" + nowStr_tmp + "_temp.mp4"
        // With no m_fileName the final name is <packageName>_yyyyMMdd_HHmmss.mp4; with m_fileName
        // "clip" it is clip.mp4 inside the camera folder.
        if (m_fileName.isNullOrEmpty()) {
            m_recordingFileName = "$packageName" + "_" + "$nowStr.mp4"
            m_recordingFilePath = cameraFolder + "/" + m_recordingFileName
        }
        else {
            m_recordingFileName = m_fileName + ".mp4"
            m_recordingFilePath = cameraFolder + "/" + m_recordingFileName
        }

        // 録画ファイル名の重複チェック
        // ローカルファイル重複確認
        if (m_saveAppFolder && File(m_recordingFilePath).exists()) {
            Log.e(logHeader, "error : ローカルファイル名が重複しています")
            sendError(VideoPlayer_Content.ErrorCode.Internal,
                "ローカル保存ファイル名重複",false, ""
            )
            return false
        }
        // フォトライブラリファイル重複確認
        if (m_savePhoto) {
            // From API 29 the gallery is searched through MediaStore by display name; older
            // versions test for the file directly in the public Movies directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //29以降
                val queryFields : Array<String> = arrayOf(
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME
                )
                val selection = MediaStore.Video.Media.DISPLAY_NAME + " = ?"
                val paths = arrayOf(m_recordingFileName)

                val cursor: Cursor? = m_context.contentResolver?.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,// URI
                    queryFields,// 取得するデータ
                    selection,// WHERE句
                    paths,// WHERE句のパラメータ
                    null // ソート順
                )
                if (cursor != null) {
                    // Any matching row counts as a clash; the row id is used only to log the
                    // content URI.
                    if (cursor.moveToFirst()) {
                        val idColNum = cursor.getColumnIndex(queryFields[0])
                        val id = cursor.getLong(idColNum)
                        val contentUri = ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            id
                        )
                        Log.e(logHeader, "contentUri : " + contentUri)
                        Log.e(logHeader, "error : ギャラリーのファイル名が重複しています")
                        // The cursor is closed before the early return, because the close further
                        // down would be skipped.
                        cursor.close()
                        sendError(
                            VideoPlayer_Content.ErrorCode.Internal,
                            "ギャラリーの保存ファイル名重複", false, ""
                        )
                        return false
                    }
                    /* cursorは必ず閉じる */
                    cursor.close()
                }
            }
            else {
                //28以前
                val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                val file = File(path, m_recordingFileName)
                if (file.exists()) {
                    Log.e(logHeader, "error : ギャラリーのファイル名が重複しています")
                    sendError(
                        VideoPlayer_Content.ErrorCode.Internal,
                        "ギャラリーの保存ファイル名重複", false,""
                    )
                    return false
                }
            }
        }
        return true
    }
    fun createMediaRecorder() {

        // The Context constructor is used from API 31; older versions use the no-argument
        // constructor.
        val mediaRecorder =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(m_context)
        } else{
            MediaRecorder()
        }

        // MediaRecorder needs this order: sources, then output format and file, then size, rate
        // and encoders, then prepare and start; calling them out of order throws
        // IllegalStateException.
        if (m_useMicrophone) mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC) // マイク
        if (m_useCamera) mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE) // 入力形式を SURFACE に設定
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)// MP4で出力
        mediaRecorder.setOutputFile(m_recordingTempFilePath)// ファイル出力先
        if (m_useCamera) {
            mediaRecorder.setVideoEncodingBitRate(10000000)// ビットレート（10Mbps）
            mediaRecorder.setVideoFrameRate(30)// フレームレート（30fps）
            mediaRecorder.setVideoSize(m_bufferSizeW, m_bufferSizeH)// 画面サイズ をプレビューサイズと同じにする
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)// ビデオエンコーダ（H.264）
        }
        if (m_useMicrophone) mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)// AAC
        // Example: with base orientation 270, an angle of 90 gives (180+90)%360 = 270 and 270
        // gives 90, while 0 and 180 pass through unchanged.
        if (m_cameraBaseOrientation == 270) {
            // カメラ基本方向が270度の場合
            if (m_orientation.angle != 0 && m_orientation.angle != 180) {
                // 現在向き　右　左で
                mediaRecorder.setOrientationHint((180 + m_orientation.angle) % 360)
            } else {
                // 現在向き　縦画面　逆縦画面
                mediaRecorder.setOrientationHint(m_orientation.angle)
            }
        } else {
            // カメラ基本方向が270度以外の場合
            mediaRecorder.setOrientationHint(m_orientation.angle)
        }
        // If prepare or start throws, the exception reaches the catch in recordingSteps and
        // m_mediaRecorder keeps its old value.
        mediaRecorder.prepare()// 設定適用
        mediaRecorder.setOnErrorListener(mediaRecorder_onErrorListener)
        mediaRecorder.start()
        // Stored only after start succeeds.
        m_mediaRecorder = mediaRecorder
    }
    // 録画ステップ
    @SuppressLint("LongLogTag")
    fun recordingSteps(): Boolean {
        var rc = false
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "recordingSteps")

        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        try {
            // The steps are sequential ifs rather than else-ifs, so one call runs every remaining
            // step unless one returns early.
            if (m_recordingStep == 0) {
                m_recordingStep++
                if (m_savePhoto) {
                    // ファイルパーミッションチェック
                    val perResult = checkPermission_WRITE_EXTERNAL_STORAGE()
                    // On Error the reporter has already sent the failure, so this just returns
                    // false.
                    if(perResult == eCheckPermission_Result.Error)return rc
                    else if(perResult == eCheckPermission_Result.Wait) {
                        // Returns true while the permission answer is pending; step is already 1,
                        // so a later call skips straight to the duplicate check.
                        return true
                    }
                }
            }
            if (m_recordingStep == 1) {
                m_recordingStep++
                // 録画ファイル名の重複チェック
                if(!checkDuplicatePhoto())return rc
            }
            if (m_recordingStep == 2) {
                m_recordingStep++

                // メディアレコーダー生成・録画開始
                createMediaRecorder()

                // With the camera, success is not reported here: reSession is called and rc stays
                // false. Without the camera, start is reported at once.
                if (m_useCamera) {
                    reSession(ReSessionType.Recodeing)
                }
                else {
                    sendStartRecodingSuccess()
                    rc = true
                }
            }
        } catch (e: Exception) {
            // Any exception from the steps, including MediaRecorder failures, is reported through
            // the recording callback as an Exception error with its text.
            Log.e(logHeader,"Exception : " + e)
            sendStartRecodingError(VideoPlayer_Content.ErrorCode.Exception, e.toString())
        } finally {
            Log.d(logHeader, "end [$rc]")
        }
        return rc
    }

    /*
     * Stops an active MediaRecorder session and disposes of the recording it wrote to a temp file. The
     * temp file may be copied into the shared Movies gallery, may be moved into the app's own
     * recording path, and is then removed. suspendRecording runs these steps on a background coroutine
     * and calls savePhoto before saveAndDeleteAppFolder, because the second step moves or deletes the
     * file the first one reads. The outcome is returned as a Deferred result and also sent as a
     * "statusListener" event on the stored start-recording callback.
     */
    fun savePhoto(): RecordingResult
    {
        // The result starts as a non-error, and stays that way when m_savePhoto is false or the
        // temp file is missing or empty.
        val result = RecordingResult(false, "")

        val logHeader = Common_Utils.createLogHeader(s_ClassName, "savePhoto")

        if (m_savePhoto) {
            val sync = Mutex()
            var wg1 = false
            var wg2 = false
            CoroutineScope(Dispatchers.Default).async {
                sync.withLock {
                    wg1 = true
                }
            }
            try {
                val currentFile = File(m_recordingTempFilePath)
                if ((currentFile.exists()) && (currentFile.length() > 0)) {
                    // On Android 10 and above the copy goes through MediaStore: insert a row, open
                    // it for writing, then stream the bytes into it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val contentValues = ContentValues()
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, m_recordingFileName)
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                        val contentUri =
                            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        val resolver = m_context.contentResolver
                        // If insert returns null, the !! throws and the catch below reports the
                        // failure as an error result.
                        val imageUri = resolver.insert(contentUri, contentValues)!!
                        val parcelFileDescriptor =
                            resolver.openFileDescriptor(imageUri, "w", null)
                        // Both use blocks close the descriptor and the stream, because
                        // savePhotoFileWrite leaves the output open.
                        parcelFileDescriptor.use { parcelFileDescriptor ->
                            val fileOutputStream =
                                FileOutputStream(parcelFileDescriptor!!.fileDescriptor)
                            fileOutputStream.use { fileOutputStream ->
                                savePhotoFileWrite(currentFile, fileOutputStream)
                            }
                        }
                    } else {
                        // Below Q the file is written straight into the public Movies directory,
                        // and scanFile registers it so the gallery can list it.
                        val moviesDirectory =
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        val copyFile = File(moviesDirectory, m_recordingFileName)
                        val fileOutputStream = copyFile.outputStream()
                        fileOutputStream.use { fileOutputStream ->
                            savePhotoFileWrite(currentFile, fileOutputStream)
                        }
                        MediaScannerConnection.scanFile(
                            m_context,
                            arrayOf(copyFile.path), null, null
                        )
                    }
                }
            }
            catch (e: Exception) {
                // On failure the error text is recorded and the gallery copy is removed, so no
                // partly written video stays visible under m_recordingFileName.
                result.isError = true
                result.errorMessage = e.toString()
                Log.e(logHeader, "Exception : $e")
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val projection = arrayOf(
                            MediaStore.MediaColumns._ID,
                            MediaStore.MediaColumns.DISPLAY_NAME
                        )
                        val selection =
                            MediaStore.MediaColumns.DISPLAY_NAME + " = ?"
                        val selectionArgs = arrayOf(m_recordingFileName)
                        // Matches by display name alone; if several rows share the name, only the
                        // first row returned is deleted.
                        val cursor = m_context.contentResolver.query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            selection,
                            selectionArgs,
                            null
                        )

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                val column = cursor.getColumnIndex(projection[0])

                                val photoUri: Uri = ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    cursor.getLong(column)
                                )

                                m_context.contentResolver.delete(photoUri, null, null)
                                Log.d(logHeader, "deleted media file : $photoUri")
                            }
                            cursor.close()
                        }
                    }
                    else {
                        val moviesDirectory =
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        val removeFile = File(moviesDirectory, m_recordingFileName)
                        if (removeFile.exists()) {
                            removeFile.delete()
                            Log.d(logHeader, "deleted media file : " + removeFile.path)
                        }
                    }
                }
                catch (e: Exception) {
                    // A failed cleanup is only logged; the result keeps the original copy error.
                    Log.e(logHeader, "file delete exception : $e")
                }
            }
            finally {
                CoroutineScope(Dispatchers.Default).async {
                    sync.withLock {
                        wg2 = true
                    }
                }
            }
        }
        return result
    }

    /**
     * Copies the whole source into the given stream in chunks, closing only the input stream.
     */
    private fun savePhotoFileWrite(fileSource: File, fileOutputStream: FileOutputStream) {

        BufferedInputStream(FileInputStream(fileSource)).use { bufferedInputStream ->
            val bufferSize = 64*1024*1024
            val buffer = ByteArray(bufferSize)
            while (true) {
                val size = bufferedInputStream.read(buffer,0,bufferSize)
                // read returns -1 at end of stream, and any other count writes just that many
                // bytes, so a short final chunk is copied exactly.
                if (size == -1) {
                    break
                }
                fileOutputStream.write(buffer,0,size)
            }
        }
    }

    /**
     * Returns true unless an exception is thrown; it does not report whether the rename itself
     * worked.
     */
    fun saveAndDeleteAppFolder(): Boolean
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "deleteAppFolder")
        try {
            if (m_saveAppFolder) {
                val tempFile = File(m_recordingTempFilePath)
                if ((tempFile.exists()) && (tempFile.length() > 0)) {
                    val copySourceFile = File(m_recordingFilePath)
                    // After a successful rename the temp path no longer exists, so the delete
                    // below does nothing; with m_saveAppFolder false the temp file is simply
                    // deleted.
                    tempFile.renameTo(copySourceFile)
                }
            }
            val tempFile2 = File(m_recordingTempFilePath)
            if (tempFile2.exists()) {
                tempFile2.delete()
            }
            return true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            return false
        }
    }

    @Synchronized
    fun suspendRecording(isSuspension: Boolean, isTimeOver: Boolean): Deferred<SuspendRecordingResult> {

        return CoroutineScope(Dispatchers.Default).async {
            val result = SuspendRecordingResult(
                false,
                false,
                RecordingResult(false, "")
            )

            val logHeader = Common_Utils.createLogHeader(s_ClassName, "suspendRecording")

            Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
            // This function is called from finally, so exactly one status event fires per call,
            // including the early returns below.
            fun finishSuspension() {
                Log.d(logHeader, "end $result")

                // Example: a gallery copy error with a successful suspend gives status "error" and
                // the gallery error text as the message; a failed suspend gives status "error" and
                // a fixed message.
                var status: String = "success"
                var message: String = ""
                if (!result.isSuspendSuccess) {
                    status = "error"
                    message = "アプリフォルダ保存に失敗"
                } else if (result.isSaveGalleryResult.isError) {
                    status = "error"
                    message = result.isSaveGalleryResult.errorMessage
                }
                // The callback code is always Success; failures are reported only through the
                // "status" entry.
                val callbackCode = VideoPlayer_Content.ErrorCode.Success
                val timeover = if (isTimeOver) "true" else "false"
                val suspension = if (isSuspension) "true" else "false"
                val data = arrayListOf<Common_Utils.AddtionalCallback>(
                    Common_Utils.AddtionalCallback_String("status", status)
                )
                // The event data is status, then message (only on error), then timeOver and
                // suspension as "true"/"false" strings.
                if (status == "error") {
                    data.add(Common_Utils.AddtionalCallback_String("message", message))
                }
                data.add(Common_Utils.AddtionalCallback_String("timeOver", timeover))
                data.add(Common_Utils.AddtionalCallback_String("suspension", suspension))

                m_startRecordingCallbackInterface?.onSuccess(
                    callbackCode,
                    "statusListener",
                    false,
                    *data.toTypedArray()
                )
            }

            try {
                // When not recording, isSuspendSuccess stays false, so the event still fires, with
                // status "error".
                if (!m_isRecording) {
                    return@async result
                }
                // The flag is cleared first, so a later call takes the early return above.
                m_isRecording = false
                val mediaRecorder = m_mediaRecorder ?: return@async result

                recordingTimerStop()

                // stop finalizes the output file before it is copied, and reset returns the
                // recorder to its idle state.
                mediaRecorder.stop()
                mediaRecorder.reset()

                //-----------------------------------------------------------------------------------------
                // 写真保存
                //-----------------------------------------------------------------------------------------
                result.isSaveGalleryResult = savePhoto()

                //-----------------------------------------------------------------------------------------
                // アプリフォルダに保存または削除
                //-----------------------------------------------------------------------------------------
                saveAndDeleteAppFolder()

                // savePhoto reports its errors in its result instead of throwing, so a suspend can
                // succeed while the gallery save fails.
                result.isSuspendSuccess = true
            }
            catch (e: Exception) {
                Log.e(logHeader, "Exception : $e")
                result.isSuspendSuccess = false
            }
            finally {
                finishSuspension()
            }
            return@async result
        }
    }

    /*
     * Manages a camera preview drawn in a TextureView alongside recording and RTMP streaming, with
     * progress tracked in m_cameraState. The suspend and stop entry points run as coroutines on the
     * Main dispatcher; they await suspendRecording before suspendRTMPStreaming and then may call
     * reSession. A one-shot Timer calls observeRTMPStreamingEnd on Main after m_RTMPEndTime seconds.
     * The wait helpers poll m_cameraState every 200 ms on the Default dispatcher and give up after 5
     * seconds. Visibility changes are posted to the UI thread, and m_isHide suppresses both showing
     * the view and handing it out.
     */
    // TimerTask.run executes on the Timer's own thread, so the work is moved to the Main
    // dispatcher before observeRTMPStreamingEnd is called.
    inner class RTMPStreamingEndObservationTimerTask : TimerTask() {
        override fun run() {
            CoroutineScope(Dispatchers.Main).async {
                observeRTMPStreamingEnd(this@CameraPlayer)
            }
        }
    }
    // Calling this again is harmless, and clearing the field means a later start never finds a
    // stale timer.
    private fun RTMPStreamingTimerStop() {
        if(m_RTMPStreamingEndTimer != null) {
            m_RTMPStreamingEndTimer?.cancel()
            m_RTMPStreamingEndTimer = null
        }
    }

    // Returns true if either step succeeded. When resuming with the camera in use, one success is
    // enough to trigger reSession. For example, a failed recording suspend plus a stopped stream
    // still returns true and re-sessions.
    fun suspendAll(isSuspension : Boolean, isTimeOver : Boolean, suspensionStateCode: String) = CoroutineScope(Dispatchers.Main).async {
        Log.d(Common_Utils.createLogHeader(s_ClassName, "suspendAll"), "start - [${Thread.currentThread().name}]")
        val recResult = suspendRecording(isSuspension, isTimeOver).await()
        val rtmpResult = suspendRTMPStreaming(isSuspension, isTimeOver, suspensionStateCode).await()
        if(isSuspension == false && (recResult.isSuspendSuccess == true || rtmpResult.isStop == true)) {
            if(m_useCamera == true) {
                reSession(ReSessionType.None)
            }
        }
        return@async (recResult.isSuspendSuccess == true ||
                rtmpResult.isStop == true)
    }

    // Any pending timer is cancelled first, so at most one is scheduled. For example, 2.5 seconds
    // becomes a 2500 ms delay. A zero or negative end time schedules nothing.
    private fun RTMPStreamingTimerStart()  {
        RTMPStreamingTimerStop()
        if(m_RTMPEndTime > 0){
            m_RTMPStreamingEndTimer = Timer()
            m_RTMPStreamingEndTimer?.schedule(RTMPStreamingEndObservationTimerTask(), (m_RTMPEndTime*1000).toLong())
        }
    }


    // The result stays Internal unless the recording suspend reports success; a thrown exception
    // yields Exception instead.
    fun stopRecording() = CoroutineScope(Dispatchers.Main).async {
        var ret = VideoPlayer_Content.ErrorCode.Internal
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "stopRecording")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        try {
            val recResult = suspendRecording(false, false).await()
            if (recResult.isSuspendSuccess == true) {
                ret = VideoPlayer_Content.ErrorCode.Success
                if (m_useCamera == true) {
                    reSession(ReSessionType.None)
                }
            }
        } catch (e : Exception) {
            Log.e(logHeader, "Exception : $e")
            ret = VideoPlayer_Content.ErrorCode.Exception
        } finally {
            Log.d(logHeader, "end $ret")
        }
        return@async ret
    }

    // Yields null unless the camera is running, in use and not hidden; the view angle is narrowed
    // from Double to Float.
    fun getTextureView(): ViewController.TextureViewResult? {
        return if (m_cameraState == CameraState.Run && m_useCamera == true && m_isHide == false) {
            ViewController.TextureViewResult(
                m_textureView,
                m_offsetX,
                m_offsetY,
                m_viewAngle.toFloat()
            )
        } else { null }
    }

    fun resize(): Boolean {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "resize")
        var ret = false
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        try {
            // Without a file service, setViewInfo is never reached and the result stays false.
            if(m_fileService == null) {
                Log.e(Common_Utils.createLogHeader(s_ClassName, "resize"), "error : ファイルサービスが設定されていません")
            } else {
                ret = setViewInfo(true ,false)
            }
        } catch (e : Exception) {
            Log.e(logHeader, "Exception : $e")
        } finally {
            Log.d(logHeader, "end [$ret]")
        }
        return ret
    }

    fun isStart(): Boolean{
        return (m_cameraState == CameraState.Run)
    }
    // Waits up to 5 seconds for the camera to reach Run while it is starting up
    suspend fun cameraStartUpWait() = CoroutineScope(Dispatchers.Default).async {
        if(m_cameraState == CameraState.Run) {
            return@async true
        }
        val dateStart = Common_Utils.getDateNow()
        while(m_cameraState != CameraState.Run) {
            if (m_cameraState == CameraState.StartUp || m_cameraState == CameraState.StartUpdate) {
                // Elapsed time is checked before each 200 ms delay, so the wait can last a little
                // over 5 seconds. Any non-start-up state other than Run, such as Idle or Error,
                // ends the wait with false straight away.
                val span = Common_Utils.getDateSpan_Millsec(dateStart, Common_Utils.getDateNow()).toInt()
                if (span >= 5000) {
                    Log.d("cameraStartUpWait", "startup timeout")
                    return@async false
                }
                delay(200)
            } else {
                return@async false
            }
        }
        return@async true
    }
    // Waits up to 5 seconds for a starting camera to leave the start-up states
    suspend fun canCameraExit() = CoroutineScope(Dispatchers.Default).async {
        // An idle camera has nothing to exit, so the answer is false.
        if(m_cameraState == CameraState.Idle) {
            return@async false
        }
        if(m_cameraState == CameraState.StartUp || m_cameraState == CameraState.StartUpdate) {
            val dateStart = Common_Utils.getDateNow()
            // Leaving start-up for any state other than Idle, such as Run, returns true. Reaching
            // Idle ends the loop with false. States outside start-up other than Idle return true
            // without waiting.
            while(m_cameraState != CameraState.Idle) {
                if (m_cameraState == CameraState.StartUp || m_cameraState == CameraState.StartUpdate) {
                    val span = Common_Utils.getDateSpan_Millsec(dateStart, Common_Utils.getDateNow()).toInt()
                    if (span >= 5000) {
                        Log.d("canCameraExit", "startup timeout")
                        return@async false
                    }
                    delay(200)
                } else {
                    return@async true
                }
            }
            return@async false
        }
        return@async true
    }

    fun hidePlayer(): Boolean {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "hidePlayer")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var ret = false

        try {
            // Views may only be changed on the UI thread; true means the change was posted, not
            // that it has already been applied.
            val runnable = Runnable {
                m_textureView.visibility = View.INVISIBLE
            }
            m_activity.runOnUiThread(runnable)
            ret = true
        } catch(e : Exception) {
            Log.e(logHeader, "Exception : $e")
        } finally {
            Log.d(logHeader, "end $ret")
        }

        return ret
    }
    fun showPlayer(): Boolean  {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "showPlayer")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var ret = false
        try {
            val runnable = Runnable {
                // m_isHide is read when the runnable runs, not when it is posted, so a player
                // hidden before then stays invisible.
                if(m_isHide == false) {
                    m_textureView.visibility = View.VISIBLE
                }
            }
            m_activity.runOnUiThread(runnable)
            ret = true
        } catch(e : Exception) {
            Log.e(logHeader, "Exception : $e")
        } finally {
            Log.d(logHeader, "end $ret")
        }

        return ret
    }

    // Null is accepted and clears the current encoder.
    fun setVideoEncoder(_videoEncoder : VideoEncoder?){
        m_videoEncoder = _videoEncoder
    }

    /*
     * Feeds camera frames to an RTMP stream, and optionally a recording, through a resumable sequence
     * of setup steps. startRTMPStreaming validates the state and options, fills the shared m_RTMP*
     * fields, builds the final stream url and resets the step counter before calling
     * rtmpStreamingSteps. Each step advances m_RTMPSteps before it runs, so a step that has to wait
     * can return and a later call resumes at the next step. Frames reach the image listener, which
     * converts them to NV21 sized to m_RTMPWidth by m_RTMPHeight and passes them to m_videoEncoder.
     */
    /**
     * Empty listener, passed to startRecord only because the call requires one.
     */
    private val recordControllerListener = RecordController.Listener { }

    /**
     * Runs per camera image: it copies the planes into one byte array, may show a preview bitmap,
     * resizes to the stream size when needed and hands the result to the encoder. Any exception is
     * only logged, and the frame is dropped.
     */
    internal val mOnImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        try {
            var picture: ByteArray
            val mImage = reader.acquireNextImage()
            val planes = mImage.planes
            val yBuffer = planes[0].buffer
            val uBuffer = planes[1].buffer
            val vBuffer = planes[2].buffer

            val ySize = yBuffer.remaining()
            val uSize = uBuffer.remaining()
            val vSize = vBuffer.remaining()

            // The array holds the Y bytes, then V, then U, and everything below converts it as
            // NV21 with the image's width and height.
            picture = ByteArray(ySize + uSize + vSize)
            yBuffer.get(picture, 0, ySize)
            vBuffer.get(picture, ySize, vSize)
            uBuffer.get(picture, ySize + vSize, uSize)
            val width = mImage.width
            val height = mImage.height

            // 画像表示
            if (m_isImageViewShow) {
                val pixels = NV21Utils.toARGB(picture, width, height)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
                CoroutineScope(Dispatchers.Main).async {
                    showImageBitmap(this@CameraPlayer, bitmap)
                }
            }

            // サイズを調整
            if (width != m_RTMPWidth || height != m_RTMPHeight) {
                // Aspect ratios within 0.001 of each other count as equal; for example 1920x1080
                // (1.7778) to 960x540 (1.7778) takes the plain scale branch.
                val orgRatio = width.toFloat() / height.toFloat()
                val orgMinRatio = orgRatio - 0.001f
                val orgMaxRatio = orgRatio + 0.001f
                val newRatio = m_RTMPWidth.toFloat() / m_RTMPHeight.toFloat()

                if (orgMinRatio <= newRatio && newRatio <= orgMaxRatio) {
                    val pixels = NV21Utils.toARGB(picture, width, height)
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)

                    val bitmap2 = Bitmap.createScaledBitmap(bitmap, m_RTMPWidth, m_RTMPHeight, true)
                    picture = NV21Utils.getNV21(m_RTMPWidth, m_RTMPHeight, bitmap2)
                } else {
                    // Scales so that the stream size is fully covered, then center-crops. For
                    // example, 1280x720 to 960x720 gives scaleRatioW 0.75 and scaleRatioH 1.0, so
                    // the image stays 1280x720 and startX is (960-1280)/2 = -160.
                    val scaleW: Int
                    val scaleH: Int
                    val scaleRatioW = m_RTMPWidth.toFloat() / width.toFloat()
                    val scaleRatioH = m_RTMPHeight.toFloat() / height.toFloat()

                    if (scaleRatioW >= scaleRatioH) {
                        scaleW = m_RTMPWidth
                        scaleH = (height.toFloat() * scaleRatioW).toInt()
                    } else {
                        scaleW = (width.toFloat() * scaleRatioH).toInt()
                        scaleH = m_RTMPHeight
                    }

                    val startX = (m_RTMPWidth.toFloat() - scaleW) / 2.0f
                    val startY = (m_RTMPHeight.toFloat() - scaleH) / 2.0f

                    val pixels = NV21Utils.toARGB(picture, width, height)
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)

                    val bmpScale = Bitmap.createScaledBitmap(bitmap, scaleW, scaleH, true)
                    // The negated offsets become the crop origin; in the example above the 960x720
                    // window starts at x 160, y 0 of the scaled bitmap.
                    val bmpNew = Bitmap.createBitmap(
                        bmpScale,
                        -startX.toInt(),
                        -startY.toInt(),
                        m_RTMPWidth,
                        m_RTMPHeight,
                        null,
                        true
                    )
                    picture = NV21Utils.getNV21(m_RTMPWidth, m_RTMPHeight, bmpNew)
                }
            }

            // RTMP配信
            m_videoEncoder?.inputYUVData(Frame(picture, m_RTMPAngel, false, ImageFormat.NV21))
            // The image is closed only after its bytes reach the encoder; an exception earlier in
            // the listener skips this close.
            mImage.close()
        } catch (e: Exception) {
            Log.e("OnImageAvailable", "Exception : ${e}")
        }
    }

    fun startRTMPStreaming(
        callbackInterface: ApiCallbackInterface,
        url: String,
        key: String,
        options: Map<String, Any>
    ): Deferred<Boolean> {
        // Runs on Dispatchers.Default, and the Deferred resolves true once the step sequence has
        // been started, not when the server connection succeeds.
        return CoroutineScope(Dispatchers.Default).async {
            val tag = Common_Utils.createLogHeader(s_ClassName, "startRTMPStreaming")
            Log.d(tag, "start - [" + Thread.currentThread().name + "]")

            var ret = false
            try {
                // 実行無効のチェック
                if (m_isRTMPStreaming) {
                    callbackInterface.onError(
                        VideoPlayer_Content.ErrorCode.Internal,
                        "RTMP配信起動済みです"
                    )
                    return@async false
                }

                // 音声だけの配信は禁止とする
                if (!m_useCamera && m_useMicrophone) {
                    callbackInterface.onError(
                        VideoPlayer_Content.ErrorCode.Internal,
                        "音声のみの配信は禁止です"
                    )
                    return@async false
                }

                if (m_isRecording) {
                    callbackInterface.onError(
                        VideoPlayer_Content.ErrorCode.Internal,
                        "録画中の配信開始は禁止です"
                    )
                    return@async false
                }

                // パラメータのチェック
                m_RTMPAndRecording = false
                // A non-Boolean value throws ClassCastException here, which the catch below
                // reports through sendRTMPError; the later width, height, bitrate and time casts
                // behave the same way.
                var saveSD = options["saveAppFolder"] as Boolean? ?: false
                var savePhoto = options["savePhoto"] as Boolean? ?: false
                if (saveSD || savePhoto) {
                    m_RTMPAndRecording = true
                }
                m_isCameraStartUp = false
                m_isRTMPStartUp = false
                m_RTMPCallbackInterface = callbackInterface
                m_RTMPWidth = 960
                // The default height keeps the buffer's aspect ratio at width 960; for example, a
                // 1920x1080 buffer gives 960 * 0.5625 = 540.
                m_RTMPHeight = (m_RTMPWidth * (m_bufferSizeH.toDouble() / m_bufferSizeW.toDouble())).toInt()
                m_RTMPBitrate = 1000000
                m_RTMPEndTime = 0.0
                m_RTMPRetryTime = 10.0
                // Options override the defaults only for keys that are present; a given width
                // without a height keeps the height derived from the buffer.
                options["width"]?.let { m_RTMPWidth = (it as Number).toInt() }
                options["height"]?.let { m_RTMPHeight = (it as Number).toInt() }
                options["bitrate"]?.let { m_RTMPBitrate = (it as Number).toInt() }
                options["endTime"]?.let { m_RTMPEndTime = (it as Number).toDouble() }
                options["retryTime"]?.let { m_RTMPRetryTime = (it as Number).toDouble() }

                // 録画オプション設定
                if (m_RTMPAndRecording) {
                    // Recording fields are reset before fileName is read, so values from an
                    // earlier run are not reused.
                    m_fileName = ""
                    m_endTime = 0.0
                    m_listenerFrameRate = 0.0
                    m_saveAppFolder = saveSD
                    m_savePhoto = savePhoto
                    options["fileName"]?.let { m_fileName = it as String }
                }

                // RTMP url設定
                m_RTMPUrl = url
                // A slash is added only when the url lacks a trailing one, so the key always
                // follows exactly one separator.
                if (!m_RTMPUrl.endsWith('/')) {
                    m_RTMPUrl += "/"
                }
                m_RTMPUrl += key

                // RTMP開始
                m_RTMPRetryCount = 0
                // Resetting the step counter makes rtmpStreamingSteps start again from the
                // permission check.
                m_RTMPSteps = 0
                Common_Utils.changeKeepScreen(m_activity.window, true, m_id)
                rtmpStreamingSteps()
                ret = true
                return@async ret
            } catch (e: Exception) {
                Log.e(tag, "Exception : ${e}")
                sendRTMPError(VideoPlayer_Content.ErrorCode.Exception, e.toString())
                return@async false
            } finally {
                Log.d(tag, "end " + ret)
            }
        }
    }

    /**
     * Builds the RtmpCamera2 only once; a later call with m_rtmpCamera2 already set returns true
     * without preparing again.
     */
    fun initRtmpCamera2(): Boolean {
        val tag = Common_Utils.createLogHeader(s_ClassName, "initRtmpCamera2")
        Log.d(tag, "start - [" + Thread.currentThread().name + "]")

        var ret = false
        try {
            if (m_rtmpCamera2 == null) {
                // マイク初期化
                val rtmpCamera2 = RtmpCamera2(m_context, this)
                rtmpCamera2.setLogs(false)
                // Audio is prepared first, and a failure reports an error and leaves m_rtmpCamera2
                // null.
                if (m_useMicrophone) {
                    if (!rtmpCamera2.prepareAudio()) {
                        sendRTMPError(VideoPlayer_Content.ErrorCode.Internal, "マイク初期化に失敗しました")
                        return@initRtmpCamera2 false
                    }
                }

                // カメラ初期化
                if (m_useCamera) {
                    m_RTMPAngel = m_orientation.angle
                    // With a base orientation of 270, a side angle is turned by 180: for example,
                    // 90 becomes 270, while 0 and 180 stay unchanged.
                    if (m_cameraBaseOrientation == 270 && m_orientation.angle != 0 && m_orientation.angle != 180) {
                        m_RTMPAngel = (m_orientation.angle + 180) % 360
                    }
                    if (!rtmpCamera2.prepareVideo(m_RTMPWidth, m_RTMPHeight, 30, m_RTMPBitrate, m_RTMPAngel)) {
                        sendRTMPError(VideoPlayer_Content.ErrorCode.Internal, "ビデオ初期化に失敗しました")
                        return@initRtmpCamera2 false
                    }
                }
                // The camera is stored only after every requested preparation has succeeded.
                m_rtmpCamera2 = rtmpCamera2
            }

            ret = true
            return true
        } catch (e: Exception) {
            Log.e(tag, "Exception : ${e}")
            sendRTMPError(VideoPlayer_Content.ErrorCode.Exception, e.toString())
            return false
        } finally {
            Log.d(tag, "end " + ret)
        }
    }

    /**
     * Each branch first increments m_RTMPSteps and then either recurses into the next step or
     * returns. Step 0 checks write permission, 1 checks for duplicate photos, 2 sets up the camera
     * and starts the stream, 3 starts recording, and 4 starts the frame pump. Step 2 does not
     * recurse, so steps 3 and 4 run only when rtmpStreamingSteps is called again.
     */
    fun rtmpStreamingSteps(): Boolean {
        val tag = Common_Utils.createLogHeader(s_ClassName, "rtmpStreamingSteps")
        Log.d(tag, "start - [" + Thread.currentThread().name + "] step count[" + m_RTMPSteps + "]")

        var ret = false
        try {
            if (m_RTMPSteps == 0) {
                m_RTMPSteps++
                if (m_savePhoto && m_RTMPAndRecording) {
                    val permission = checkPermission_WRITE_EXTERNAL_STORAGE(eCameraCallType.RTMP)
                    if (permission == eCheckPermission_Result.Error) {
                        return@rtmpStreamingSteps false
                    }
                    // With the counter already at 1, returning true here lets the flow resume at
                    // the duplicate check once the wait is over.
                    if (permission == eCheckPermission_Result.Wait) {
                        return@rtmpStreamingSteps true
                    }
                }
                // Recursing continues straight to the next step when no waiting is needed.
                return@rtmpStreamingSteps rtmpStreamingSteps()
            } else if (m_RTMPSteps == 1) {
                m_RTMPSteps++
                if (m_RTMPAndRecording) {
                    if (!this.checkDuplicatePhoto(eCameraCallType.RTMP)) {
                        return@rtmpStreamingSteps false
                    }
                }
                return@rtmpStreamingSteps rtmpStreamingSteps()
            } else if (m_RTMPSteps == 2) {
                m_RTMPSteps++
                if (!this.initRtmpCamera2()) {
                    return@rtmpStreamingSteps false
                }

                // Without a camera object there is nothing to stream, and the step still reports
                // success.
                val rtmpCamera2 = m_rtmpCamera2 ?: return@rtmpStreamingSteps true

                rtmpCamera2.startStream(m_RTMPUrl)
                return@rtmpStreamingSteps true
            } else if (m_RTMPSteps == 3) {
                m_RTMPSteps++
                if (m_RTMPAndRecording) {
                    // Recording writes to m_recordingTempFilePath, which checkDuplicatePhoto set
                    // in step 1.
                    m_rtmpCamera2?.startRecord(m_recordingTempFilePath, recordControllerListener)
                }
                return@rtmpStreamingSteps rtmpStreamingSteps()
            } else if (m_RTMPSteps == 4) {
                m_RTMPSteps++
                if (m_useCamera) {
                    val rtmpCamera2 = m_rtmpCamera2 ?: return@rtmpStreamingSteps false
                    // Frame pumping runs on the main dispatcher and is not awaited, so this step
                    // returns true before any frame is processed.
                    CoroutineScope(Dispatchers.Main).async {
                        rtmpStreamingSteps(this@CameraPlayer, rtmpCamera2)
                    }
                }
            }
            ret = true
            return true
        } catch (e: Exception) {
            Log.e(tag, "Exception : ${e}")
            sendRTMPError(VideoPlayer_Content.ErrorCode.Exception, e.toString())
            return false
        } finally {
            Log.d(tag, "end " + ret)
        }
    }


    /*
     * Manages the RTMP streaming side of a camera player and reports results through an
     * ApiCallbackInterface. Start is announced only by sendStartRTMPSuccess, once the RTMP flag is set
     * and, when the camera is used, the camera flag too. Every stop goes through
     * suspendRTMPStreamingStep: it stops any combined recording, sends one final statusListener
     * callback if streaming was active, and always ends with closeRTMPStreaming. stopRTMPStreaming and
     * suspendRTMPStreaming run that step inside coroutines, while sendRTMPError runs it directly. The
     * boolean flags are mutable state shared by all these paths.
     */
    /**
     * RTMP配信を中断します.
     * @return エラーコード
     */
    fun stopRTMPStreaming(): Deferred<VideoPlayer_Content.ErrorCode> {
        // Runs on the Main dispatcher, so callers must await the Deferred. The stop step itself
        // runs on Default through suspendRTMPStreaming.
        return CoroutineScope(Dispatchers.Main).async {
            // Stays Internal when nothing was streaming; for example, a second stop call in a row
            // gets isStop false and returns Internal.
            var ret:VideoPlayer_Content.ErrorCode = VideoPlayer_Content.ErrorCode.Internal

            // [処理開始ログ]
            val logHeader: String = Common_Utils.createLogHeader(s_ClassName, "stopRTMPStreaming")
            Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

            try {
                val suspendRTMPResult = suspendRTMPStreaming().await()
                if (suspendRTMPResult.isStop) {
                    ret = VideoPlayer_Content.ErrorCode.Success
                }
                // reSession runs only after a real stop and only when the camera is in use.
                if (suspendRTMPResult.isStop && m_useCamera) {
                    reSession(ReSessionType.None)
                }

            } catch (ex: Exception) {
                Log.e(logHeader, "Exception : $ex")
                ret = VideoPlayer_Content.ErrorCode.Exception
            } finally {
                Log.d(logHeader, "end $ret")
            }
            return@async ret
        }
    }
    /**
     * RTMP配信の終了をします.
     */
    @Synchronized
    fun closeRTMPStreaming(){

            // Cleared first, so a later sendStartRTMPSuccess can announce a new session.
            m_isRTMPStreaming = false

            Common_Utils.changeKeepScreen(m_activity.window, false, m_id)
            RTMPStreamingTimerStop()
            if (m_rtmpCamera2 != null) {
                m_rtmpCamera2?.stopStream()
                m_rtmpCamera2 = null
            }
        }
    /**
     * RTMP配信を停止する
     * @param isSuspension 中断
     * @param isTimeOver 時間切れ
     * @param suspensionStateCode 中断ステートコード
     * @return SuspendRecordingResult
     */
    fun suspendRTMPStreamingStep(isSuspension: Boolean = false, isTimeOver: Boolean = false, suspensionStateCode: String = ""):SuspendRecordingResult
    {
        // Starts as not stopped, suspend succeeded and no gallery error; the steps below only
        // downgrade these values.
        var ret:SuspendRecordingResult = SuspendRecordingResult(false,true,RecordingResult(false,""))
            if (m_RTMPAndRecording) {
                m_rtmpCamera2?.apply {
                    if (isRecording) {
                        stopRecord()
                        ret.isSaveGalleryResult = this@CameraPlayer.savePhoto()
                        this@CameraPlayer.saveAndDeleteAppFolder()
                    }
                }?: run { ret.isSuspendSuccess = false }
                m_RTMPAndRecording =false
            }
            if (m_isRTMPStreaming) {
                if (m_RTMPCallbackInterface != null) {
                    var errorCode = VideoPlayer_Content.ErrorCode.Success
                    var status = "success"
                    var message = ""

                    // A storage failure takes priority, so its fixed message replaces any gallery
                    // error message.
                    if (!ret.isSuspendSuccess) {
                        errorCode = VideoPlayer_Content.ErrorCode.SaveStorageError
                        status = "error"
                        message = "アプリフォルダ保存に失敗"
                    } else {
                        if (ret.isSaveGalleryResult.isError) {
                            errorCode = VideoPlayer_Content.ErrorCode.SavePhotoError
                            status = "error"
                            message = ret.isSaveGalleryResult.errorMessage
                        }
                    }
                    var objectArray = mutableListOf<Common_Utils.AddtionalCallback>(Common_Utils.AddtionalCallback_String("status", status))
                    if (status == "error") {
                        objectArray.add(Common_Utils.AddtionalCallback_String("message", message))
                    }
                    objectArray.add(Common_Utils.AddtionalCallback_String("timeOver", isTimeOver.toString()))
                    objectArray.add(Common_Utils.AddtionalCallback_String("suspension", isSuspension.toString()))
                    // The state code is forwarded only for a suspension; isSuspension false with
                    // code "X" sends an empty string.
                    objectArray.add(Common_Utils.AddtionalCallback_String("suspensionStateCode", if (isSuspension) suspensionStateCode else ""))
                    objectArray.add(Common_Utils.AddtionalCallback_String("isContinue", "false"))
                    m_RTMPCallbackInterface?.onSuccess(errorCode = errorCode, detail = "statusListener", repeat = false, *objectArray.toTypedArray())
                }

                // Marks that the final status path ran, even with no callback set, so
                // sendRTMPError will not send a second report.
                ret.isStop = true
            }
        // Runs on every call, even when nothing was streaming, so the camera object is always
        // released here.
        closeRTMPStreaming()
        return ret
    }

    /**
     * RTMP配信の停止を非同期で実行する
     * @return SuspendRTMPResult
     */
    fun suspendRTMPStreaming(isSuspension: Boolean = false, isTimeOver: Boolean = false, suspensionStateCode: String = "") :Deferred<SuspendRTMPResult>{
        return CoroutineScope(Dispatchers.Default).async {
            var ret :SuspendRTMPResult= SuspendRTMPResult(false,false)
            val result = suspendRTMPStreamingStep(isSuspension, isTimeOver, suspensionStateCode)
            ret.isStop = result.isStop
            // Either failure marks the result as an error, but isStop still reflects whether
            // streaming had been active.
            if (result.isSaveGalleryResult.isError || !result.isSuspendSuccess) {
                ret.isError = true
            }
            return@async ret
        }
    }

    /**
     * RTMP配信開始成功を送る.
     */
    fun sendStartRTMPSuccess() {
        // RTMP又はカメラが起動されていない場合は処理を実施しない
        if (!m_isRTMPStartUp) {
            return
        }
        // When the camera is used, the camera must also be started before success can be reported.
        if (m_useCamera && !m_isCameraStartUp) {
            return
        }
        // 開始リスナーが未指定の場合も処理を実施しない
        if (m_RTMPCallbackInterface == null) {
            return
        }
        // 既にストリーミング中の場合も処理を実施しない
        if (m_isRTMPStreaming) {
            return
        }

        // Set before any callback, so a re-entrant call returns at the guard above.
        m_isRTMPStreaming = true
        RTMPStreamingTimerStart()
        if (m_RTMPAndRecording ) {
            m_RTMPCallbackInterface?.onSuccess(
                VideoPlayer_Content.ErrorCode.Success,
                "RTMP配信に成功",
                true,
                Common_Utils.AddtionalCallback_String("filePath", m_recordingFilePath))
        } else {
            m_RTMPCallbackInterface?.onSuccess(VideoPlayer_Content.ErrorCode.Success, "RTMP配信に成功", true)
        }
    }
    /**
     * RTMP配信のエラーを送る.
     * @param code エラーコード
     * @param detail エラーメッセージ
     */
    fun sendRTMPError(code: VideoPlayer_Content.ErrorCode, detail: String, isSuspension: Boolean = false, suspensionStateCode: String = "") {

        val ret = suspendRTMPStreamingStep(isSuspension, false, suspensionStateCode)

        // A stop that already sent the final status also covers this error, so onError fires only
        // when nothing was streaming.
        if (ret.isStop || m_RTMPCallbackInterface == null) {
            // 停止済み(結果通知済み) 又は、コールバックが未設定の場合はエラーを返さない
            return
        }
        this@CameraPlayer.m_RTMPCallbackInterface?.onError(code, detail)
    }

    fun isRecording():Boolean {
        // Combines the combined-recording state of the live camera object with the separate
        // m_isRecording flag. After closeRTMPStreaming nulls the camera, only m_isRecording
        // counts.
        return (if(m_RTMPAndRecording && m_rtmpCamera2 != null) m_rtmpCamera2!!.isRecording else false) ||
                m_isRecording
    }

    /*
     * Handles RTMP connection events from an RtmpCamera2 stream: it reconnects, shows or hides a
     * WebView indicator and its mask, and reports status through callback interfaces. Connection
     * failure, disconnect and auth error all go to retryRTMP, which follows one of two policies chosen
     * by m_isRTMPStartUp. Before the first success it allows up to ten reconnects; after that it
     * retries only while streaming and within m_RTMPRetryTime seconds of m_retryStartTime.
     * onConnectionSuccessRtmp closes that window and sets the start-up flag. Timer tasks report
     * elapsed recording time and schedule end-of-recording checks, and every view change is posted to
     * Dispatchers.Main.
     */
    /**
     * Any path that sets RTMPError hides the indicator where needed and ends in a single
     * sendRTMPError call with the ConnectionError suspension code.
     */
    private fun retryRTMP(errorString: String) {
        val functionName = "retryRTMP"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, functionName)

        var RTMPError = false

        val rtmpCamera2 = this.m_rtmpCamera2

        var isStreaming: Boolean = false
        if (m_isRTMPStartUp == false) {
            // The limit caps start-up attempts: the count runs 1 to 10, and the next failure falls
            // through to the error branch.
            if (this.m_RTMPRetryCount < 10) {
                this.m_RTMPRetryCount++

                var reconnectExec: Unit? = null
                rtmpCamera2?.let {
                    // The indicator is shown only on the first attempt, so later attempts do not
                    // post redundant UI work.
                    if (this.m_RTMPRetryCount == 1) {
                        CoroutineScope(Dispatchers.Main).async {
                            this@CameraPlayer.m_indicatorMask?.visibility = View.VISIBLE
                            this@CameraPlayer.m_indicator?.visibility = View.VISIBLE
                        }
                    }
                    Log.w(logHeader, "RTMP接続リトライ ${this.m_RTMPRetryCount}回目")
                    it.reConnect(300)
                    reconnectExec = Unit
                }

                // With no camera, nothing was reconnected, so the failure is reported at once.
                if (reconnectExec == null) {
                    RTMPError = true
                }
            } else {
                RTMPError = true
            }

            if (RTMPError == true) {
                CoroutineScope(Dispatchers.Main).async {
                    this@CameraPlayer.m_indicatorMask?.visibility = View.INVISIBLE
                    this@CameraPlayer.m_indicator?.visibility = View.INVISIBLE
                }
            }
        } else {

            // After start-up, a retry is attempted only while the camera still reports streaming;
            // otherwise the error is raised.
            isStreaming = rtmpCamera2?.isStreaming() ?: false

            if (isStreaming == true) {

                var bIsRetryStart: Boolean = false
                // A window opens only on the first failure after a success: the count resets, the
                // time is recorded and a Retry notice is sent once.
                if (this.m_RTMPRetryTime > 0.0) {
                    if (this.m_retryStartTime == null) {
                        this.m_RTMPRetryCount = 0

                        this.m_retryStartTime = Date()

                        this.m_RTMPCallbackInterface?.onSuccess(
                            VideoPlayer_Content.ErrorCode.Retry,
                            "statusListener",
                            true,
                            Common_Utils.AddtionalCallback_String("status", "statusNotification"),
                            Common_Utils.AddtionalCallback_String("timeOver", "false"),
                            Common_Utils.AddtionalCallback_String("suspension", "false"),
                            Common_Utils.AddtionalCallback_String("suspensionStateCode", ""),
                            Common_Utils.AddtionalCallback_String("isContinue", "true")
                        )

                        bIsRetryStart = true
                    }
                } else {
                    this.m_retryStartTime = null
                }

                val now = Date()
                var retryStartCheckExec: Unit? = null
                this.m_retryStartTime?.let {
                    // Elapsed time in seconds, for example 12000 ms since the window opened gives
                    // 12.0; with a 30.0-second window that reconnects, while 31.0 would not.
                    val span = ((now.time - it.time) / 1000.0)
                    if (span <= this.m_RTMPRetryTime) {
                        this.m_RTMPRetryCount++

                        rtmpCamera2?.let {
                            CoroutineScope(Dispatchers.Main).async {
                                Log.w(logHeader, "RTMP接続リトライ ${this@CameraPlayer.m_RTMPRetryCount}回目")
                                // Here it refers to rtmpCamera2 from the inner let, not the start
                                // date, and the reconnect runs inside the main-dispatcher
                                // coroutine.
                                it.reConnect(1)
                            }

                            retryStartCheckExec = Unit
                        }
                    }
                }

                if (retryStartCheckExec == null) {
                    RTMPError = true
                }

                // If no window is open, retry time was zero or less, so the failure is final.
                if (this.m_retryStartTime == null) {
                    RTMPError = true
                }

                if (RTMPError == true) {
                    CoroutineScope(Dispatchers.Main).async {
                        this@CameraPlayer.m_indicatorMask?.visibility = View.INVISIBLE
                        this@CameraPlayer.m_indicator?.visibility = View.INVISIBLE
                    }
                }
            } else {
                RTMPError = true
            }
        }

        if (RTMPError == true) {
            this.sendRTMPError(VideoPlayer_Content.ErrorCode.Internal, errorString, true, SuspensionStateCode.ConnectionError.code)
        }
    }

    override fun onConnectionSuccessRtmp() {
        val functionName = "onConnectionSuccessRtmp"

        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "RTMP接続に成功しました")
        
        // Streaming setup runs only on the first connection; reconnects during a retry window skip
        // it.
        if (this.m_isRTMPStartUp == false) {
            this.rtmpStreamingSteps()
        }

        this.m_RTMPRetryCount = 0
        // A non-null window means this success ends a retry, so a Recovery notice is sent and the
        // indicator is hidden.
        if (this.m_retryStartTime != null) {
            this.m_RTMPCallbackInterface?.onSuccess(
                VideoPlayer_Content.ErrorCode.Recovery,
                "statusListener",
                true,
                Common_Utils.AddtionalCallback_String("status", "statusNotification"),
                Common_Utils.AddtionalCallback_String("timeOver", "false"),
                Common_Utils.AddtionalCallback_String("suspension", "false"),
                Common_Utils.AddtionalCallback_String("suspensionStateCode", ""),
                Common_Utils.AddtionalCallback_String("isContinue", "true")
            )

            CoroutineScope(Dispatchers.Main).async {
                this@CameraPlayer.m_indicatorMask?.visibility = View.INVISIBLE
                this@CameraPlayer.m_indicator?.visibility = View.INVISIBLE
            }
        }
        // The window must be cleared before the next failure, or retryRTMP would measure against a
        // stale start time.
        this.m_retryStartTime = null
        this.m_isRTMPStartUp = true

        this.sendStartRTMPSuccess()
    }

    /**
     * Failure, disconnect and auth error each pass their own log text to retryRTMP as the error
     * string.
     */
    override fun onConnectionFailedRtmp(reason: String) {
        val functionName = "onConnectionFailedRtmp"

        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "RTMP接続に失敗しました")
        this.retryRTMP("RTMP接続に失敗しました")
    }
    
    override fun onDisconnectRtmp() {
        val functionName = "onDisconnectRtmp"

        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "RTMPサーバー切断しました")
        this.retryRTMP("RTMPサーバー切断しました")
    }
    
    override fun onAuthErrorRtmp() {
        val functionName = "onAuthErrorRtmp"

        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "RTMPサーバー認証に失敗しました")
        this.retryRTMP("RTMPサーバー認証に失敗しました")
    }

    /**
     * Auth success is only logged, and the connection state is left to onConnectionSuccessRtmp.
     */
    override fun onAuthSuccessRtmp() {
        val functionName = "onAuthSuccessRtmp"

        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "RTMPサーバー認証に成功しました")
    }

    /**
     * Bitrate changes are ignored.
     */
    override fun onNewBitrateRtmp(bitrate: Long) {}
    
    //-------------------------------------
    // 内部列挙体(enum)の定義
    //-------------------------------------

    // 録画結果
    data class RecordingResult(var isError: Boolean, var errorMessage: String)

    // 録画終了観測用タイマークラス
    inner class recordingEndObservationTimerTask : TimerTask() {
        override fun run() {
            // The end check is posted to the main dispatcher rather than run on the timer thread.
            CoroutineScope(Dispatchers.Main).async {
                recordingEndObservationTimerTaskRun(this@CameraPlayer)
            }
        }
    }

    /*
     * Lists the device's front and back cameras through the camera2 CameraManager and reports, for
     * each, its id, facing, cropping type, maximum digital zoom and preview resolutions sorted by
     * area. getCameraInfo lives in the companion object, so it needs only an Activity and no
     * CameraPlayer instance, and it returns an ErrorCode paired with the list of camera maps. The
     * result types for stopping RTMP streaming and recording come first.
     */
    data class SuspendRTMPResult(
        var isStop: Boolean,
        var isError: Boolean,
    )
    data class SuspendRecordingResult(
        var isStop: Boolean,
        var isSuspendSuccess: Boolean,
        var isSaveGalleryResult: RecordingResult
    )

    /**
     * getCameraInfo メイン処理
     */
    companion object
    {
        /**
         * Fully qualified class name, passed to Common_Utils.createLogHeader to build each
         * method's log tag.
         */
        // Passed to Common_Utils.createLogHeader so every log line from getCameraInfo carries this
        // class name.
        private val s_ClassName: String = CameraPlayer::class.java.name

        @SuppressLint("LongLogTag")
        fun getCameraInfo(_activity: Activity): Pair<ErrorCode, List<Map<String,Any?>>> {
            val logHeader = Common_Utils.createLogHeader(s_ClassName,"getCameraInfo")
            Log.d(logHeader,"start - [${Thread.currentThread().name}]")
            // Stays Internal unless at least one camera survives the filters. A device with no
            // cameras, or whose cameras are all excluded, therefore gets Internal with an empty
            // list.
            var result: ErrorCode = ErrorCode.Internal
            val resultArray: MutableList<Map<String,Any?>> = mutableListOf()
            try {
                // カメラ情報(リスト)の作成
                (_activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager?)?.let { cameraManager ->
                    for (cameraId in cameraManager.cameraIdList) {
                        // Set when the camera has no stream configuration or no SurfaceTexture
                        // sizes. Such a camera is left out of the result without stopping the
                        // loop.
                        var bNotMatchCameradata: Boolean = false
                        val map: MutableMap<String, Any?> = mutableMapOf()
                        // カメラの情報を取得
                        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                        Log.d(logHeader, "camera name : $characteristics")
                        map["cameraID"] = cameraId
                        // An external lens or a missing LENS_FACING value falls to else, and
                        // continue skips that camera before any of its data is added.
                        when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                            CameraCharacteristics.LENS_FACING_FRONT -> {
                                Log.d(logHeader, "Facing : FRONT")
                                map["position"] = "front"
                            }
                            CameraCharacteristics.LENS_FACING_BACK  -> {
                                Log.d(logHeader, "Facing : BACK")
                                map["position"] = "back"
                            }
                            else -> {
                                // 未使用
                                continue
                            }
                        }
                        // Absent keys fall back to center cropping and a zoom of 1.0. Any cropping
                        // type other than FREEFORM is reported as "center".
                        val croppingType = characteristics.get(CameraCharacteristics.SCALER_CROPPING_TYPE) ?: CameraMetadata.SCALER_CROPPING_TYPE_CENTER_ONLY
                        val zoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1.0f
                        map["croppingType"] = if (croppingType == CameraMetadata.SCALER_CROPPING_TYPE_FREEFORM) "freeform" else "center"
                        // Zoom is stored as text, for example "4.0", not as a number.
                        map["maxZoom"] = "$zoom"
                        val streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        streamMap?.let { sMap ->
                            val tempList: MutableList<Size> = mutableListOf()
                            // JPEG and YUV_420_888 sizes are only logged. Only the SurfaceTexture
                            // sizes below reach the result.
                            val jpegSizes: Array<Size> = sMap.getOutputSizes(ImageFormat.JPEG)
                            for (jpegSize in jpegSizes) {
                                Log.d(logHeader, "Map(JPEG) : ${jpegSize.width} / ${jpegSize.height}")
                            }
                            val yuvSizes: Array<Size> = sMap.getOutputSizes(ImageFormat.YUV_420_888)
                            for (yuvSize in yuvSizes) {
                                Log.d(logHeader, "Map(YUV_420_888) : ${yuvSize.width} / ${yuvSize.height}")
                            }
                            val sizes: Array<Size> = sMap.getOutputSizes(SurfaceTexture::class.java)
                            for (size in sizes) {
                                Log.d(logHeader, "Map : ${size.width} / ${size.height}")
                                tempList.add(size)
                            }
                            if (tempList.size <= 0 ) {
                                bNotMatchCameradata = true
                            } else {
                                if (tempList.size > 1) {
                                    // 解像度(面積)の昇順に並べ替え
                                    tempList.sortWith(object : Comparator<Size> {
                                        override fun compare(lhs: Size, rhs: Size): Int {
                                            // Areas are multiplied as Long so large sizes cannot
                                            // overflow Int. For example, 1280x720 gives 921600 and
                                            // 1920x1080 gives 2073600, so the signum is negative
                                            // and 1280x720 sorts first.
                                            return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
                                        }
                                    })
                                }
                                val resolusionList = mutableListOf<Map<String, Any?>>()
                                for (size in tempList) {
                                    // Each entry carries a preset string such as "1920x1080"
                                    // alongside the numeric width and height.
                                    val resIndex: Map<String, Any?> = mapOf(
                                        Pair("preset", "${size.width}x${size.height}"),
                                        Pair("width", size.width),
                                        Pair("height", size.height)
                                    )
                                    resolusionList.add(resIndex)
                                }
                                if (resolusionList.size <= 0) {
                                    bNotMatchCameradata = true
                                } else {
                                    map["resolutions"] = resolusionList
                                }
                            }
                        }

                        // Checked outside the let because a null map skips that block entirely and
                        // would otherwise leave the camera included.
                        if (streamMap == null) {
                            // プレビューサポート状況が不明なら一旦除外
                            bNotMatchCameradata = true
                        }


                        if (!bNotMatchCameradata) {
                            // カメラ情報をリストに追加
                            resultArray.add(map)
                        }
                    }
                    if (resultArray.size > 0) {
                        // カメラ情報取得成功
                        result = ErrorCode.Success
                    }
                } ?: run {
                    Log.e(logHeader,"error : カメラ情報取得に失敗しました")
                    result = ErrorCode.Internal
                }
            } catch (e: Exception) {
                Log.e(logHeader,"Exception : $e")
                // Any throw, for instance from getCameraCharacteristics, yields Exception. Cameras
                // already added before the throw are still returned in the list.
                result = ErrorCode.Exception
            } finally {
                Log.d(logHeader,"end [$result]")
            }
            // Callers should check the ErrorCode first, because a non-Success code can come with a
            // partial list.
            return Pair(result, resultArray)
        }
    }
}
