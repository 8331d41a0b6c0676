/*
 * Holds the state of one camera view in a Cordova video plugin: camera2 handles, RTMP stream
 * settings, recording paths and timers, and layout and option values set from JavaScript. A
 * TextureView listener starts camera start-up once its surface exists. An ImageReader listener
 * turns plane 0 of each frame into a bitmap and shows it in an ImageView that is added to the
 * parent layout. Recorder listeners and the end timer copy the temporary recording to its final
 * path, delete the temporary file and report RecordingEnd. recordingTimerStart arms the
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
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import java.io.File
import java.nio.ByteBuffer
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaWebView
import org.json.JSONArray
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.encoder.video.VideoEncoder
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import elnerix.cordova.plugin.rtplibrary.rtmp.RtmpCamera2
import elnerix.cordova.plugin.rtplibrary.util.RecordController

/**
 * Implements ConnectCheckerRtmp. The init block below copies the constructor arguments into the m_
 * fields before any later property initializer that reads them runs.
 */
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
    //クラス名
    private val s_ClassName: String = CameraPlayer::class.java.name
    //process监听帧率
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
     */
    enum class PositionInfo( val caseString: String)
    {
        Front("front"),
        Back("back");
    }
    //カメラ状態
    enum class CameraState
    {
        // Lifecycle states held in m_cameraState, which starts at Idle.
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,
        Error,
        Restart,
    }

    /**
     * Member
     */
    //インスタンス化される時に
    val m_id: String
    private val m_context: Context
    private val m_activity: Activity
    private val m_webView: CordovaWebView
    private val m_cordovaInterface: CordovaInterface
    private val m_pluginParent: VideoPlayer_CordovaEntryPoint
    private var m_parentView: ViewController.CustomRelativeLayout? = null
    //カメラ
    val m_textureView: TextureView = TextureView(_context)
    private var m_cameraCaptureSession: CameraCaptureSession? = null
    private var m_cameraDevice: CameraDevice? = null
    private var m_previewRequestBuilder: CaptureRequest.Builder? = null
    private var m_cameraManager: CameraManager? = null
    private var m_ImageReader: ImageReader? = null
    /**
     * A single permit, so only one holder at a time. Code that acquires it around opening or
     * closing the camera must release it.
     */
    private val m_cameraOpenCloseLock = Semaphore(1)
    //RTMP
    private var m_rtmpCamera2: RtmpCamera2? = null
    /**
     * Default of 1000 * 1000 = 1,000,000.
     */
    private var m_RTMPBitrate: Int = 1000 * 1000
    private var m_RTMPUrl: String = ""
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
    private var m_startRecordingCallbackInterface: ApiCallbackInterface? = null
    //録画
    var m_recordingFilePath: String = ""
    var m_recordingFileName: String = ""
    var m_recordingTempFilePath: String = ""
    //JS処理
    var m_useCamera = true
    var m_useMicrophone = true
    var m_orientation = OrientationInfo.Portrait
    var m_position = PositionInfo.Back
    var m_preset = ""
    var m_fileName = ""
    var m_startCameraID = ""
    var m_maxZoom = 1f
    var m_nowZoom = 1f
    var m_maxZoomUser = 8f
    var m_activeArraySize = Rect(0, 0, 0, 0)
    var m_bufferSizeW: Int = 0
    var m_bufferSizeH: Int = 0
    var m_cameraBaseOrientation = 0
    /**
     * Recording length in seconds. recordingTimerStart turns 30.5 into a one-shot delay of 30500
     * ms, and 0 or less arms no end timer.
     */
    var m_endTime = 0.0
    var m_cameraState = CameraState.Idle
    var m_isHide = false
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
    var m_indicatorMask: RelativeLayout? = null
    var m_indicator: WebView? = null
    var m_saveAppFolder: Boolean = false
    var m_savePhoto: Boolean = false
    var m_initCallbackInterface: ApiCallbackInterface? = null
    var m_changeOptionCallbackInterface: ApiCallbackInterface? = null
    //内部処理制御
    private var m_startUpStep = 0
    private var m_RTMPSteps = 0
    private var m_RTMPStreamingEndTimer: Timer? = null
    private var m_RTMPCallbackInterface: ApiCallbackInterface? = null
    private var m_RTMPRetryTime: Double = 10.0
    private var m_retryStartTime: Date? = null
    private var m_backgroundThread: HandlerThread? = null
    private var m_backgroundHandler: Handler? = null
    private var m_isCameraStartUp = false
    private var m_isRTMPStartUp = false
    private var m_RTMPRetryCount = 0
    var m_retryCount = 0
    var m_isBackground = false
    var m_isCameraReset = false
    var m_isRTMPStreaming = false
    var m_isRecording = false
    var m_RTMPAndRecording = false

    //録画準備
    private var m_mediaRecorder: MediaRecorder? = null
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
    private val m_ImageView: ImageView = ImageView(m_activity)
    /**
     * Set on the first frame so that the view is added to the layout only once.
     */
    private var m_isImageViewShow: Boolean = false
    /**
     * acquireLatestImage returns null when no new frame is waiting, and the listener then returns
     * without work.
     */
    private val mOnImageAvailableListener = ImageReader.OnImageAvailableListener {
        var img = it.acquireLatestImage() ?: return@OnImageAvailableListener

        try {
            if(!m_isImageViewShow) {
                //add imageview
                m_isImageViewShow = true
                // The layout changes are posted to the main looper because Android views may only
                // be changed on the UI thread. If m_parentView is null when the post runs, nothing
                // is added.
                Handler(Looper.getMainLooper()).post(Runnable {
                    if (m_parentView == null) {
                        return@Runnable
                    }
                    m_ImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    m_parentView!!.addView(m_ImageView)
                    // Makes the parent transparent with a hardware layer, so the shown frame is
                    // not covered by a background fill.
                    m_parentView!!.setBackgroundColor(Color.TRANSPARENT)
                    m_parentView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    m_parentView!!.getBackground().setAlpha(0);
                })
            }

            // Rewinding makes the copy start at position 0 whatever reads came before.
            val buffer: ByteBuffer = img.getPlanes()[0].getBuffer()
            buffer.rewind()
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)

            // Each ARGB_8888 pixel takes 4 bytes. Suppose width is 1080 and rowStride is 4352:
            // rowPadding is 4352 - 4320 = 32 bytes, and the bitmap is 1080 + 32 / 4 = 1088 pixels
            // wide, so each padded buffer row fills exactly one bitmap row.
            var pixelStride = 4;
            var rowStride = img.getPlanes().get(0).getRowStride()
            var rowPadding = rowStride - pixelStride * img.getWidth()

            var bitmap: Bitmap = Bitmap.createBitmap(img.getWidth() + rowPadding / pixelStride, img.getHeight(), Bitmap.Config.ARGB_8888)

            // copyPixelsFromBuffer throws if the buffer holds fewer bytes than the bitmap, and the
            // catch below absorbs that.
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))

            m_ImageView.setImageBitmap(bitmap)
            m_ImageView?.invalidate()
        } catch (e: Exception) {

        }
        // Placed after the try and catch, so the Image goes back to the reader even when
        // conversion throws. This keeps the reader's buffers free for later frames.
        img.close()
    }

    /**
     * Reports an error only while m_isRecording is set. Recorder errors at other times are
     * dropped.
     */
    private val mediaRecorder_onErrorListener: MediaRecorder.OnErrorListener = object : MediaRecorder.OnErrorListener {
        override fun onError(mediaRecorder: MediaRecorder?, what: Int, extra: Int) {
            if (m_isRecording) {
                errorHandler("record", VideoPlayer_Content.ErrorCode.Recording, "Recording-StartOrStop")
            }
        }
    }

    /**
     * Any status other than RECORDING stops the recording. If the encoder reports that its stop is
     * done, the temporary file is copied to the final path and deleted, and RecordingEnd is sent
     * with path, name and 0. A restart is then posted.
     */
    private val recordControllerListener: RecordController.Listener = object : RecordController.Listener {
        override fun onStatusChange(status: RecordController.Status?) {
            println(m_id + " - " + s_ClassName + " - recordControllerListenerHandler onStatusChange")
            if (status != RecordController.Status.RECORDING) {
                stopRecording()
                //録画が終わった這入ったとき録画準備を止めます
                if (m_videoEncoder != null) {
                    if (m_videoEncoder!!.isStopDone) {
                        //ファイル移動のメソッドと停止完了判定
                        val oldPath = m_recordingTempFilePath
                        val newPath = m_recordingFilePath
                        val oldFile = File(oldPath)
                        val newFile = File(newPath)
                        try {
                            // The copy comes before the delete, so the temporary file is removed
                            // only after a successful copy. A failed delete is reported as
                            // DeleteFailure, but RecordingEnd still follows.
                            FileUtils(m_activity, Dispatchers.IO).copyFileUsingJava(oldFile, newFile)
                            val extras = JSONArray()
                            extras.put(m_recordingFilePath)
                            extras.put(m_recordingFileName)
                            // The third element is 0 here, while onMaxDurationReached sends 20, so
                            // receivers can tell the two endings apart.
                            extras.put(0)
                            val isDelete = File(m_recordingTempFilePath).delete()
                            if (!isDelete) {
                                //DeleteFailure
                                errorHandler("record", VideoPlayer_Content.ErrorCode.DeleteFailure, "File deletion failed. (Cancel)")
                            }
                            statusChangeHandler(VideoPlayer_Content.EventCode.RecordingEnd, extras)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            errorHandler("record", VideoPlayer_Content.ErrorCode.Recording, "Recording-stopRecording")
                        }
                    }
                }
                //カメラ再起動
                Handler().postDelayed({
                    if (!m_isCameraReset) {
                        m_isRestartWait = false
                        initCamera(null)
                    } else {
                        m_pluginParent.videoPlayerRestart(m_id, VideoPlayer_Content.CallbackStatusDictionary, null)
                    }
                }, 0)
            }
        }

        override fun onError(status: RecordController.Status?) {
            //録画エラー
            errorHandler("record", VideoPlayer_Content.ErrorCode.Recording, "Recording-RecordController Error")
        }

        // Stops the recording and reports RecordingEnd with 20. Unlike onStatusChange, it copies
        // and deletes no file here.
        override fun onMaxDurationReached() {
            //録画停止
            stopRecording()
            //録画終わる通知
            val extras = JSONArray()
            extras.put(m_recordingFilePath)
            extras.put(m_recordingFileName)
            extras.put(20)
            statusChangeHandler(VideoPlayer_Content.EventCode.RecordingEnd, extras)
        }

        override fun onMaxFileSizeReached() {
        }
    }

    /**
     * タイマー　（録画の経過時間を通知する
     */
    inner class recordingObservationTimerTask : TimerTask() {
        override fun run() {
            // ---------------------------- 処理  ----------------------------
            val captureTime = ((Date().time - m_recordingStartTime.time).toFloat()) / 1000f
            m_startRecordingCallbackInterface?.onSuccess(VideoPlayer_Content.ErrorCode.Success, "currentTimeListener",true, Common_Utils.AddtionalCallback_String("currentTime", captureTime.toString()))
        }
    }
    /**
     * タイマー　（設定時間中に録画停止する
     */
    inner class recordingEndObservationTimerTask : TimerTask() {
        override fun run() {
            CoroutineScope(Dispatchers.Main).async {
                m_isRecording = false
                m_isRTMPStreaming = false

                m_parentView?.removeView(m_ImageView)
                println("Timer() recordingEndObservationTimerTask return1")

                //MediaRecorder StartStop
                try {
                    m_mediaRecorder!!.stop()
                } catch (e: Exception) {
                    errorHandler("record", VideoPlayer_Content.ErrorCode.Recording, "Recording-StartOrStop")
                    return@async
                }

                //RecordingStart1  VideoEncoderのStart
                m_videoEncoder!!.start()
                println(String.format("%s - Timer() recordingEndObservationTimerTask return2", m_id))

                //レンダリンスレッド停止
                var wait = true
                // The deadline is 10 * 1000 ms from now. The loop ends as soon as isCallbackVideo
                // is true or the deadline passes, and the copy goes ahead in either case.
                val deadline = Date().time + 10 * 1000
                while (wait && Date().time < deadline) {
                    if (m_videoEncoder!!.isCallbackVideo) {
                        wait = false
                        println(String.format("%s - Timer() recordingEndObservationTimerTask return3", m_id))
                    }
                }
                println("Timer() recordingEndObservationTimerTask return4")

                val oldPath = m_recordingTempFilePath
                val newPath = m_recordingFilePath
                val oldFile = File(oldPath)
                val newFile = File(newPath)

                //新しいファイル発生
                newFile.createNewFile()
                //ファイルコピー
                try {
                    FileUtils(m_activity, Dispatchers.IO).copyFileUsingJava(oldFile, newFile)
                    val isDelete = File(m_recordingTempFilePath).delete()
                    if (!isDelete) {
                        //DeleteFailure
                        errorHandler("record", VideoPlayer_Content.ErrorCode.DeleteFailure, "File deletion failed. (Cancel)")
                    }
                    //完了通知
                    m_recordingEndTimer?.cancel()
                    val extras = JSONArray()
                    extras.put(m_recordingFilePath)
                    extras.put(m_recordingFileName)
                    extras.put(0)
                    statusChangeHandler(VideoPlayer_Content.EventCode.RecordingEnd, extras)

                    println("Timer() recordingEndObservationTimerTask return TemperatureSuspensionEnd")
                } catch (e: Exception) {
                    e.printStackTrace()
                    errorHandler("record", VideoPlayer_Content.ErrorCode.Recording, "Recording-stopRecording")
                }
            }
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
            val seconds = (1000.0 / m_listenerFrameRate).toLong()
            m_recordingCurrentTimer = Timer()
            m_recordingCurrentTimer?.schedule(recordingObservationTimerTask(), seconds, seconds)
        }
        if (m_endTime > 0)
        {
            val seconds = (m_endTime * 1000.0).toLong()
            m_recordingEndTimer = Timer()
            m_recordingEndTimer?.schedule(recordingEndObservationTimerTask(), seconds)
        }
    }

    /**
     * Stores the file service reference for the recording and file code, and accepts null.
     */
    fun setFileService(fileService: FileService?) {
        m_fileService = fileService
    }

    /**
     * The frame listener and the end timer task use this layout. If it is null when the first
     * frame arrives, the image view is not attached.
     */
    fun setParentView(parentView: ViewController.CustomRelativeLayout?) {
        m_parentView = parentView
    }

}
