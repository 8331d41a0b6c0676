/*
 * Manages a camera preview drawn in a TextureView alongside recording and RTMP streaming, with
 * progress tracked in m_cameraState. The suspend and stop entry points run as coroutines on the
 * Main dispatcher; they await suspendRecording before suspendRTMPStreaming and then may call
 * reSession. A one-shot Timer calls observeRTMPStreamingEnd on Main after m_RTMPEndTime seconds.
 * The wait helpers poll m_cameraState every 200 ms on the Default dispatcher and give up after 5
 * seconds. Visibility changes are posted to the UI thread, and m_isHide suppresses both showing
 * the view and handing it out.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.media.ImageReader
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.encoder.video.VideoEncoder
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp

class CameraPlayer(private val m_playerController: PlayerController
    ): ConnectCheckerRtmp
{
    companion object {
        private val s_ClassName: String = CameraPlayer::class.java.name
    }
    // StartUp and StartUpdate are the two states the wait helpers treat as still starting.
    enum class CameraState{
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,
        Error,
        Restart
    }

    // Passed to reSession; the suspend and stop paths here always pass None.
    enum class ReSessionType{
        Recodeing,
        RTMP,
        Update,
        Start,
        None
    }

    val m_ImageView : ImageView
    var m_ImageReader :ImageReader? = null
    var m_videoEncoder : VideoEncoder? = null
    var m_isImageViewShow = false

    private val m_activity: Activity
    private var m_fileService : FileService? = null
    val m_textureView: TextureView
    var m_useCamera = false
    var m_isHide = false
    var m_cameraState :CameraState? = null
    private var m_viewAngle: Double = 0.0
    private var m_offsetX: Float = 0.0f
    private var m_offsetY: Float = 0.0f
    private var m_RTMPStreamingEndTimer: Timer? = null
    private var m_RTMPEndTime: Double = 0.0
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
        if(isSuspension == false && (recResult.isSuspendSuccess() == true || rtmpResult.isStop() == true)) {
            if(m_useCamera == true) {
                reSession(ReSessionType.None)
            }
        }
        return@async (recResult.isSuspendSuccess() == true ||
                rtmpResult.isStop() == true)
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
            if (recResult.isSuspendSuccess() == true) {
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
}
