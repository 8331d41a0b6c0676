/*
 * Manages the RTMP streaming side of a camera player and reports results through an
 * ApiCallbackInterface. Start is announced only by sendStartRTMPSuccess, once the RTMP flag is set
 * and, when the camera is used, the camera flag too. Every stop goes through
 * suspendRTMPStreamingStep: it stops any combined recording, sends one final statusListener
 * callback if streaming was active, and always ends with closeRTMPStreaming. stopRTMPStreaming and
 * suspendRTMPStreaming run that step inside coroutines, while sendRTMPError runs it directly. The
 * boolean flags are mutable state shared by all these paths.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.util.Log
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import elnerix.cordova.plugin.rtplibrary.rtmp.RtmpCamera2

class CameraPlayer : ConnectCheckerRtmp {
    private val m_id: String
    private val m_activity: Activity

    /**
     * Public flag that sendStartRTMPSuccess checks only when m_useCamera is true.
     */
    var m_isCameraStartUp:Boolean = false

    private var m_isRTMPStartUp:Boolean = false
    /**
     * Set true only in sendStartRTMPSuccess and cleared in closeRTMPStreaming. It blocks duplicate
     * start notifications and decides whether a stop sends the final status callback.
     */
    private var m_isRTMPStreaming:Boolean = false
    private var m_isRecording:Boolean = false
    /**
     * When true, the stop step also stops the camera's recording, and the start callback adds a
     * filePath entry. Every stop step clears it.
     */
    private var m_RTMPAndRecording:Boolean = false
    private var m_useCamera:Boolean = false
    private var m_rtmpCamera2: RtmpCamera2? = null
    private var m_RTMPCallbackInterface: ApiCallbackInterface? = null
    var m_retryStartTime: Date? = null

    enum class ReSessionType {
        Recodeing,
        RTMP,
        Update,
        Start,
        None
    }

    companion object {
        /** デバッグ用 クラス名  */
        private val s_ClassName = CameraPlayer::class.java.name
    }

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
                if (suspendRTMPResult.isStop && getM_useCamera()) {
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

            Common_Utils.changeKeepScreen(m_activity!!.window, false, m_id)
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
                    m_RTMPCallbackInterface?.onSuccess(code = errorCode, detail = "statusListener", isContinue = false, *objectArray.toTypedArray())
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
}
