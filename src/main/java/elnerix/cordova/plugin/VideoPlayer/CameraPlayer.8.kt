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
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp

/**
 * Implements ConnectCheckerRtmp, so the RTMP layer can report connection events to this player.
 */
class CameraPlayer : ConnectCheckerRtmp {
    companion object {
        /**
         * Fully qualified class name, passed to createLogHeader to build the log tags for each
         * method.
         */
        private val s_ClassName = CameraPlayer::class.java.name
    }
    /**
     * Each orientation pairs the option string it is matched by (caseString) with an angle value.
     */
    enum class OrientationInfo(val caseString: String, val angle: Int) {
        Portrait("portrait", 90),
        PortraitUpsideDown("portraitupsidedown", 270),
        LandscapeRight("landscaperight", 0),
        LandscapeLeft("landscapeleft", 180)
    }
    /**
     * Camera facing, selected by its caseString in the options.
     */
    enum class PositionInfo(val caseString: String) {
        Front("front"),
        Back("back"),
    }
    /**
     * Lifecycle states set through setM_cameraState; an option change enters StartUpdate and ends
     * in Error, Run or the startup steps.
     */
    enum class CameraState {
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,
        Error,
        Restart,
    }
    /**
     * Codes passed to suspendAll to say why connections were suspended; a rebuilding option change
     * uses CameraRestart.
     */
    enum class SuspensionStateCode(val code: String) {
        CameraRestart("vp_073_suspend001"),
        AppSleep("vp_073_suspend002"),
        ConnectionError("vp_073_suspend003"),
    }

    // 起動を試みるカメラ
    var m_startCameraID: String? = null

    /**
     * The option fields below are overwritten by setOptions and compared against saved copies to
     * decide whether the session must be rebuilt.
     */
    var m_orientation: OrientationInfo? = null
    var m_position: PositionInfo? = null
    var m_preset: String? = null
    var m_aspect: Int = 0
    var m_useCamera: Boolean = false
    var m_useMicrophone: Boolean = false
    var m_isHide: Boolean = false
    /**
     * Compared with its saved copy so that updateZoom runs only when the zoom really changed.
     */
    var m_nowZoom: Float = 0F

    // カメラへのアクセス排他制御
    internal val m_cameraOpenCloseLock = Semaphore(1)
    // 起動ステップの処理計算
    private var m_startUpStep: Int = 0
    // オプション変更時のコールバック
    var m_changeOptionCallbackInterface: ApiCallbackInterface? = null
    // 録画ステップの処理計算
    private var m_recordingStep: Int = 0
    // 録画開始時のコールバック
    private var m_startRecordingCallbackInterface: ApiCallbackInterface? = null
    // インジケーター表示
    var m_indicator: WebView? = null
    /**
     * Both the indicator and its mask are hidden once options are applied without a rebuild.
     */
    var m_indicatorMask: RelativeLayout? = null

    // カメラのオプションを変更し、必要に応じてカメラを再起動する
    fun changeOptionCameraDevice(callbackInterface: ApiCallbackInterface, options: Map<String, Any>): Deferred<Boolean> {
        // A new scope on the Main dispatcher is made for each call. The Deferred yields true once
        // the options are applied or the startup has been handed off, and false on rejection,
        // failure or exception.
        return CoroutineScope(Dispatchers.Main).async( ){
                val NowFN = Common_Utils.Companion_3.createLogHeader(s_ClassName, "startRecording")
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
                    setM_cameraState(CameraState.StartUpdate)
                    // Copied before setCameraInfo can change m_startCameraID, so a switch of
                    // camera can be detected afterwards.
                    val startCameraID = m_startCameraID
                    // On failure the new options stay applied and the state becomes Error.
                    if (!setCameraInfo()) {
                        callbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, "カメラ情報の取得に失敗")
                        setM_cameraState(CameraState.Error)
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
                                setM_cameraState(CameraState.Error)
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
                    setM_cameraState(CameraState.Run)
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
                val NowFN = Common_Utils.Companion_3.createLogHeader(s_ClassName, "startRecording")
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
                            // Unchecked casts: a value of another type, such as an Int for
                            // endTime, throws ClassCastException, which is reported below as an
                            // Exception error.
                            m_endTime = it as Double
                        }
                        options.get("listenerFrameRate")?.let {
                            m_listenerFrameRate = it as Double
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
}
