package elnerix.cordova.plugin.VideoPlayer

import android.content.Context
import android.util.Log
import java.util.Date
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/*
 * This file holds one part of the TargetController class. The other parts
 * declare the members listed below, which this part uses:
 *
 *   var m_trackingController: Any?
 */
class TargetController private constructor(context: Context, cameraPlayer: CameraPlayer) {
    private val m_cameraPlayer: CameraPlayer = cameraPlayer
    private var m_playerType: PlayerType

    fun startTracking(rectList: List<Map<String, Any?>>, options: Map<String, Any?>, apiCallbackInterface: ApiCallbackInterface): Deferred<Boolean> = CoroutineScope(Dispatchers.Default).async {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "startTracking")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
        try {
            // トラッキング終了
            m_trackingController?.let { trackingController ->
                // 使用終了
                val mSuspend = trackingController.javaClass.methods.firstOrNull {
                    it.name == "suspend"
                }
                mSuspend?.invokeSuspend(trackingController)
                // クローズ、解放
                val mClose = trackingController.javaClass.getMethod("close")
                mClose.invoke(trackingController)
                // Cleared only after close succeeds. If close throws, the old controller stays
                // referenced and the call returns false.
                m_trackingController = null
            }
            // トラッキング開始
            CoroutineScope(Dispatchers.Main).async {
                startTrackingBlock(rectList, options, apiCallbackInterface)
            }
            Log.d(logHeader, "end [" + true + "]")
            // True only means the tracking start was handed to the main thread. startTrackingBlock
            // is not awaited, so its outcome never affects this result.
            return@async true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [" + false + "]")
        } catch (e: Throwable) {
            Log.d(logHeader, "end [" + false + "]")
            throw e
        }
        return@async false
    }

    fun pinchToCamera(scale: Float): Unit{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "pinchToCamera")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
        try {
            // PlayerType判定
            if(m_playerType != PlayerType.Camera){
                Log.d(logHeader, "end [" + false + "]")
                return
            }
            m_cameraPlayer.pinchToCamera(scale)
            Log.d(logHeader, "end [" + true + "]")
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [" + false + "]")
        } catch (e: Throwable) {
            Log.d(logHeader, "end [" + false + "]")
            throw e
        }
    }

    fun scaleSetCamera(scale: Float): Unit{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "scaleSetCamera")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
        try {
            // PlayerType判定
            if(m_playerType != PlayerType.Camera){
                Log.d(logHeader, "end [" + false + "]")
                return
            }
            m_cameraPlayer.scaleSetCamera(scale)
            Log.d(logHeader, "end [" + true + "]")
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [" + false + "]")
        } catch (e: Throwable) {
            Log.d(logHeader, "end [" + false + "]")
            throw e
        }
    }

    fun setCameraZoomMax(zoomMax: Float): Unit{
        // Stored even when the player type is Video, unlike the other camera calls.
        m_cameraPlayer.m_maxZoomUser = zoomMax
    }

    fun getCameraZoom(): Float{
        if(m_playerType != PlayerType.Camera){
            // With no camera, report no zoom.
            return 1f
        }
        return m_cameraPlayer.m_nowZoom
    }

    companion object{
        private val s_ClassName: String = TargetController::class.java.name
    }

    enum class PlayerType {
        Video,
        Camera
    }

    enum class DigestType {
        none,
        digest,
        loopOne,
        loopAll
    }

    class FullscreenPlayState(_target: String, _play_list_id: String) {
        val target: String = _target
        val play_list_id: String = _play_list_id
        var stopwatchStates: MutableList<StopWatchState> = mutableListOf()
        var isView: Boolean = true
        var viewTime: Double = 0.0
        var viewStartTime: Date = Date()

        fun viewStop() {
            if (isView) {
                isView = false
                // 表示時間(秒)を加算
                viewTime += (Date().time - viewStartTime.time) / 1000.0
            }
        }

        fun viewStart() {
            if (!isView) {
                isView = true
                viewStartTime = Date()
            }
        }

        var isStopwatchStart: Boolean = false
        var stopwatchStartTime: Double = 0.0
        var stopwatchLastTime: Double = 0.0

        /**
         * A repeat call while running is ignored, so the first start time is kept.
         */
        fun stopwatchStart(startTime: Double) {
            if (!isStopwatchStart) {
                isStopwatchStart = true
                stopwatchStartTime = startTime
                stopwatchLastTime = startTime
            }
        }

        fun stopwatchUpdateLastTime(lastTime: Double) {
            if (isStopwatchStart) {
                stopwatchLastTime = lastTime
            }
        }

        fun stopwatchStop() {
            if (isStopwatchStart) {
                isStopwatchStart = false
                // Duration is the last reported time minus the start, e.g. start 3.0 and last 7.5
                // give 4.5. A stop with no update in between records 0.
                stopwatchStates.add(StopWatchState(stopwatchStartTime, stopwatchLastTime, stopwatchLastTime - stopwatchStartTime))
            }
        }

        fun getStopwatchParam(): List<Map<String, String>> {
            val list = mutableListOf<Map<String, String>>()
            for (state in stopwatchStates) {
                list.add(mapOf(
                    "start_time" to state.start_Time.toString(),
                    "stop_time" to state.stop_time.toString(),
                    "measurement_time" to state.measurement_time.toString()
                ))
            }
            return list
        }

        data class StopWatchState(val start_Time: Double, val stop_time: Double, val measurement_time: Double)
    }

    enum class StartUpStatus {
        run,
        booting,
        error
    }

    inner class SeekbarUpdateTimerTask : TimerTask() {
        private var m_beforeTime: Double = -1.0

        override fun run() {
            CoroutineScope(Dispatchers.Default).async {
            }
        }
    }

}
