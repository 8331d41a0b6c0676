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
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import java.util.Date
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import elnerix.cordova.plugin.rtplibrary.rtmp.RtmpCamera2

class CameraPlayer : ConnectCheckerRtmp {

    companion object {
        private val s_ClassName = CameraPlayer::class.java.name
    }

    /**
     * Receives the Retry and Recovery status notices sent from the retry path and the success
     * callback.
     */
    private var m_RTMPCallbackInterface: ApiCallbackInterface? = null
    private var m_startRecordingCallbackInterface: ApiCallbackInterface? = null
    /**
     * Must be set before recordingObservationTimerTask runs, because that task dereferences it
     * with !!.
     */
    private var m_recordingStartTime: Date? = null

    var m_indicator: WebView? = null
    var m_indicatorMask: RelativeLayout? = null

    private var m_rtmpCamera2: RtmpCamera2? = null
    /**
     * Length of the retry window in seconds, compared with elapsed seconds in retryRTMP; zero or
     * less turns the time-based retry off.
     */
    private var m_RTMPRetryTime: Double = 0.0
    /**
     * False until the first onConnectionSuccessRtmp, and it selects which retry policy retryRTMP
     * uses.
     */
    private var m_isRTMPStartUp: Boolean = false
    private var m_RTMPRetryCount: Int = 0

    /**
     * Start of the current retry window after start-up, and null whenever no window is open.
     */
    private var m_retryStartTime: Date? = null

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

    // カメラ状態と操作の定義
    enum class CameraState {
        Idle, StartUp, StartUpdate, Run, Retry, Error, Restart
    }

    // 再要求操作の定義
    enum class ReSessionType {
        Recodeing, RTMP, Update, Start, None
    }

    // カメラプレビューのパーミッション状態
    enum class eCheckPermission_Result {
        Error, Success, Wait
    }

    enum class eCameraCallType {
        Recording, RTMP, Any
    }

    enum class PositionInfo(val caseString: String) {
        Front("front"),
        Back("back")
    }

    /**
     * angle holds the rotation in degrees paired with each orientation string.
     */
    enum class OrientationInfo(val caseString: String, val angle: Int) {
        Portrait("portrait", 90),
        PortraitUpsideDown("portraitupsidedown", 270),
        LandscapeRight("landscaperight", 0),
        LandscapeLeft("landscapeleft", 180)
    }

    /**
     * code is the string passed as the suspensionStateCode; retryRTMP always uses ConnectionError.
     */
    enum class SuspensionStateCode(val code: String) {
        CameraRestart("vp_073_suspend001"),
        AppSleep("vp_073_suspend002"),
        ConnectionError("vp_073_suspend003")
    }

    // 録画経過時間通知用タイマークラス
    inner class recordingObservationTimerTask : TimerTask() {
        /**
         * Each run reports elapsed recording time to the start-recording callback under
         * currentTimeListener.
         */
        override fun run() {
            val now = Date()
            val span = now.time - this@CameraPlayer.m_recordingStartTime!!.time
            // Float seconds from milliseconds, for example 2500 ms becomes 2.5 and is sent as
            // "2.5".
            val currentTime = (span / 1000.0f)

            this@CameraPlayer.m_startRecordingCallbackInterface?.onSuccess(
                VideoPlayer_Content.ErrorCode.Success,
                "currentTimeListener",
                true,
                Common_Utils.AddtionalCallback_String("currentTime", currentTime.toString())
            )
        }
    }

    // 録画終了観測用タイマークラス
    inner class recordingEndObservationTimerTask : TimerTask() {
        override fun run() {
            // The end check is posted to the main dispatcher rather than run on the timer thread.
            CoroutineScope(Dispatchers.Main).async {
                this@CameraPlayer.recordingEndObservation()
            }
        }
    }
}
