/*
 * Opens the device camera for a Cordova video plugin as a resumable start-up sequence and retries
 * a failed open. cameraStartUpSteps advances through m_startUpStep: step 0 asks for camera
 * permission, step 1 for microphone permission, and step 2 either reopens the camera or reports
 * success. A permission request makes the method return true, so it stops at that point and a
 * later call picks up at the next step. CameraRetry sets the step back to 2, raises
 * m_isCameraReset and runs the sequence again. A CameraDevice error during that reopen calls
 * CameraRetry again, until three retries have been used.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.util.Log
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CordovaInterface
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp

/**
 * Receives RTMP connection events through ConnectCheckerRtmp; the members for those events are not
 * in this class body.
 */
class CameraPlayer : ConnectCheckerRtmp {

    // Camera manager
    private var m_cameraManager: CameraManager? = null
    /**
     * Set only in onOpened during a reopen, and read there and in the error log message.
     */
    var m_cameraDevice: CameraDevice? = null
    /**
     * Chooses the callback and the ReSessionType in cameraStartUpSteps; StartUpdate selects the
     * change-option callback and Update, and every other state selects the init callback and
     * Start.
     */
    private var m_cameraState = CameraState.Idle
    private var m_initCallbackInterface: ApiCallbackInterface? = null
    private var m_changeOptionCallbackInterface: ApiCallbackInterface? = null
    /**
     * Counts how far the start-up sequence has got. Each step increments it before doing its work,
     * so a later call never repeats a finished permission check. Only CameraRetry sets it back,
     * and it sets it to 2.
     */
    private var m_startUpStep = 0

    companion object {
        private val s_ClassName = CameraPlayer::class.java.name

        /**
         * These players are shared across all CameraPlayer instances. onDisconnected checks
         * m_rtmpplayer to choose which error to report.
         */
        var m_rtmpplayer: RtmpPlayer? = null
        var m_recordplayer: RecordPlayer? = null
    }

    // Constructor
    constructor(parent: VideoPlayer_CordovaEntryPoint, activity: Activity,
                textureView: TextureView, useCamera: Boolean, useMicrophone: Boolean, isHide: Boolean) {
        m_pluginParent = parent
        m_context = activity.applicationContext
        m_activity = activity
        m_cordovaInterface = parent.cordova
        m_textureView = textureView
        m_useCamera = useCamera
        m_useMicrophone = useMicrophone
        // Has a single permit, so only one camera open can be in flight at a time. onOpened gives
        // the permit back.
        m_cameraOpenCloseLock = Semaphore(1)
        m_isHide = isHide
    }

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
                                        // If m_rtmpplayer is set, onConnectionStopped is called
                                        // inside apply and ret becomes true. When it is null, the
                                        // general disconnect error at the check below is sent.
                                        CameraPlayer.m_rtmpplayer?.apply {
                                            onConnectionStopped()
                                            callback?.onError(ErrorCode.Internal, "‚·‚Å‚ÉƒJƒƒ‰‚ªg—p’†", false)
                                            ret = true
                                        }
                                        if (!ret) {
                                            callback?.onError(ErrorCode.Internal, s_ClassName + " cameraStartUpOnDisconnected error", false)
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
                                        callback?.onError(ErrorCode.Internal, "ƒJƒƒ‰ƒGƒ‰[”­¶", false)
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

    private var m_isHide = false
    private var m_indicatorMask: RelativeLayout? = null
    private var m_indicator: WebView? = null
    /**
     * CameraRetry sets this flag, and it makes step 2 reopen the camera rather than report
     * success.
     */
    private var m_isCameraReset = false
    private var m_retryCount = 0
    /**
     * When this is true, CameraRetry only sets m_isRestartWait and returns without restarting.
     */
    private var m_isBackground = false
    /**
     * Records that a restart was put off while in the background.
     */
    private var m_isRestartWait = false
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

    private var m_useCamera = false
    private var m_useMicrophone = false
    val m_cameraOpenCloseLock: Semaphore
    /**
     * Restart is set by CameraRetry, Run after a successful start-up and Error on failure.
     * StartUpdate decides which callback cameraStartUpSteps uses.
     */
    enum class CameraState() {
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,
        Error,
        Restart,
    }
    /**
     * Passed to reSession after the camera reopens. cameraStartUpSteps chooses only Update or
     * Start.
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
    private val m_pluginParent: VideoPlayer_CordovaEntryPoint
    private val m_context: Context
    private val m_activity: Activity
    private val m_cordovaInterface: CordovaInterface
    private val m_textureView: TextureView
}
