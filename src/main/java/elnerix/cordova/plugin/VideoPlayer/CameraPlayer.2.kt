/*
 * Sets up a camera and microphone capture view and reports the outcome through an
 * ApiCallbackInterface. initView runs on the main dispatcher: it resets the view options to their
 * defaults, lets setOptions override them, waits for suspendAll to stop any earlier session, and
 * then prepares the camera and the view. m_cameraState and m_startUpStep are shared startup state.
 * The activity start and stop events are routed to suspendAll so that capture is resumed or
 * suspended. The stored callback is later used by sendInitCameraDeviceSuccess and
 * sendInitCameraDeviceError.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp

@Suppress("DEPRECATION")
class CameraPlayer(private val m_activity: Activity) : ConnectCheckerRtmp {

    /* -------------------------
     クラス変数
    ------------------------- */
    companion object {
        /**
         * Fully qualified class name, passed to Common_Utils.createLogHeader to build each
         * method's log tag.
         */
        private val s_ClassName = CameraPlayer::class.java.name
    }

    /**
     * Assigned only at the very end of a successful initView, so both send methods do nothing
     * until an initView call has succeeded.
     */
    var m_initCallbackInterface: ApiCallbackInterface? = null

    private var m_cameraManager: CameraManager? = null
    // 起動までのスンテップをカウント
    private var m_startUpStep = 0

    /**
     * Each code string is passed to suspendAll to tell it why capture is being suspended or
     * resumed.
     */
    enum class SuspensionStateCode(val code: String) {
        CameraRestart("vp_073_suspend001"), // カメラ再起動
        AppSleep("vp_073_suspend002"),
        ConnectionError("vp_073_suspend003") // 接続の問題
    }


    /**
     * caseString is compared with the lowercased "orientation" option, and angle holds that
     * orientation's rotation in degrees (for example, "portrait" maps to 90).
     */
    enum class OrientationInfo(val caseString: String, val angle: Int) {
        Portrait("portrait", 90),                   // 状態:縦向き
        PortraitUpsideDown("portraitupsidedown", 270), // 状態:縦向き - 逆さま
        LandscapeRight("landscaperight", 0),      // 状態:横向き
        LandscapeLeft("landscapeleft", 180);

    }

    /**
     * caseString is compared with the lowercased "position" option; Back is the default set by
     * initView.
     */
    enum class PositionInfo(val caseString: String) {
        Front("front"), // 状態:フロント
        Back("back");


    }
    ////////////////////////////////////////////////////////////////////////////////////////////// enum
    // カメラデバイスの状態
    enum class CameraState {
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,
        Error,
        Restart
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
                this@CameraPlayer?.setOptions(options)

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

                if (!(this@CameraPlayer?.setCameraInfo() ?: false)) {
                    // カメラデバイス取得に失敗したため終了
                    this@CameraPlayer.m_cameraState = CameraState.Error
                    Log.d(s_CLASS_NAME, "end [${false}]")
                    return@async false
                }

                // Runs only after setCameraInfo has succeeded.
                if (!(this@CameraPlayer?.setViewInfo(false) ?: false)) {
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
            // The value must be a Float at runtime, so a boxed Double or Int here throws
            // ClassCastException.
            options["zoom"]?.also { m_nowZoom = it as Float }
        }


    }

}
