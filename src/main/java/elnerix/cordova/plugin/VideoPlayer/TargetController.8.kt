package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import android.widget.FrameLayout
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.async

class TargetController {

  // constructor.
  constructor(
    _mainView: FrameLayout,
    size: Map<String, Any>,
    id: String, videoURL: String, defaultPlayImage: String,
    playPauseUrl: String,
    defaultCamera: String, modalColor: String
  ) {
    Log.d(Common_Utils.createLogHeader(s_ClassName, "init"), "")
    // The view controller is built first because the canvas, seekbar, video player and camera
    // player all take it.
    m_viewController = ViewController(_mainView, size)
    m_canvasController = CanvasController(m_viewController)
    m_seekbar = VideoPlayerSeebar(m_viewController)
    // The seekbar starts hidden.
    m_seekbar?.hideSeekbar()
    m_videoPlayer =
      VideoPlayer(id, videoURL, defaultPlayImage, playPauseUrl, modalColor, m_viewController)

    m_cameraPlayer = CameraPlayer(defaultCamera, m_viewController)
  }

  companion object {
    // class name
    private val s_ClassName: String = TargetController::class.java.name
  }

  // view-controller.
  val m_viewController: ViewController
  // canvas-controller.
  val m_canvasController: CanvasController
  // video-player.
  val m_videoPlayer: VideoPlayer
  // seekbar
  private val m_seekbar: VideoPlayerSeebar?
  // camera-player.
  private val m_cameraPlayer: CameraPlayer
  // seekbar update timer
  private var m_seekbarUpdateTimer: Timer? = null
  // seekbar update timer-task
  inner class SeekbarUpdateTimerTask : TimerTask() {

    // before positioning seconds of moving images.
    private var m_beforeTime: Double = -1.0

    override fun run() {
      // コルーチン処理
      CoroutineScope(Default).async {
        // Each tick launches its own coroutine on the Default dispatcher and does not wait for it,
        // so a slow update can overlap the next tick.
        seekbarUpdate()
      }
    }
  }

  // player-type
  private var m_playerType: PlayerType? = null

  // type of player
  enum class PlayerType {
    Video,
    Camera
  }


  /**
   * change display-size.
   *
   * @return true : success
   */
  fun resizeAll(): Boolean {

    // log-header
    val methodName = "resizeAll"
    val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
    Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

    var result: Boolean = false
    // The active player is resized before the canvas, and the first step that fails ends the
    // method with false. With no player type set, only the canvas is resized.
    try {
      // video
      if (m_playerType == PlayerType.Video) {
        result = m_videoPlayer.resize()
        // check result
        if (!result) {
          Log.d(logHeader, "end [" + result + "]")
          return false
        }
      }
      // capture
      else if (m_playerType == PlayerType.Camera) {
        result = m_cameraPlayer.resize()
        // check result
        if (!result) {
          Log.d(logHeader, "end [" + result + "]")
          return false
        }
      }
      // canvas
      result = m_canvasController.resize()
      // check result
      if (!result) {
        Log.d(logHeader, "end [" + result + "]")
        return false
      }

      Log.d(logHeader, "end [" + result + "]")
      return result
    } catch (ex: Exception) {
      Log.e(logHeader, "Exception : $ex")
      Log.d(logHeader, "end [false]")
      return false
    } catch (th: Throwable) {
      // errors are logged and passed on
      Log.d(logHeader, "end [" + result + "]")
      // Errors that are not Exceptions are rethrown after logging, not turned into false.
      throw th
    }
  }


  /**
   * change size.
   *
   * @param size sizeデータ
   * @return true : success
   */
  fun changeSize(size: Map<String, Any>): Deferred<Boolean> {
    // async
    return CoroutineScope(Main).async {
      // log-header
      val methodName = "changeSize"
      val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
      Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

      try {
        // The && means resizeAll only runs when the view controller accepted the new size.
        // Exceptions from either step resolve the Deferred to false.
        val result = m_viewController.changeSize(size) && resizeAll()

        Log.d(logHeader, "end [$result]")
        return@async result
      } catch (ex: Exception) {
        Log.e(logHeader, "Exception : $ex")
        Log.d(logHeader, "end [false]")
        return@async false
      } catch (th: Throwable) {
        Log.d(logHeader, "end [false]")
        throw th
      }
    }
  }

  /**
   * change initial-display-position.
   *
   * @param to initial-display-position
   * @return true : success
   */
  fun changeDisplayPosition(to: Map<String, Any>): Deferred<Boolean> {
    // async
    return CoroutineScope(Main).async {
      // log-header
      val methodName = "changeDisplayPosition"
      val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
      Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

      try {
        // As in changeSize, the resize only follows a successful position change.
        val result = m_viewController.changeDisplayPosition(to) && resizeAll()

        Log.d(logHeader, "end [$result]")
        return@async result
      } catch (ex: Exception) {
        Log.e(logHeader, "Exception : $ex")
        Log.d(logHeader, "end [false]")
        return@async false
      } catch (th: Throwable) {
        Log.d(logHeader, "end [false]")
        throw th
      }
    }
  }

  /**
   * change position.
   *
   * @param to positionデータ
   * @return true : success
   */
  fun changePosition(to: Map<String, Any>): Deferred<Boolean> {
    // async
    return CoroutineScope(Main).async {
      // log-header
      val methodName = "changePosition"
      val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
      Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

      try {
        val result = m_viewController.changePosition(to) && resizeAll()

        Log.d(logHeader, "end [$result]")
        return@async result
      } catch (ex: Exception) {
        Log.e(logHeader, "Exception : $ex")
        Log.d(logHeader, "end [false]")
        return@async false
      } catch (th: Throwable) {
        Log.d(logHeader, "end [false]")
        throw th
      }
    }
  }

  /**
   * レイアウトサイズ順次拡大　（ピッチアウト、ピッチイン）
   *
   * @param scale 倍率
   * @param displayPosition display position
   * @return true : success  false : fail
   */
  fun ZoomDisplay(scale: Double, displayPosition: Map<String, Any>): Deferred<Boolean> {
    // async
    return CoroutineScope(Main).async {
      // log-header
      val methodName = "changePosition"
      val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
      Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

      try {
        val result = m_viewController.ZoomDisplay(scale, displayPosition) && resizeAll()

        Log.d(logHeader, "end [$result]")
        return@async result
      } catch (ex: Exception) {
        Log.e(logHeader, "Exception : $ex")
        Log.d(logHeader, "end [false]")
        return@async false
      } catch (th: Throwable) {
        Log.d(logHeader, "end [false]")
        throw th
      }
    }
  }


  /**
   * set startTime & endTime.
   *
   * @param start 再生開始位置(秒)
   * @return true : success
   */
  fun setPlayTimeRange(
    start: Double,
    end: Double,
    options: Map<String, Any>?
  ): Deferred<Boolean> {
    // async
    return CoroutineScope(Main).async {
      // log-header
      val methodName = "changePosition"
      val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
      Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

      try {
        m_videoPlayer.setPlayTimeRange(start, end)
        // 再生準備中の場合
        options?.let { opts ->
          opts["currentTime"]?.let {
            // A currentTime that is not a Double throws ClassCastException and gives false, yet
            // the range set above stays applied.
            val time = it as Double
            // The seek is made only when currentTime lies in the new range, and an end of 0.0
            // counts as open-ended. For example, start 5.0, end 0.0 and currentTime 12.0 seeks to
            // 12.0, but end 10.0 would skip the seek.
            if (start <= time && (end == 0.0 || time <= end)) {
              m_videoPlayer.seekPlayer(time, false)
            }
          }

        }

        // The canvas takes the start, end and limit flag back from the player rather than from the
        // arguments, so it matches whatever the player stored.
        m_canvasController.syncTimeRange(
          m_videoPlayer.getMovieStartTime(),
          m_videoPlayer.getMovieEndTime(),
          m_videoPlayer.isEndTimeLimit()
        )

        Log.d(logHeader, "end [true]")
        return@async true
      } catch (ex: Exception) {
        Log.e(logHeader, "Exception : $ex")
        Log.d(logHeader, "end [false]")
        return@async false
      } catch (th: Throwable) {
        Log.d(logHeader, "end [false]")
        throw th
      }
    }
  }

  /**
   * get player-view.
   *
   * @return player-view
   */
  fun getPlayerView(): ViewController.TextureViewResult? {
    if (m_playerType == PlayerType.Video) {
      return m_videoPlayer.getTextureView()
    } else if (m_playerType == PlayerType.Camera) {
      return m_cameraPlayer.getTextureView()
    } else {
      // Null is returned while no player type has been chosen.
      return null
    }
  }


  /**
   * @return the m_seekbarUpdateTimer
   */
  fun getM_seekbarUpdateTimer(): Timer? {
    return m_seekbarUpdateTimer
  }

  /**
   * @param m_seekbarUpdateTimer the seekbarUpdateTimer to set
   */
  fun setM_seekbarUpdateTimer(m_seekbarUpdateTimer: Timer?) {
    this.m_seekbarUpdateTimer = m_seekbarUpdateTimer
  }


  fun startSeekbarTimer() {
    // Timerがnullの場合のみ実行
    if (m_seekbarUpdateTimer == null) {
      // The null check keeps repeated calls from starting a second timer. Ticks start at once and
      // repeat every 33 ms, about 30 per second.
      m_seekbarUpdateTimer = Timer()
      // Timer開始
      m_seekbarUpdateTimer?.schedule(SeekbarUpdateTimerTask(), 0, 33)
    }

  }

  fun stopSeekbarTimer() {
    if (m_seekbarUpdateTimer != null) {
      m_seekbarUpdateTimer!!.cancel()
      // A cancelled java.util.Timer cannot schedule again, so clearing the field lets
      // startSeekbarTimer create a fresh one.
      setM_seekbarUpdateTimer(null)
    }
  }


  fun startTrackingSuspend(isPlayerStop: Boolean = false):Deferred<Boolean>{
    return CoroutineScope(Default).async{
      // Runs on the Default dispatcher, so trackingSuspend does not run on the main thread.
      return@async trackingSuspend(isPlayerStop)
    }
  }


}
