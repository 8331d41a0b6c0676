/*
 * Tracks a set of rectangles through decoded video frames with OpenCV trackers and reports their
 * positions through ApiCallbackInterface. The expected order is prepare, then setimageSize, then
 * start. prepare reads the options and creates one TrackerInfo per input rect. setimageSize
 * converts those rects from view coordinates into image pixels. Frames reach addMatInfo from other
 * threads and are kept in m_matList, sorted by time, under m_matListMutex. The TrackingTimerTask
 * loop picks one frame per step of 1/framerate seconds and hands it to sendMat, which runs the
 * trackers and batches results; finish and suspend steer that loop only by changing m_state.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Bitmap
import android.media.Image
import android.util.Log

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Rect2d
import org.opencv.imgproc.Imgproc
import org.opencv.tracking.Tracker
import org.opencv.tracking.TrackerCSRT
import org.opencv.tracking.TrackerKCF
import org.opencv.tracking.TrackerMIL
import org.opencv.tracking.TrackerMOSSE
import org.opencv.tracking.TrackerMedianFlow
import org.opencv.tracking.TrackerTLD

/**
 * The constructor only stores its arguments; nothing is validated until prepare runs.
 */
class TrackingController(

    // Controller
    viewController: ViewController,
    canvasController: CanvasController,
    videoPlayer: VideoPlayer? = null,

    // データ
    rectList: List<Map<String, Any>>,

    // オプション
    options: Map<String, Any?>,

    // コールバック
    apiCallbackInterface: ApiCallbackInterface
    ) {
    // データ
    val m_viewController = viewController
    /**
     * Draws the debug rectangles and erases them again in close.
     */
    val m_canvasController = canvasController
    /**
     * When this is null, prepare and the loop skip every player call and tracking still runs on
     * the frames that are passed in.
     */
    val m_videoPlayer = videoPlayer
    /**
     * Receives prepare errors, the batched tracking results from sendMat, and the error report
     * when sendMat throws.
     */
    val m_apiCallbackInterface = apiCallbackInterface
    /**
     * Each entry needs "origin" {x, y} and "size" {width, height} as Doubles in view coordinates;
     * m_trackerList is matched to it by index.
     */
    val m_rectList: List<Map<String, Any>> = rectList
    /**
     * Keys read by prepare are "frequency", "outputInterval", "isWrite", "isRealTime",
     * "currentTime" and "endTime".
     */
    val m_options = options


    /**
     * The loop and sendMat read this state from coroutine threads while finish and suspend write
     * it. start moves it from Idle to Run, finish moves Run to SendFinish and suspend sets
     * SuspendWait. sendMat turns SuspendWait or a lost target into Suspend, and the loop sets
     * Finish at the end time.
     */
    enum class State {
        Idle,                       // アクション方法決定前
        Run,                        // 処理中
        SendFinish,                 // 論理的にレンダラーへの送信を完了

        Finish,                     // 通常終了

        Error,                      // エラー発生

        SuspendWait,                // 停止開始
        Suspend,                    // 停止
    }

    /**
     * Idle means the trackers have not been initialised yet; the first frame given to sendMat
     * initialises them and moves this to Run.
     */
    enum class OpenCVTrackerState {
        Idle,                       // アクション方法決定前
        Run,                        // 処理中
    }

    /**
     * prepare rejects true, so this stays false for any run that gets past prepare.
     */
    var m_isRealTime: Boolean = false

    /**
     * Tracking start and end, in the same time units as the frame times given to addMatInfo.
     */
    var m_currentTime: Double = 0.0
    var m_endTime: Double = 0.0
    /**
     * Tracking steps per second. For example, 10 gives steps of 0.1 s and a 100 ms wait between
     * polls.
     */
    var m_framerate = 10.0
    /**
     * Image pixel size, stored by setimageSize before it asks for the view.
     */
    var m_imageSizeW: Double = 0.0
    var m_imageSizeH: Double = 0.0

    /**
     * The loop runs only while this is non-null, so setting it to null is how the loop is stopped.
     */
    var m_actionTimer: Timer? = null

    var m_state = State.Idle

    /**
     * Together these map image pixels to view coordinates as (offset + pixel × m_imageScale) /
     * m_mainViewStageScale; sendMat uses this mapping and setimageSize uses its inverse.
     */
    var m_imageOffsetX = 0.0
    var m_imageOffsetY = 0.0
    var m_imageScale = 0.0
    var m_mainViewStageScale = 0.0

    var m_openCVTrackerState = OpenCVTrackerState.Idle

    // スレッドとかで実際に処理した時間を補正する値
    var m_nowCurrentTime: Double = Double.MIN_VALUE

    /**
     * Holds one tracker per m_rectList entry, at the same index, because setimageSize looks them
     * up by position.
     */
    var m_trackerList: MutableList<TrackerInfo> = ArrayList()
    /**
     * Frames in ascending currentTime order. Any read or write has to hold m_matListMutex.
     */
    var m_matList: MutableList<MatInfo> = ArrayList()
    /**
     * Collects results between callbacks and is cleared after each one is sent, so each callback
     * carries only the frames since the previous one.
     */
    val m_callbackResultList = mutableListOf<Map<String, Any>>()

    /**
     * Together with DEBUG_TrackerImage_Show, this turns on drawing of the tracked boxes.
     */
    var m_isWrite = false
    /**
     * Minimum number of seconds between result callbacks; 0 sends a callback on every frame.
     */
    var m_outputInterval = 0.0
    var m_lastOutputTime = Date()

    /**
     * The last frame time handed over through finish. Once in SendFinish, reaching a frame with
     * this exact time lets the loop use it without waiting for a later frame.
     */
    var m_recvLastTime: Double = Double.MIN_VALUE
    var m_matListMutex: Mutex = Mutex()

    companion object {
        // このクラスの名前を示す
        private val s_ClassName: String = TrackingController::class.java.name

        // OpenCVの初期化
        var s_initOpenCv = false
        // A success is remembered in s_initOpenCv, so later calls return at once; after a failure,
        // the next call tries to load again.
        fun initOpenCV(): Boolean {
            if (s_initOpenCv == false) {
                if (!OpenCVLoader.initDebug()) {
                    Log.d("OpenCv", "Unable to load OpenCV")
                    return false
                } else {
                    Log.d("OpenCv", "OpenCV loaded")
                    s_initOpenCv = true
                }
            }
            return true
        }

        // YUVのバイト列からカラーのMatを生成する
        @JvmStatic
        public fun makeMat(image: Image, bytes: ByteArray): Any {
            // NV21 stores a full-height Y plane followed by a half-height interleaved VU plane, so
            // the buffer is 1.5 × height rows of width bytes. For example, 640×480 gives a 720×640
            // single-channel Mat.
            val myMat = Mat((image.height + image.height / 2), image.width, CvType.CV_8UC1)
            myMat.put(0, 0, bytes)
            val rgbMat = Mat()
            // The result is a 3-channel RGB Mat, returned as Any; addMatInfo casts it back to Mat.
            Imgproc.cvtColor(myMat, rgbMat, Imgproc.COLOR_YUV2RGB_NV21, 3)
            return rgbMat
        }

    }

    /**
     * One queued frame: the Mat for tracking, an optional Bitmap for the player's tracker view,
     * and its playback time.
     */
    data class MatInfo(val mat: Mat, val bitmap: Bitmap? = null, val currentTime: Double)

    // クローズ
    public fun close(): Boolean {
        // TrackerImageの消去
        m_trackerList.forEach { trackerInfo ->
            if (trackerInfo.handleID == null) {
                // Trackers with no drawn shape have nothing to erase.
                return@forEach
            }

            // 描画したTrackerImageを消去する
            m_canvasController.clearShape(trackerInfo.handleID!!)
        }

        // インスタンスを破棄する
        m_trackerList.clear()
        /**
         * Both the queued frames and any unsent results are dropped, so nothing left over reaches
         * a later run.
         */
        m_matList.clear()
        m_callbackResultList.clear()

        return true
    }


    // 準備
    public fun prepare(): Boolean {
        // header変数
        val myFunctionName = "prepare"
        // Every failure breaks out of the do-while(false) block with isSuccess still false; the
        // finally block logs the result either way.
        val headerString = Common_Utils.createLogHeader(s_ClassName, myFunctionName)

        // log出力
        val startString = "start - [${Thread.currentThread().name}]"
        Log.d(headerString, startString)

        // 戻り値
        var isSuccess = false

        try {
            do {

                // OpenCVの初期化
                if (!initOpenCV()) {
                    Log.e(headerString, "OpenCV起動失敗")
                    break
                }

                // チェック
                if (m_viewController.getMainReactiveView() == null) {
                    val errorMessage = "View未生成"
                    Log.e(headerString, errorMessage)
                    m_apiCallbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, errorMessage)
                    break
                }

                // オプション
                val framerate = m_options["frequency"]
                // Only "frequency" is required in this group; "outputInterval", "isWrite" and
                // "isRealTime" keep their defaults when missing.
                if(framerate == null) {
                    val errorMessage = "framerate未設定"
                    m_apiCallbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, errorMessage)
                    break
                }
                // The option value must be a Double. An Int or a String throws ClassCastException,
                // which is caught below, and prepare returns false.
                m_framerate = framerate as Double

                // A negative interval is clamped to 0, which means a callback is sent on every
                // frame.
                do {
                    val cVal = m_options["outputInterval"]
                    if(cVal == null) {
                        break
                    }
                    m_outputInterval = cVal as Double
                    if(m_outputInterval < 0.0) {
                        m_outputInterval = 0.0
                    }
                } while(false)

                do {
                    val cVal = m_options["isWrite"]
                    if(cVal == null) {
                        break
                    }
                    m_isWrite = cVal as Boolean
                } while(false)

                do {
                    val cVal = m_options["isRealTime"]
                    if(cVal == null) {
                        break
                    }
                    m_isRealTime = cVal as Boolean
                } while(false)

                // Real-time mode is rejected with an Argument error, so a run that passes prepare
                // never has m_isRealTime set.
                if(m_isRealTime) {
                    m_apiCallbackInterface.onError(VideoPlayer_Content.ErrorCode.Argument,"Androidではリアルタイムトラッキングは禁止です")
                    break
                }

                val currentTimeVal = m_options["currentTime"]
                if(currentTimeVal == null) {
                    val errorMessage = "currentTime未設定"
                    m_apiCallbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, errorMessage)
                    break
                }
                m_currentTime = currentTimeVal as Double

                val endTimeVal = m_options["endTime"]
                if(endTimeVal == null) {
                    val errorMessage = "endTime未設定"
                    m_apiCallbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, errorMessage)
                    break
                }
                m_endTime = endTimeVal as Double

                // An endTime equal to currentTime is accepted; the run then ends on its first
                // tracked frame.
                if(m_endTime < m_currentTime) {
                    m_apiCallbackInterface.onError(VideoPlayer_Content.ErrorCode.Argument,"endTimeがcurrentTime未満")
                    break
                }

                // The player gets this controller before it builds its duplicate, and the outcome
                // of that step is reported through the callback interface, separately from
                // prepare's return value.
                m_videoPlayer?.setTrackingController(this)
                m_videoPlayer?.makePlayerDupulicate(m_currentTime) { success, errorMessage, error ->
                    if (success) {
                        m_apiCallbackInterface.onSuccess(error, errorMessage, true)
                    } else {
                        m_apiCallbackInterface.onError(error, errorMessage)
                    }
                }

                // One TrackerMIL is created per rect. Each keeps the placeholder Rect2d(0,0,1,1)
                // until setimageSize gives it real coordinates.
                m_rectList.forEach { rect ->
                    // TrackerObjectの設定
                    val trackerObject = TrackerInfo("TrackerMIL")
                    m_trackerList.add(trackerObject)
                }
                
                isSuccess = true
            } while (false)

        } catch (e: Exception) {
            // 例外処理
            Log.e(headerString, "Exception : $e")
            isSuccess = false
        } finally {
            // 終了処理
            val endString = "end [$isSuccess]"
            Log.d(headerString, endString)
        }

        return isSuccess
    }


    // 画面サイズ設定
    public fun setimageSize(aspect: Int, width: Double, height: Double) {

        // header変数
        val myFunctionName = "setimageSize"
        val headerString = Common_Utils.createLogHeader(s_ClassName, myFunctionName)

        // log出力
        val startString = "start - [${Thread.currentThread().name}] width[${width}] height[${height}]"
        Log.d(headerString, startString)

        try {
            do {
                // The size is stored before the view check, so it is kept even when the method
                // returns early below.
                m_imageSizeW = width
                m_imageSizeH = height

                // Without a view, the offsets, the scale and every tracker rect stay as they were.
                val view = m_viewController.getMainReactiveView()
                if(view == null) {
                    Log.d(headerString, "end [false]")
                    return
                }

                m_mainViewStageScale = view.m_stageScale

                val currentClientSize = view.getStageSize()
                val clientWidth = currentClientSize.first
                val clientHeight = currentClientSize.second

                // Finds where an image of this size is placed inside the stage for the given
                // aspect mode, as a drawing offset and a scale.
                val info = Common_Utils.getAspectRatioNewPosition(aspect, clientWidth, clientHeight, m_imageSizeW.toFloat(), m_imageSizeH.toFloat())
                m_imageOffsetX = info.offsetX.toDouble()
                m_imageOffsetY = info.offsetY.toDouble()
                m_imageScale = info.drawScale.toDouble()

                val size = m_rectList.size
                for(i in 0 until size) {
                    val rect = m_rectList[i]
                    val origin = rect["origin"] as Map<String, Any>
                    val sizeInfo = rect["size"] as Map<String, Any>

                    // Rect values come in view units and are multiplied by the stage scale to get
                    // stage pixels.
                    var x = m_mainViewStageScale * (origin["x"] as Double)
                    var y = m_mainViewStageScale * (origin["y"] as Double)
                    var width = m_mainViewStageScale * (sizeInfo["width"] as Double)
                    var height = m_mainViewStageScale * (sizeInfo["height"] as Double)

                    // 幅、高さがマイナスの場合は調整する
                    if(width < 0) {
                        // Turns a negative extent into a positive one. For example, x = 100 and
                        // width = -40 become x = 60 and width = 40.
                        x += width
                        width *= -1
                    }
                    if(height < 0) {
                        y += height
                        height *= -1
                    }

                    // Reverses sendMat's mapping as (stage − offset) / scale. For example, offsetX
                    // 20, scale 0.5 and a stage x of 120 give image x (120 − 20) / 0.5 = 200.
                    val opencvRect: Rect2d = Rect2d((x - info.offsetX) / m_imageScale, (y - info.offsetY) / m_imageScale, width / m_imageScale, height / m_imageScale)

                    // オブジェクト毎のステータス設定
                    val trackerObject = m_trackerList[i]
                    // Needs m_trackerList to have been filled by prepare; otherwise the index
                    // throws, the exception is caught and logged, and the method ends.
                    trackerObject.resetRect(opencvRect)
                }

            } while (false)

            // 終了処理
            val endString = "end [true]"
            Log.d(headerString, endString)
        } catch (e: Exception) {
            // 例外
            Log.e(headerString, "Exception : $e")

            // 終了処理
            val endString = "end [false]"
            Log.d(headerString, endString)
        }
    }





    // Matデータ追加
    public fun addMatInfo(mat: Any, bitmap: Bitmap? = null, currentTime: Double) {

        // 別スレッドで排他制御しながらリストへ追加する
        CoroutineScope(Dispatchers.Default).async {
            // The method returns at once; the frame is inserted later, on a Default-dispatcher
            // thread.
            Log.d("addMatInfo", currentTime.toString())
            // The lock is taken by suspending, so a waiting call blocks no thread while the timer
            // loop holds the list.
            m_matListMutex.lock()
            // mat must be an org.opencv.core.Mat or the cast throws inside the coroutine. Each
            // call starts its own coroutine, and the mutex serializes access to m_matList with the
            // timer loop. The coroutines may take the lock out of order, so each frame goes in
            // before the first later one and the list stays in time order.
            val index = m_matList.indexOfFirst { it.currentTime > currentTime }
            // For example, with times [1.0, 1.2], a frame at 1.1 gets index 1. A frame equal to an
            // existing time goes after it, and a frame later than all of them is appended.
            m_matList.add(if (index < 0) m_matList.size else index, MatInfo((mat as Mat), bitmap, currentTime))
            // The lock is released after the add.
            m_matListMutex.unlock()
        }
    }






    // タイマー開始
    public fun start() {

        // header変数
        val myFunctionName = "start"
        // start only logs and launches; all tracking work happens in the task it schedules.
        val headerString = Common_Utils.createLogHeader(s_ClassName, myFunctionName)

        // log出力
        val startString = "start - [${Thread.currentThread().name}]"
        Log.d(headerString, startString)

        do {
            // ステータスがアイドルじゃない場合は何もしない
            if (m_state != State.Idle) {
                // start acts only from Idle, so calling it again, or after Finish or Suspend, does
                // nothing.
                break
            }

            // ステータス変更
            m_state = State.Run

            // タイマーインスタンスの破棄
            m_actionTimer?.cancel()
            m_actionTimer = null

            // タイマーの設定
            m_actionTimer = Timer()
            // The task is scheduled once, after 50 ms; it does not repeat but starts a coroutine
            // that loops by itself.
            m_actionTimer?.schedule(TrackingTimerTask(), 50)
        } while (false)
    }



    // タイマー動作
    inner class TrackingTimerTask: TimerTask() {
        // header変数
        val myFunctionName = "TrackingTimerTask"
        /**
         * Log header for the loop's debug output.
         */
        val headerString = Common_Utils.createLogHeader(s_ClassName, myFunctionName)

        /**
         * run returns right after launching the coroutine. The loop then keeps going until the
         * timer reference is null or the state becomes Error or Suspend.
         */
        override fun run() {
            // 別スレッドでコルーチンを起動し、終了条件を満たすまで処理を繰り返す
            CoroutineScope(Dispatchers.Default).async {

                // Each pass either waits one step and tries again, or consumes exactly one frame.
                loop@ while (true) {
                    // タイマーインスタンスがNULLの場合は処理を抜ける
                    if(m_actionTimer == null) {
                        break
                    }

                    // エラー、または、停止の場合はタイマーを停止する
                    if(m_state == State.Error || m_state == State.Suspend) {
                        // Clearing the timer here also stops the loop when the stop was requested
                        // from outside it.
                        m_actionTimer?.cancel()
                        m_actionTimer = null
                        break
                    }

                    // 現在時刻と合致する画像がキャッシュに存在するかチェック
                    var imageReady = false

                    var verifyImge: MatInfo? = null
                    var verifyIndex = 0

                    // The lock is held while a frame is chosen and older frames are trimmed, so
                    // addMatInfo cannot insert in the middle of that work.
                    m_matListMutex.lock()
                    while (true) {
                        // The lock is released before waiting so that addMatInfo can add frames
                        // meanwhile.
                        if(m_matList.size <= 0) {
                            m_matListMutex.unlock()
                            // With no frame at all, a pending suspend stops the loop at once.
                            if(m_state == State.SuspendWait) {
                                m_state = State.Suspend
                            }
                            // Waits one step, e.g. 1000 / 10 = 100 ms at a frequency of 10.
                            delay((1000 / m_framerate).toLong())
                            continue@loop
                        }

                        // 現在再生時間の決定
                        if (m_nowCurrentTime == Double.MIN_VALUE) {
                            // 初回は開始時間からスタート
                            m_nowCurrentTime = m_currentTime
                            // The first pass takes the earliest queued frame and labels it with
                            // the start time, whatever the frame's own time is.
                            verifyImge = m_matList[0]
                            verifyIndex = 0
                            imageReady = true
                            break
                        }

                        // 次の計測時間
                        var setTime = m_nowCurrentTime + (1.0 / m_framerate)
                        // 終了時間を超えた場合
                        if (setTime >= m_endTime) {
                            // Clamps the step to the end time so the run stops exactly at
                            // m_endTime.
                            setTime = m_endTime
                        }

                        // 最小の値を取得する
                        var verifyTime = Double.MAX_VALUE
                        // Frames at or before the target are scored by their distance from it, and
                        // later frames by twice that distance. For example, with a target of 1.0,
                        // a frame at 0.9 scores 0.1; a frame at 1.04 scores 0.08 and wins, but a
                        // frame at 1.06 scores 0.12 and loses.
                        for (i in 0 until m_matList.size) {
                            val matInfo = m_matList[i]
                            val checkTime = matInfo.currentTime - setTime
                            var target = 0
                            if (checkTime <= 0.0) {
                                if(-1 * checkTime < verifyTime) {
                                    verifyImge = matInfo
                                    verifyIndex = i
                                    verifyTime = -1 * checkTime
                                }
                            } else {
                                target = 1
                                if ((checkTime * 2.0) < verifyTime) {
                                    verifyImge = matInfo
                                    verifyIndex = i
                                    verifyTime = checkTime * 2.0
                                }
                            }

                            // 設定時間を超えた画像が見つかった時点で、それまでで最も近い画像を採用する
                            if (target == 1) {
                                // The list is sorted, so the first frame past the target ends the
                                // search; without one, the loop waits for more frames.
                                imageReady = true
                                break
                            } else if (m_state == State.SendFinish && matInfo.currentTime == m_recvLastTime) {
                                // 送信完了済みで最終時間の画像に達した場合も採用する
                                imageReady = true
                                // After finish, the frame carrying the last announced time counts
                                // as final even though no later frame will arrive.
                                break
                            }
                        }

                        // A pending suspend takes the closest frame there is, so the loop reports and
                        // stops even when no later frame comes.
                        if (!imageReady && m_state == State.SuspendWait && verifyImge != null) {
                            // A pending suspend accepts the best frame found so far instead of
                            // waiting for a later one.
                            imageReady = true
                        }

                        // 条件に合う画像が見つかった場合
                        if (imageReady) {
                            // The time advances only when a frame is chosen, so a pass with no
                            // frame retries the same target.
                            m_nowCurrentTime = setTime
                        }
                        // The inner loop always runs once; it exists so that the choices above can
                        // leave it early with break.
                        break
                    }

                    // 処理した画像は削除する
                    if (imageReady) {
                        // Frames older than the chosen one are removed. The chosen frame stays at
                        // index 0, so it can be picked again on a later step.
                        for(i in verifyIndex - 1 downTo 0) {
                            m_matList.removeAt(i)
                        }
                    }
                    // This unlock pairs with the lock above for every path that reaches this
                    // point.
                    m_matListMutex.unlock()

                    // 条件に合う画像が無い場合
                    if (imageReady != true) {
                        // 次のスケジュール
                        delay((1000 / m_framerate).toLong())
                        // Retries the same target time after the wait.
                        continue
                    }

                    // verifyImge is set on every path where imageReady is true.
                    verifyImge?.also {
                        val message = "check tracking Action : currentTime [${m_nowCurrentTime}] imageGetTime [${it.currentTime}]"
                        Log.d(headerString, message)

                        // ROIの計測実行
                        sendMat(it.mat, m_nowCurrentTime)
                        // The chosen frame's Bitmap goes to the player's tracker view right after
                        // tracking runs on it.
                        m_videoPlayer?.m_playerTracker?.updateTrackerImage(it.bitmap)

                        // 現在時刻が再生限界時間を超えた場合は動作完了(処理を中断)
                        if(m_nowCurrentTime >= m_endTime) {
                            // The run ends after the end-time frame has been sent; clearing the
                            // timer stops the loop on its next check.
                            m_state = State.Finish
                            m_actionTimer?.cancel()
                            m_actionTimer = null
                        }
                    }
                }

            }
        }
    }



    public fun finish(lastTime: Double) {

        // header変数
        val myFunctionName = "finish"
        val headerString = Common_Utils.createLogHeader(s_ClassName, myFunctionName)

        // log出力
        val startString = "start - [${Thread.currentThread().name}] lastTime [${lastTime}]"
        Log.d(headerString, startString)

        // レンダラーへの送信を論理的に全部完了した時間を設定
        m_recvLastTime = lastTime
        // Only Run changes to SendFinish, so a pending SuspendWait or a terminal state is not
        // overwritten.
        if(m_state == State.Run) {
            m_state = State.SendFinish
        }
    }




    // メインループ側にMatを渡す
    public fun sendMat(mat: Mat, currentTime: Double) {

        // header変数
        val myFunctionName = "sendMat"
        // Runs on the loop's coroutine thread, one frame at a time.
        val headerString = Common_Utils.createLogHeader(s_ClassName, myFunctionName)

        // log出力
        val startString = "start - [${Thread.currentThread().name}]"
        Log.d(headerString, startString)

        // These flags decide the callback's fields. missingFlag starts true so that an exception
        // raised before any tracker succeeds reports it as missing.
        var resultCode = "active"
        var missingFlag = true
        var finishFlag = false
        var currentTrackerFlag = false
        var callbackFunctionFlag = false
        var suspendFlag = false

        try {
            do {
                // Every path of the when leads into the callback step below; the Idle path leaves
                // callbackFunctionFlag false.
                when(m_openCVTrackerState) {
                    // The first frame is used only to initialise the trackers at their rects, so
                    // it produces no result and no callback.
                    OpenCVTrackerState.Idle -> {
                        // TrackingTargetの初期位置の割り出し
                        m_trackerList.forEach { trackerInfo ->
                            trackerInfo.tracker.init(mat, trackerInfo.rect)
                        }

                        // 状態変更
                        m_lastOutputTime = Date()
                        // Starts the output-interval clock at initialisation.
                        m_openCVTrackerState = OpenCVTrackerState.Run
                    }

                    OpenCVTrackerState.Run -> {
                        // Holds one entry per tracker for this frame, kept in the same order as
                        // m_trackerList.
                        var rectResultList = mutableListOf<Map<String, Any>>()

                        // TrackingTargetの位置追従
                        missingFlag = true
                        // missingFlag ends up true only when every tracker has lost its target,
                        // and it is also true when there are no trackers.
                        m_trackerList.forEach { trackerInfo ->
                            // 結果取得: a failed update marks the box lost by a negative width
                            if (!trackerInfo.tracker.update(mat, trackerInfo.rect)) {
                                // A negative width marks a lost target; it gives confidence "0.0"
                                // and a negative reported width.
                                trackerInfo.rect.width = -1.0
                            }

                            // Converts image pixels to view units. For example, offsetX 20, rect.x
                            // 200, scale 0.5 and stage scale 2 give (20 + 200 × 0.5) / 2 = 60.
                            val origin = mapOf("x" to (((m_imageOffsetX + trackerInfo.rect.x * m_imageScale) / m_mainViewStageScale).toFloat()), "y" to (((m_imageOffsetY + trackerInfo.rect.y * m_imageScale) / m_mainViewStageScale).toFloat()))
                            val size =
                                mapOf("width" to ((trackerInfo.rect.width * m_imageScale / m_mainViewStageScale).toFloat()), "height" to ((trackerInfo.rect.height * m_imageScale / m_mainViewStageScale).toFloat()))

                            // The target counts as found when its width is zero or more.
                            if (trackerInfo.rect.width >= 0) {
                                missingFlag = false
                            }

                            // 結果をリストに追加
                            val resultInfo: Map<String, Any> = mapOf(
                                "origin" to mapOf("x" to Common_Utils.convertToDP((origin["x"] as Float).toDouble()).toString(), "y" to Common_Utils.convertToDP((origin["y"] as Float).toDouble()).toString()),
                                "size" to mapOf("width" to Common_Utils.convertToDP((size["width"] as Float).toDouble()).toString(), "height" to Common_Utils.convertToDP((size["height"] as Float).toDouble()).toString()),
                                "confidence" to if(trackerInfo.rect.width < 0) "0.0" else "1.0")
                            rectResultList.add(resultInfo)


                            // デバッグ実装：指定されたROIを描画する
                            if(VideoPlayer_Content.DEBUG_TrackerImage_Show && m_isWrite) {
                                val result = m_canvasController.drawRect(
                                    origin,
                                    size,
                                    0.0f,
                                    trackerInfo.style,
                                    null,
                                    trackerInfo.handleID,
                                )
                                val checkResult = result.first
                                val handleID = result.second
                                if (checkResult && trackerInfo.handleID == null) {
                                    trackerInfo.handleID = handleID
                                }

                                Log.d("tracking Result", "x:${trackerInfo.rect.x} y:${trackerInfo.rect.y} w:${trackerInfo.rect.width} h:${trackerInfo.rect.height}")
                            }
                        }

                        // 結果
                        val result: Map<String, Any> = mapOf("currentTime" to currentTime.toString(), "rectResult" to rectResultList)
                        // Results pile up here until a callback sends and clears them.
                        m_callbackResultList.add(result)

                        // ASのリスナーにデータを送る

                        if(checkEndTimeOver(currentTime)) {
                            // Reaching the end time always sends a callback and marks the run as
                            // finished.
                            resultCode = "finish"
                            callbackFunctionFlag = true
                            currentTrackerFlag = false
                            finishFlag = true
                        } else {
                            resultCode = "active"
                            callbackFunctionFlag = false
                            currentTrackerFlag = true
                            finishFlag = false
                        }

                        // A missing target overrides the finish or active result, sends a callback
                        // and leads to Suspend below.
                        if(missingFlag) {
                            resultCode = "missing"
                            callbackFunctionFlag = true
                            currentTrackerFlag = false
                            suspendFlag = true
                        }

                        // A pending suspend forces a callback and reports a run that is still
                        // active as "finish".
                        if(m_state == State.SuspendWait) {
                            if(resultCode == "active") {
                                resultCode = "finish"
                            }
                            callbackFunctionFlag = true
                            currentTrackerFlag = false
                        }

                        // Throttling applies only when no earlier rule has already forced a
                        // callback.
                        do {
                            if(callbackFunctionFlag) {
                                break
                            }

                            if(m_outputInterval <= 0.0){
                                callbackFunctionFlag = true
                                break
                            }

                            // For example, an interval of 0.5 s needs 500 ms since the last
                            // callback.
                            val span = Date().time - m_lastOutputTime.time
                            val checkSpan = (m_outputInterval * 1000).toLong()
                            if(span >= checkSpan) {
                                callbackFunctionFlag = true
                                break
                            }
                        } while(false)

                        if(callbackFunctionFlag) {
                            // The interval clock is reset only when a callback is actually sent.
                            m_lastOutputTime = Date()
                        }
                    }
                }

                // コールバック関数の呼び出し
                if(callbackFunctionFlag) {
                    // "results" carries every frame's results since the previous callback, not
                    // only the current frame.
                    m_apiCallbackInterface.onSuccess(VideoPlayer_Content.ErrorCode.Success, "callListener", true,
                        Common_Utils.AddtionalCallback_List("results", m_callbackResultList),

                        Common_Utils.AddtionalCallback_String("resultCode", resultCode),

                        Common_Utils.AddtionalCallback_String("continuation", if(currentTrackerFlag) "true" else "false"),
                        Common_Utils.AddtionalCallback_String("finish", if(finishFlag) "true" else "false"),

                        Common_Utils.AddtionalCallback_String("missing", if(missingFlag) "true" else "false"),

                        Common_Utils.AddtionalCallback_String("suspend", if (m_state == State.SuspendWait) "true" else "false"),
                        Common_Utils.AddtionalCallback_String("error", "false")
                    )

                    // The results are cleared after sending, so the next callback starts empty.
                    m_callbackResultList.clear()
                }

                // The loop sees Suspend on its next pass and stops the timer.
                if(m_state == State.SuspendWait || suspendFlag) {
                    m_state = State.Suspend
                }

            } while (false)

            // 終了処理
            val endString = "end [true]"
            Log.d(headerString, endString)
        } catch (e: Exception) {
            // 例外
            Log.e(headerString, "Exception : $e")
            // Any exception reports "error" together with the unsent results, and then stops
            // tracking.
            m_apiCallbackInterface.onSuccess(VideoPlayer_Content.ErrorCode.Success, "callListener", true,
                Common_Utils.AddtionalCallback_List("results", m_callbackResultList),
                Common_Utils.AddtionalCallback_String("resultCode", "error"),
                Common_Utils.AddtionalCallback_String("continuation", "false"),
                Common_Utils.AddtionalCallback_String("finish", "false"),

                Common_Utils.AddtionalCallback_String("missing", if(missingFlag) "true" else "false"),

                Common_Utils.AddtionalCallback_String("suspend", if (m_state == State.SuspendWait) "true" else "false"),
                Common_Utils.AddtionalCallback_String("error", "true")
            )
            m_callbackResultList.clear()

            // Suspend here makes the loop cancel the timer on its next check.
            m_state = State.Suspend

            // 終了処理
            val endString = "end [false]"
            Log.d(headerString, endString)
        }
    }


    /**
     * This is a suspending function, so it must be called from a coroutine. It returns true if it
     * ends without an exception.
     */
    public suspend fun suspend(): Boolean {
        // header変数
        val myFunctionName = "suspend"
        // Log header for the suspend request.
        val headerString = Common_Utils.createLogHeader(s_ClassName, myFunctionName)

        // log出力
        val startString = "start - [${Thread.currentThread().name}]"
        Log.d(headerString, startString)

        // 戻り値
        var isSuccess = false

        try {
            do {
                // エラーやサスペンドの場合は、成功を表す値を設定
                if(m_state == State.Finish || m_state == State.Error || m_state == State.Suspend || m_state == State.Idle) {
                    // Nothing is running in these states, so suspend succeeds without waiting.
                    isSuccess = true
                    break
                }

                // Without a timer there is no loop to wait for, so the state is set to Suspend
                // directly.
                if(m_actionTimer == null) {
                    isSuccess = true
                    m_state = State.Suspend
                    break
                }

                // From here on, the loop or sendMat moves the state to Suspend once they handle
                // the request, or to Finish when the end time is reached.
                m_state = State.SuspendWait
                while(true) {

                    // Polls every 100 ms until the loop or sendMat reaches a terminal state.
                    if(m_state == State.Finish || m_state == State.Error || m_state == State.Suspend) {
                        break
                    }

                    delay(100)
                }

                // 少し待つ
                delay(1000)

                // The extra second of waiting before success gives the loop's last pass time to
                // complete.
                isSuccess = true
            } while (false)

            // 終了処理
            val endString = "end [$isSuccess]"
            Log.d(headerString, endString)

        } catch (e: Exception) {
            // 例外処理
            Log.e(headerString, "Exception : $e")

            // 終了処理
            val endString = "end [false]"
            Log.d(headerString, endString)

            isSuccess = false
        }

        return isSuccess
    }



    /**
     * Returns the step length in milliseconds, e.g. 1000 / 10 = 100 ms at frequency 10.
     */
    public fun getFrameRate(): Long {
        return (1000.0 / m_framerate).toLong()
    }

    /**
     * Returns the end time set by prepare, or 0.0 before prepare has set it.
     */
    public fun getEndTime(): Double {
        return m_endTime
    }

    /**
     * Inclusive comparison, so a frame exactly at m_endTime counts as the last one.
     */
    public fun checkEndTimeOver(currentTime: Double): Boolean {
        return currentTime >= m_endTime
    }




    // TrackerInfoのクラス化
    public class TrackerInfo(type: String) {
        /**
         * The OpenCV tracker; it is initialised on the first frame given to sendMat and updated on
         * every later frame.
         */
        val tracker: Tracker
        val style: Map<String, Any>
        /**
         * A placeholder until resetRect is called. After each update it holds the current box in
         * image pixels, or a width of -1 once the target is lost.
         */
        var rect: Rect2d = Rect2d(0.0, 0.0, 1.0, 1.0)
        /**
         * The canvas shape ID from the first successful debug draw; later draws reuse it, and
         * close uses it to erase the shape.
         */
        var handleID: Long? = null

        /**
         * Chooses the tracker algorithm and its debug line colour from the type name.
         */
        init {
            // 種類により色の設定を変える
            var lineRed = 0.0f
            var lineGreen = 0.0f
            var lineBlue = 0.0f
            // An unknown type name falls back to TrackerMIL with the same cyan colour.
            when(type) {
                "TrackerMIL" -> {
                    this.tracker = TrackerMIL.create()
                    lineRed = 0.0f
                    lineGreen = 1.0f
                    lineBlue = 1.0f
                }

                "TrackerKCF" -> {
                    this.tracker = TrackerKCF.create()
                    lineRed = 0.0f
                    lineGreen = 0.0f
                    lineBlue = 1.0f
                }

                "TrackerTLD" -> {
                    this.tracker = TrackerTLD.create()
                    lineRed = 1.0f
                    lineGreen = 1.0f
                    lineBlue = 0.0f
                }
                "TrackerMOSSE" -> {
                    this.tracker = TrackerMOSSE.create()
                    lineRed = 1.0f
                    lineGreen = 0.0f
                    lineBlue = 1.0f
                }

                "TrackerCSRT" -> {
                    this.tracker = TrackerCSRT.create()
                    lineRed = 0.0f
                    lineGreen = 1.0f
                    lineBlue = 0.0f
                }

                "TrackerMedianFlow" -> {
                    this.tracker = TrackerMedianFlow.create()
                    lineRed = 1.0f
                    lineGreen = 0.0f
                    lineBlue = 0.0f
                }

                else -> {
                    this.tracker = TrackerMIL.create()
                    lineRed = 0.0f
                    lineGreen = 1.0f
                    lineBlue = 1.0f
                }
            }

            // Style for canvas drawRect: a 4-point coloured outline, a fully transparent fill and
            // square corners.
            style = mapOf("lineWidth" to 4.0f,
                "lineColor" to mapOf("red" to lineRed, "green" to lineGreen, "blue" to lineBlue, "alpha" to 1.0f),
                "fillColor" to mapOf("red" to 0.0f, "green" to 0.0f, "blue" to 0.0f, "alpha" to 0.0f),
                "cornerRadius" to 0.0f)
        }

        /**
         * Copies the values into a new Rect2d, so that tracker updates never change the caller's
         * object.
         */
        public fun resetRect(_rect: Rect2d) {
            rect = Rect2d(_rect.x, _rect.y, _rect.width, _rect.height)
        }
    }
}
