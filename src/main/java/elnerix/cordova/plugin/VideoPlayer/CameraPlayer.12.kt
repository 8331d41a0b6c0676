/*
 * Feeds camera frames to an RTMP stream, and optionally a recording, through a resumable sequence
 * of setup steps. startRTMPStreaming validates the state and options, fills the shared m_RTMP*
 * fields, builds the final stream url and resets the step counter before calling
 * rtmpStreamingSteps. Each step advances m_RTMPSteps before it runs, so a step that has to wait
 * can return and a later call resumes at the next step. Frames reach the image listener, which
 * converts them to NV21 sized to m_RTMPWidth by m_RTMPHeight and passes them to m_videoEncoder.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.ImageReader
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import elnerix.cordova.plugin.encoder.Frame
import elnerix.cordova.plugin.encoder.utils.yuv.NV21Utils
import elnerix.cordova.plugin.encoder.video.VideoEncoder
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import elnerix.cordova.plugin.rtplibrary.rtmp.RtmpCamera2
import elnerix.cordova.plugin.rtplibrary.util.RecordController

/**
 * Implements ConnectCheckerRtmp and passes itself to RtmpCamera2, so connection events from the
 * RTMP client come back to this object.
 */
class CameraPlayer(private val m_context: Context, private val m_activity: Activity, val m_id: String) :
    ConnectCheckerRtmp {
    companion object {
        private val s_ClassName = CameraPlayer::class.java.name
    }

    /**
     * Three-way permission outcome: Wait means the step machine returns true and keeps its already
     * advanced step counter, so the flow can be resumed later.
     */
    enum class eCheckPermission_Result {
        Error,
        Success,
        Wait
    }

    enum class eCameraCallType {
        Recording,
        RTMP,
        Any
    }

    private var m_RTMPCallbackInterface: ApiCallbackInterface? = null
    private var m_rtmpCamera2: RtmpCamera2? = null
    private var m_videoEncoder: VideoEncoder? = null

    private var m_isCameraStartUp: Boolean = false
    /**
     * True when the stream should also record; startRTMPStreaming sets it when either
     * saveAppFolder or savePhoto is true.
     */
    var m_RTMPAndRecording: Boolean = false
    private var m_recordingTempFilePath: String = ""
    private lateinit var m_orientation: OrientationInfo
    /**
     * Rotation passed to prepareVideo and attached to every encoded Frame, computed in
     * initRtmpCamera2.
     */
    private var m_RTMPAngel: Int = 0
    private var m_cameraBaseOrientation: Int = 0

    private var m_isRTMPStartUp: Boolean = false
    var m_useCamera: Boolean = false
    var m_useMicrophone: Boolean = false
    private var m_RTMPWidth: Int = 0
    private var m_RTMPHeight: Int = 0
    private var m_RTMPBitrate: Int = 0
    private var m_RTMPEndTime: Double = 0.0
    private var m_RTMPRetryTime: Double = 0.0
    internal var m_RTMPRetryCount: Int = 0
    private lateinit var m_RTMPUrl: String
    /**
     * Index of the next step of rtmpStreamingSteps; it runs from 0 to 5 and is reset to 0 only by
     * startRTMPStreaming.
     */
    private var m_RTMPSteps: Int = 0

    var m_savePhoto = false

    /**
     * Empty listener, passed to startRecord only because the call requires one.
     */
    private val recordControllerListener = RecordController.Listener { }

    /**
     * Runs per camera image: it copies the planes into one byte array, may show a preview bitmap,
     * resizes to the stream size when needed and hands the result to the encoder. Any exception is
     * only logged, and the frame is dropped.
     */
    private val mOnImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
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
                options["width"]?.let { m_RTMPWidth = it as Int }
                options["height"]?.let { m_RTMPHeight = it as Int }
                options["bitrate"]?.let { m_RTMPBitrate = it as Int }
                options["endTime"]?.let { m_RTMPEndTime = it as Double }
                options["retryTime"]?.let { m_RTMPRetryTime = it as Double }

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
                m_RTMPUrl += "$key"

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
                    // Recording writes to m_recordingTempFilePath, which no code in this class
                    // assigns, so it keeps its initial empty value unless something else sets it.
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
                        pumpCameraFrames(rtmpCamera2, this@CameraPlayer)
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

}
