/*
 * Turns Android permission results into camera start-up, recording or RTMP streaming steps, and
 * tears the camera player down on close. Permission failures choose their error callback from
 * m_cameraState: StartUpdate means an option change is in progress, and any other state means
 * initialization. One background HandlerThread is kept, and its Handler is readable from outside.
 * close() first waits for suspendAll, then releases the session and device while holding
 * m_cameraOpenCloseLock, and finally removes views, stops the thread and resets the state to Idle.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.content.pm.PackageManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.webkit.WebView
import android.widget.RelativeLayout
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp

class CameraPlayer : ConnectCheckerRtmp {

    //region クラス関連
    private val s_ClassName = CameraPlayer::class.java.name
    //endregion

    //region イベント系
    // 初期化処理完了通知用I/F
    private var m_initCallbackInterface: ApiCallbackInterface? = null

    // カメラ操作選択肢変更用
    private var m_changeOptionCallbackInterface: ApiCallbackInterface? = null

    //endregion

    //region カメラ操作用

    // 表示先の親ビュー
    private var m_parentView: ViewController.CustomRelativeLayout? = null

    // 定型処理用
    var m_indicator : WebView? = null
    var m_indicatorMask : RelativeLayout? = null
    /**
     * Null until startBackGroundThread runs and again after stopBackGroundThread joins the thread;
     * only this class can assign it.
     */
    var m_backgroundHandler: Handler? = null
        private set
    private var m_backgroundThread: HandlerThread? = null

    // カメラ操作用
    private val m_cameraOpenCloseLock = Semaphore(1)
    /**
     * Set to null by closeCameraDevice after closing, so a non-null value means the device has not
     * been released here.
     */
    internal var m_cameraDevice: CameraDevice? = null
    internal var m_cameraCaptureSession: CameraCaptureSession? = null

    /**
     * Starts as Idle and close() returns it to Idle; every denied or malformed permission result
     * sets it to Error.
     */
    var m_cameraState = CameraState.Idle

    enum class CameraState {
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,
        Error,
        Restart
    }

    enum class eCameraCallType
    {
        Recording,
        RTMP,
        Any
    }

    /**
     * Each code is the string passed to suspendAll as the suspension reason; close() passes the
     * CameraRestart code.
     */
    enum class SuspensionStateCode(val code: String){
        CameraRestart("vp_073_suspend001"),
        AppSleep("vp_073_suspend002"),
        ConnectionError("vp_073_suspend003")
    }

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
        val m_logHeader = Common_Utils.createLogHeader(s_ClassName, "stopBackGroundThread")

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
                Log.e(m_logHeader, "Exception : $e")
            }
        }
    }



    //プレイヤー終了処理を行う。
    fun close(): Deferred<Boolean> =CoroutineScope(Dispatchers.Main).async {

        val m_logHeader = Common_Utils.createLogHeader(s_ClassName, "exitPlayer(CAMERA)")

        Log.d(m_logHeader, "start - [${Thread.currentThread().name}]")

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
            Log.e(m_logHeader, "Exception : $e")
        }
        finally {
            Log.d(m_logHeader, "end $result")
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

}
