/*
 * Wraps one ExoPlayer for the plugin's parent VideoPlayer. initView adds a hidden TextureView and
 * a loading indicator to the parent view, and createPlayer builds the player: a normal player
 * draws into that TextureView, while a tracker player draws into an ImageReader whose frames are
 * turned into a Mat and a Bitmap for tracking. Start-up ends at the first STATE_READY or fails on
 * a player error or timeout, and either way it answers the parent's waiting callbacks once and
 * clears them. Pause, rate, reverse play and seek share paused, m_isReverse, the reverse base time
 * and date, and the seek flags. java.util.Timer tasks post their work to main-thread coroutines,
 * which re-check this shared state. close cancels every timer, releases the player and removes
 * both views.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.ImageReader
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout

import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

import org.apache.cordova.CordovaWebView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.video.VideoSize

import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.PauseCauseType

/**
 * ExoPlayerの制御
 * Times on the player's timeline are in seconds from the head of the played media. Relative time
 * counts from m_parameter.parseStartTime, absolute time adds m_parameter.startTime to it.
 */
class ExoPlayerController(_activity: Activity, _webView: CordovaWebView, _context: Context, _parent: VideoPlayer) {
    companion object {
        val s_ClassName: String = ExoPlayerController::class.java.name
        // 再生監視の間隔(ms)
        const val s_ObservationPeriod: Long = 100
        // シーク再試行の間隔(ms)
        const val s_SeekRetryPeriod: Long = 500
    }

    /**
     * Only used for m_isReverse: Work while the reverse timer runs, and reverseStop sets it back
     * to Stop.
     */
    enum class ControlState {
        Stop,
        Work
    }

    /**
     * getStatus returns an empty status with zero rate and volume when there is no player.
     */
    data class GetStatusResult(val status: String, val playbackRate: Double, val volume: Double)

    private val m_activity: Activity = _activity
    val m_context: Context = _context
    val m_parentVideoPlayer: VideoPlayer = _parent

    /**
     * Read anew on every call, so values changed here, such as the aspect, take effect on the next
     * call that reads them.
     */
    var m_parameter = PlayerController_Parameter()
    /**
     * Null before createPlayer and after close; most methods return early or report false when it
     * is null.
     */
    var exoPlayer: SimpleExoPlayer? = null
    /**
     * Starts as booting, becomes run at the first STATE_READY or error on failure; the timeout
     * task acts only while it is still booting.
     */
    var m_startUpStatus = TargetController.StartUpStatus.booting

    var m_textureView: TextureView? = null
    /**
     * While false, resize does no layout; close resets it to false.
     */
    var m_isTextureViewPrepare = false
    /**
     * Offsets of the drawn video inside the stage, set by setAspectSize from the aspect
     * calculation.
     */
    var m_offsetX = 0f
    var m_offsetY = 0f
    var m_indicator: WebView? = null
    // 動画サイズ(画素比適用済み)
    private var m_videoWidth = 0f
    private var m_videoHeight = 0f

    /**
     * seek sets this flag and stamps m_lastSeekTime with the current date.
     */
    var m_isSeek = false
    var m_lastSeekTime: Date = Date(0)
    val m_mutexIsSeek = Mutex()
    /**
     * At most one pending retry: seek and actionsCancel cancel the previous timer before replacing
     * or clearing it.
     */
    var m_seekRetrytimer: Timer? = null

    /**
     * Only stored by setBaseRate here.
     */
    var m_baseRate = 1.0
    var m_isReverse = ControlState.Stop
    /**
     * Base position in seconds and the date it was taken; reverse ticks count back from them, and
     * both are reset by reversePlay and by a seek during reverse play.
     */
    var m_reversePlayCurrentTime = 0.0
    var m_reversePlayStartTime: Date = Common_Utils.getDateNow()
    /**
     * Kept positive; getPlayRate reports it negated.
     */
    private var m_reverseRate = 1.0
    private var m_reverseTimer: Timer? = null

    /**
     * True at first and after playStoped; false after changeRate with play or reversePlay. It
     * keeps ended, noisy and background events from pausing twice.
     */
    var paused = true
    /**
     * Reset to false for each tracker player; while it is false, every frame re-sizes the tracking
     * frame to the image size.
     */
    var m_trackerStart = false

    private var m_observationTimer: Timer? = null
    private var m_startUpTimer: Timer? = null

    // トラッキング用プレーヤの画像取得
    private var m_imageReader: ImageReader? = null
    /**
     * Frame callbacks run on this thread's looper, not on the main thread.
     */
    private var m_imageThread: HandlerThread? = null

    /**
     * Read from m_parameter on each access, so it follows the current parameter.
     */
    private val isTracker: Boolean
        get() = (PlayerController_Parameter.PlayerType.Tracker == m_parameter.playerType)
    /**
     * The same key registers the stop handler in createPlayer and removes it in close.
     */
    private val lifecycleKey: String
        get() = "video_Lifecycle_" + m_parentVideoPlayer.m_id

    /**
     * プレーヤのイベント
     */
    private val m_playerListener = object : Player.Listener {
        // The state-change work is posted to the main thread, while the start-up and end checks
        // below run right in the listener.
        override fun onPlaybackStateChanged(state: Int) {
            CoroutineScope(Dispatchers.Main).launch {
                ExoPlayerControllerPlayerStateChanged(this@ExoPlayerController).run()
            }
            // Only the first READY while booting completes start-up; later READY states after
            // seeks or buffering don't repeat it.
            if (Player.STATE_READY == state && TargetController.StartUpStatus.booting == m_startUpStatus) {
                startUpComplete()
            }
            // 終端到達
            if (Player.STATE_ENDED == state && !isTracker && !paused) {
                // A tracker player, or one already paused, is not paused again at the end.
                pause(PauseCauseType.ReachEnd.action)
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // ヘッドフォン取り外し
            if (Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY == reason && !isTracker) {
                pause(PauseCauseType.RemoveHeadphone.action)
            }
        }

        // Both start-up and later playback errors go to startUpError, which sets the status to
        // error and answers any callbacks still waiting.
        override fun onPlayerError(error: ExoPlaybackException) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, "onPlayerError"), "error : ${error}")
            startUpError("再生に失敗しました : ${error.message}")
        }
    }

    private val m_analyticsListener = object : AnalyticsListener {
        override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
            // Zero-size reports are ignored, so the last valid size stays in use for layout.
            if (videoSize.width <= 0 || videoSize.height <= 0) {
                return
            }
            // Width is scaled by the pixel ratio to give the display size: 1440x1080 with ratio
            // 1.3333 becomes 1920x1080.
            m_videoWidth = videoSize.width * videoSize.pixelWidthHeightRatio
            m_videoHeight = videoSize.height.toFloat()
            CoroutineScope(Dispatchers.Main).launch {
                ExoPlayerControllerAnalyticsVideoSizeChanged(this@ExoPlayerController).run()
            }
        }
    }

    /**
     * トラッキング用プレーヤのフレーム取得
     * Copies the frame as Y, V, U planes (NV21), makes the Mat and the Bitmap, and hands them to
     * the tracking step on the main thread.
     */
    private val m_imageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        try {
            // acquireLatestImage drops older queued frames and returns null when none is ready.
            val image = reader.acquireLatestImage() ?: return@OnImageAvailableListener
            // Ref holders carry the Mat and the Bitmap into the task that runs on the main thread.
            val imageGrab = Ref.ObjectRef<Any>()
            val bytes: ByteArray
            val width = image.width
            val height = image.height
            try {
                val planes = image.planes
                val yBuffer = planes[0].buffer
                val uBuffer = planes[1].buffer
                val vBuffer = planes[2].buffer
                val ySize = yBuffer.remaining()
                val uSize = uBuffer.remaining()
                val vSize = vBuffer.remaining()
                // One buffer for all planes, filled Y first, then V, then U, which is the NV21
                // order that YuvImage is told below.
                bytes = ByteArray(ySize + uSize + vSize)
                yBuffer.get(bytes, 0, ySize)
                vBuffer.get(bytes, ySize, vSize)
                uBuffer.get(bytes, ySize + vSize, uSize)
                // The Mat is made while the image is still open, because the finally block closes
                // it.
                imageGrab.element = TrackingController.makeMat(image, bytes)
            } finally {
                // Closing returns the buffer to the reader; it holds only 2 images, so an unclosed
                // image would stop further acquires.
                image.close()
            }

            // The NV21 bytes are compressed to JPEG at quality 90 and decoded again to get a
            // Bitmap.
            val stream = ByteArrayOutputStream()
            YuvImage(bytes, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 90, stream)
            val bitmap = Ref.ObjectRef<Bitmap>()
            bitmap.element = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size())

            CoroutineScope(Dispatchers.Main).launch {
                if (!m_trackerStart) {
                    // トラッキング枠を画像サイズに合わせる
                    (m_parentVideoPlayer.m_trackingController as? TrackingController)
                        ?.setimageSize(m_parameter.aspect, width.toDouble(), height.toDouble())
                }
                ExoPlayerControllerImageAvailable(this@ExoPlayerController, imageGrab, bitmap).run()
            }
        } catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, "onImageAvailable"), "Exception : ${e}")
        }
    }

    /**
     * 表示領域の生成
     * The video view and the seek indicator are added hidden to the parent view.
     */
    fun initView(): Boolean {
        val log_header = Common_Utils.createLogHeader(s_ClassName, "initView")
        Log.d(log_header, "start - [${Thread.currentThread().name}]")
        // Stays false unless both views were added.
        var result = false
        try {
            val parentView = m_parentVideoPlayer.getParentView()
            if (parentView == null) {
                Log.e(log_header, "error : 親Viewが設定されていません")
            } else {
                // It fills the parent and stays invisible until showVideoView; setAspectSize later
                // replaces its layout params.
                val textureView = TextureView(m_activity)
                textureView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                textureView.visibility = View.INVISIBLE
                parentView.addView(textureView)
                m_textureView = textureView

                // Loading Indicator
                val indicator = Common_Utils.createLoadingIndicator(m_activity, parentView.getStageScale())
                indicator.visibility = View.INVISIBLE
                parentView.addView(indicator)
                m_indicator = indicator

                result = true
            }
        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
        } finally {
            Log.d(log_header, "end [${result}]")
        }
        return result
    }

    /**
     * プレーヤ生成
     * m_parameter must be set before. The media is prepared on the main thread afterwards; the
     * first STATE_READY completes the start-up.
     */
    fun createPlayer(): Boolean {
        val log_header = Common_Utils.createLogHeader(s_ClassName, "createPlayer")
        Log.d(log_header, "start - [${Thread.currentThread().name}] url[${m_parameter.uri}]")
        var result = false
        try {
            // Both listeners are added before any media is set, so the first state and size events
            // are seen.
            val player = SimpleExoPlayer.Builder(m_context).build()
            player.addListener(m_playerListener)
            player.addAnalyticsListener(m_analyticsListener)
            if (isTracker) {
                // トラッキング用はImageReaderへ描画する
                val mainPlayer = m_parentVideoPlayer.m_player
                // The tracker uses the main player's display size so its frames match; if that is
                // unknown it falls back to m_parameter w and h, floored at 1 (for example w 0.4
                // becomes 0 and then 1).
                var width = (mainPlayer?.m_videoWidth ?: 0f).toInt()
                var height = (mainPlayer?.m_videoHeight ?: 0f).toInt()
                if (width <= 0 || height <= 0) {
                    width = m_parameter.w.toInt().coerceAtLeast(1)
                    height = m_parameter.h.toInt().coerceAtLeast(1)
                }
                val thread = HandlerThread("TrackerImage")
                thread.start()
                m_imageThread = thread
                // YUV_420_888 frames with a queue of 2, matching the plane copy in the image
                // listener.
                val imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2)
                imageReader.setOnImageAvailableListener(m_imageAvailableListener, Handler(thread.looper))
                m_imageReader = imageReader
                // A new tracker run starts by sizing the tracking frame again.
                m_trackerStart = false
                player.setVideoSurface(imageReader.surface)
            } else {
                // Uses the view made by initView, so initView must run before createPlayer for a
                // normal player.
                player.setVideoTextureView(m_textureView)
                // バックグラウンド移行時は一時停止
                Lifecycle_Util.addActivityStoppedHandler(lifecycleKey) {
                    if (!paused) {
                        pause(PauseCauseType.AppBackgrounding.action)
                    }
                }
            }
            exoPlayer = player
            // The timeout starts before the media is prepared, so a source that never becomes
            // ready still ends start-up.
            startUpTimerStart()
            // The media is prepared on the main thread, after this method has already returned
            // true.
            CoroutineScope(Dispatchers.Main).launch {
                ExoPlayerControllerRefreshToken(this@ExoPlayerController, player).run()
            }
            result = true
        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
        } finally {
            Log.d(log_header, "end [${result}]")
        }
        return result
    }

    /**
     * 動画の差し替え
     * The new m_parameter is set on the same player right away, so no event of the old movie
     * completes the change.
     */
    suspend fun changeMovie() {
        val log_header = Common_Utils.createLogHeader(s_ClassName, "changeMovie")
        Log.d(log_header, "start - [${Thread.currentThread().name}] url[${m_parameter.uri}]")
        val player = exoPlayer
        if (player != null) {
            // Restarts the timeout for the new media; the previous timeout is cancelled inside.
            startUpTimerStart()
            ExoPlayerControllerRefreshToken(this, player).run()
        }
        Log.d(log_header, "end [${player != null}]")
    }

    /**
     * 再生停止
     * Stops playback and completes a waiting play callback with the reason.
     */
    fun playStoped(reason: String) {
        // Reverse play stops first so its timer cannot seek after the pause.
        reverseStop()
        exoPlayer?.pause()
        paused = true
        m_parentVideoPlayer.keepScreenOff()
        // A waiting play callback is answered once and then cleared; reachEnd is true only when
        // the reason equals the ReachEnd action.
        m_parentVideoPlayer.m_playPlayerCallback?.let {
            it.onSuccess(
                ErrorCode.Success, "success", false,
                Common_Utils.AddtionalCallback_String("reachEnd", (PauseCauseType.ReachEnd.action == reason).toString()),
                Common_Utils.AddtionalCallback_String("playStoped", "true"),
                Common_Utils.AddtionalCallback_String("reason", reason)
            )
            m_parentVideoPlayer.m_playPlayerCallback = null
        }
    }

    /**
     * 一時停止
     * Notifies the player event listener with the cause and completes a waiting play callback.
     */
    fun pause(cause: String) {
        val player = exoPlayer
        // Rate and time are read before playStoped pauses the player; the rate is the player's
        // speed, and the time is relative.
        val rate = player?.playbackParameters?.speed?.toDouble() ?: 0.0
        // Example: position 12500 ms with parseStartTime 2 gives 10.5.
        val currentTime = if (player != null) changeCurrentTime(player.currentPosition, false) else 0.0
        playStoped(cause)
        // The event listener is kept with keepCallback true, unlike the one-shot play callback.
        m_parentVideoPlayer.m_playerEventListener?.onSuccess(
            ErrorCode.Success,
            "callListener",
            true,
            Common_Utils.AddtionalCallback_String("target", m_parentVideoPlayer.m_id),
            Common_Utils.AddtionalCallback_String("cause", cause),
            Common_Utils.AddtionalCallback_String("play", "false"),
            Common_Utils.AddtionalCallback_String("pause", "true"),
            Common_Utils.AddtionalCallback_String("rate", rate.toString()),
            Common_Utils.AddtionalCallback_String("currentTime", currentTime.toString())
        )
    }

    /**
     * 終了
     */
    fun close() {
        val log_header = Common_Utils.createLogHeader(s_ClassName, "close")
        Log.d(log_header, "start - [${Thread.currentThread().name}]")
        // Reverse and seek-retry timers are cancelled first so their tasks stop acting on the
        // player.
        actionsCancel()
        m_observationTimer?.cancel()
        m_observationTimer = null
        m_startUpTimer?.cancel()
        m_startUpTimer = null
        if (!isTracker) {
            Lifecycle_Util.removeActivityStoppedHandler(lifecycleKey)
        }
        // After release the field is nulled, so later calls return early through the null checks.
        exoPlayer?.release()
        exoPlayer = null
        // The reader is closed after the player that draws into its surface has been released.
        m_imageReader?.close()
        m_imageReader = null
        // quitSafely lets pending frame messages finish before the thread ends.
        m_imageThread?.quitSafely()
        m_imageThread = null
        // Views are removed only if the parent view is still there; the references are cleared
        // either way.
        m_parentVideoPlayer.getParentView()?.let { view ->
            m_textureView?.let { view.removeView(it) }
            m_indicator?.let { view.removeView(it) }
        }
        m_textureView = null
        m_indicator = null
        m_isTextureViewPrepare = false
        Log.d(log_header, "end")
    }

    /**
     * 表示サイズの再計算
     * Before the video size is known there is nothing to lay out, which counts as success.
     */
    fun resize(): Boolean {
        if (!m_isTextureViewPrepare) {
            return true
        }
        return setAspectSize()
    }

    /**
     * Only stores the value; the layout changes on the next setAspectSize or resize.
     */
    fun changeAspect(aspect: Int) {
        m_parameter.aspect = aspect
    }

    /**
     * 動画サイズとアスペクト設定から表示位置を決める
     * Aspect 3 fills the stage, any other value fits inside it (Common_Utils.getAspectRatioNewPosition).
     */
    fun setAspectSize(): Boolean {
        val log_header = Common_Utils.createLogHeader(s_ClassName, "setAspectSize")
        var result = false
        try {
            val view = m_parentVideoPlayer.getParentView()
            val textureView = m_textureView
            // Needs the parent, the texture view and a known video size; otherwise it returns
            // false and leaves the layout as it was.
            if (view != null && textureView != null && 0f < m_videoWidth && 0f < m_videoHeight) {
                val stageSize = view.getStageSize()
                // The draw size and offsets come from the aspect mode, the stage size and the
                // video display size.
                val info = Common_Utils.getAspectRatioNewPosition(m_parameter.aspect, stageSize.first, stageSize.second, m_videoWidth, m_videoHeight)
                m_offsetX = info.offsetX
                m_offsetY = info.offsetY
                val params = RelativeLayout.LayoutParams(info.drawW, info.drawH)
                val margin = view.getStageMargin()
                // The offsets are added to every stage margin, so the video sits the same distance
                // in from both sides.
                params.setMargins((m_offsetX + margin.left).toInt(), (m_offsetY + margin.top).toInt(), (m_offsetX + margin.right).toInt(), (m_offsetY + margin.bottom).toInt())
                textureView.layoutParams = params
                // The view scale is applied on top of the layout size.
                val scale = view.getViewScale().toFloat()
                textureView.scaleX = scale
                textureView.scaleY = scale
                result = true
            }
        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
        }
        return result
    }

    fun showVideoView() {
        m_textureView?.visibility = View.VISIBLE
    }

    fun hideVideoView() {
        m_textureView?.visibility = View.INVISIBLE
    }

    fun showIndicator() {
        m_indicator?.visibility = View.VISIBLE
    }

    /**
     * 逆再生、シーク再試行の取り消し
     */
    fun actionsCancel() {
        reverseStop()
        m_seekRetrytimer?.cancel()
        m_seekRetrytimer = null
    }

    /**
     * Setting Stop also makes any reverse tick already posted to the main thread return without
     * seeking.
     */
    private fun reverseStop() {
        m_reverseTimer?.cancel()
        m_reverseTimer = null
        m_isReverse = ControlState.Stop
    }

    fun setBaseRate(rate: Double) {
        m_baseRate = rate
    }

    /**
     * 再生レート変更
     */
    fun changeRate(rate: Double, isPlay: Boolean) {
        // Without a player nothing changes.
        val player = exoPlayer ?: return
        // Reverse play stops so getPlayRate reports the new forward speed instead of the negative
        // reverse rate.
        reverseStop()
        player.playbackParameters = PlaybackParameters(rate.toFloat())
        // With isPlay false only the speed changes, and paused stays as it was.
        if (isPlay) {
            player.play()
            paused = false
            m_parentVideoPlayer.keepScreenON()
        }
    }

    /**
     * 逆再生
     * The player stays paused while a timer seeks backwards from the time and date kept at the
     * start (or at the last seek), at rate seconds per second, down to the movie start.
     */
    fun reversePlay(rate: Double) {
        val player = exoPlayer ?: return
        reverseStop()
        // The player itself is paused while paused is set to false, since playback is driven by
        // seeks.
        player.pause()
        paused = false
        m_reverseRate = rate
        m_reversePlayCurrentTime = player.currentPosition / 1000.0
        m_reversePlayStartTime = Common_Utils.getDateNow()
        m_isReverse = ControlState.Work
        m_parentVideoPlayer.keepScreenON()

        // One tick per frame, at least 1 ms: framerate 30 gives 33 ms.
        val period = (1000.0 / m_parameter.framerate).toLong().coerceAtLeast(1)
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The timer thread posts to main, where the player and m_isReverse are checked
                // again because reverseStop may have run.
                CoroutineScope(Dispatchers.Main).launch {
                    val target = exoPlayer
                    if (target == null || ControlState.Work != m_isReverse) {
                        return@launch
                    }
                    // Example: base 20 s, rate 2, 3 s elapsed gives a target of 14 s.
                    val elapsed = (Common_Utils.getDateNow().time - m_reversePlayStartTime.time) / 1000.0
                    val time = m_reversePlayCurrentTime - elapsed * m_reverseRate
                    val startTime = getMovieStartTime()
                    // At or before the movie start it seeks to the start and pauses with ReachEnd;
                    // pause reaches reverseStop, which cancels this timer.
                    if (time <= startTime) {
                        target.seekTo((startTime * 1000.0).toLong())
                        pause(PauseCauseType.ReachEnd.action)
                    } else {
                        target.seekTo((time * 1000.0).toLong())
                    }
                }
            }
        }, 0, period)
        m_reverseTimer = timer
    }

    /**
     * シーク
     * Shows the indicator until the player reports its next state. A media that is not seekable
     * yet is retried on m_seekRetrytimer.
     */
    fun seek(time: Long) {
        val player = exoPlayer ?: return
        // The flag and date are set before anything else, even when the seek must be retried.
        m_isSeek = true
        m_lastSeekTime = Common_Utils.getDateNow()
        // The seek-start work runs on the main thread, separately from the seek below.
        CoroutineScope(Dispatchers.Main).launch {
            ExoPlayerControllerSeekRun(this@ExoPlayerController).run()
        }
        // A newer seek replaces any pending retry.
        m_seekRetrytimer?.cancel()
        m_seekRetrytimer = null
        // A window that is not seekable yet is retried every 500 ms with the same time; the task
        // gets its own timer and the time.
        if (player.isCurrentWindowSeekable) {
            player.seekTo(time)
            // During reverse play the base moves to the new spot: seeking to 30000 ms makes the
            // base 30.0 s from now.
            if (ControlState.Work == m_isReverse) {
                // 逆再生の基準時刻を更新
                m_reversePlayCurrentTime = time / 1000.0
                m_reversePlayStartTime = Common_Utils.getDateNow()
            }
        } else {
            val timer = Timer()
            m_seekRetrytimer = timer
            timer.schedule(ExoPlayerControllerSeekRetryTask(this, timer, time), s_SeekRetryPeriod, s_SeekRetryPeriod)
        }
    }

    /**
     * 再生位置(ms)を相対時間、または絶対時間(秒)に変換する
     */
    fun changeCurrentTime(currentPosition: Long, isAbsolute: Boolean): Double {
        // Example: position 12500 ms, parseStartTime 2 and startTime 100 give 10.5 relative and
        // 110.5 absolute.
        var time = currentPosition / 1000.0 - m_parameter.parseStartTime
        if (isAbsolute) {
            time += m_parameter.startTime
        }
        return time
    }

    fun getCurrentTime(isAbsolute: Boolean = true): Pair<Boolean, Double> {
        // The first value is false when there is no player.
        val player = exoPlayer ?: return Pair(false, 0.0)
        return Pair(true, changeCurrentTime(player.currentPosition, isAbsolute))
    }

    /**
     * 動画の長さ(プレーヤの時間軸、秒)
     * Unknown (C.TIME_UNSET) before the media is prepared, which gives false.
     */
    fun getMovieDuration(noLog: Boolean = false): Pair<Boolean, Double> {
        val player = exoPlayer
        // A missing player counts the same as an unknown duration.
        val duration = player?.duration ?: C.TIME_UNSET
        if (!noLog) {
            Log.d(Common_Utils.createLogHeader(s_ClassName, "getMovieDuration"), "duration [${duration}]")
        }
        if (C.TIME_UNSET == duration) {
            return Pair(false, 0.0)
        }
        // Milliseconds to seconds: 61000 gives 61.0.
        return Pair(true, duration / 1000.0)
    }

    fun getMovieStartTime(): Double {
        // Start on the player's timeline: parseStartTime 2 with a range start of 5 gives 7 s.
        return m_parameter.parseStartTime + m_parameter.timeRange.start
    }

    fun getMovieEndTime(): Double {
        return m_parameter.parseStartTime + m_parameter.timeRange.end
    }

    // 終了時間0は制限なし
    fun isEndTimeLimit(): Boolean {
        // An end of 0 means no end limit; any other value, negative included, counts as a limit.
        return (0.0 != m_parameter.timeRange.end)
    }

    fun getPlayRate(): Pair<Boolean, Double> {
        val player = exoPlayer ?: return Pair(false, 0.0)
        // During reverse play the rate is reported negative: a reverse rate of 2 gives -2.
        if (ControlState.Work == m_isReverse) {
            return Pair(true, -m_reverseRate)
        }
        return Pair(true, player.playbackParameters.speed.toDouble())
    }

    fun getStatus(): GetStatusResult {
        val player = exoPlayer ?: return GetStatusResult("", 0.0, 0.0)
        val status = when (player.playbackState) {
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_ENDED -> "ended"
            Player.STATE_IDLE -> "idle"
            Player.STATE_READY -> "ready"
            else -> ""
        }
        // The rate comes from getPlayRate, so reverse play shows as negative.
        return GetStatusResult(status, getPlayRate().second, player.volume.toDouble())
    }

    fun setVolume(volume: Double): Boolean {
        val player = exoPlayer ?: return false
        // The value is passed on as a float with no range check here.
        player.volume = volume.toFloat()
        return true
    }

    /**
     * 再生するメディアソース
     * HLS (m3u8/m3u) or a progressive file, both retried by CustomPolicy.
     */
    fun getMediaSource(uri: Uri, bandwidthMeter: DefaultBandwidthMeter): MediaSource {
        // Both timeouts are taken from m_parameter and used in milliseconds.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(m_parameter.connectTimeout)
            .setReadTimeoutMs(m_parameter.readTimeout)
        // The default factory serves local URIs itself and hands http ones to the factory above.
        val dataSourceFactory = DefaultDataSourceFactory(m_context, bandwidthMeter, httpDataSourceFactory)
        val mediaItem = MediaItem.fromUri(uri)
        // HLS or progressive is chosen only from the URI string.
        return if (Common_Utils.isHLS(uri.toString())) {
            HlsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(CustomPolicy()).createMediaSource(mediaItem)
        } else {
            ProgressiveMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(CustomPolicy()).createMediaSource(mediaItem)
        }
    }

    /**
     * 初期位置へのシーク
     * defaultCurrentTime is relative time; without it the movie start is used, except for live,
     * which starts where the player puts it (null). The position in ms is handed to the player
     * with the media source, so loading starts there.
     */
    fun defaultStartPosition(): Long? {
        val defaultCurrentTime = m_parameter.defaultCurrentTime
        if (defaultCurrentTime != null) {
            // Example: parseStartTime 2 with defaultCurrentTime 10 gives 12000 ms.
            return ((m_parameter.parseStartTime + defaultCurrentTime) * 1000.0).toLong()
        } else if (!m_parameter.isLive) {
            return (getMovieStartTime() * 1000.0).toLong()
        }
        return null
    }

    /**
     * 再生監視タイマー開始
     * The tracker player reports nothing to the parent's events.
     */
    fun timerStart() {
        // A previous timer is cancelled even for a tracker player, which then gets none.
        m_observationTimer?.cancel()
        m_observationTimer = null
        if (isTracker) {
            return
        }
        val timer = Timer()
        // The first run is immediate, then one every 100 ms.
        timer.schedule(PlayerObservationTimerTask(s_ObservationPeriod), 0, s_ObservationPeriod)
        m_observationTimer = timer
    }

    inner class PlayerObservationTimerTask(val period: Long) : TimerTask() {
        /**
         * Kept per task, so restarting the timer resets the previous time and null flag.
         */
        var beforeTime = 0.0
        var beforeNull = true

        override fun run() {
            // Each tick only posts; all the work runs on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                ExoPlayerControllerPlayerObservationTimerRun(this@ExoPlayerController, this@PlayerObservationTimerTask).run()
            }
        }
    }

    /**
     * トラッキング中の画像を表示する
     */
    fun updateTrackerImage(bitmap: Bitmap?) {
        if (bitmap == null) {
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            val textureView = m_textureView ?: return@launch
            // No drawing when the view's surface is not available.
            val canvas = textureView.lockCanvas() ?: return@launch
            // The bitmap is stretched over the whole view.
            canvas.drawBitmap(bitmap, null, Rect(0, 0, textureView.width, textureView.height), null)
            // Every locked canvas is posted back, which shows the frame.
            textureView.unlockCanvasAndPost(canvas)
        }
    }

    /**
     * 起動完了(最初のSTATE_READY)
     */
    private fun startUpComplete() {
        // Cancelling the timeout stops it from later reporting an error.
        m_startUpTimer?.cancel()
        m_startUpTimer = null
        m_startUpStatus = TargetController.StartUpStatus.run
        m_indicator?.visibility = View.INVISIBLE
        if (isTracker) {
            // The handler is cleared before it is called, so it runs only once.
            m_parentVideoPlayer.m_dupulicattePlayer_completionHandler?.let {
                m_parentVideoPlayer.m_dupulicattePlayer_completionHandler = null
                it(true, "success", ErrorCode.Success)
            }
            return
        }
        // Both callbacks are read and cleared before either is called, so a new callback set
        // during those calls is not wiped out.
        val initCallback = m_parentVideoPlayer.m_initCallbackInterface
        val changeMovieCallback = m_parentVideoPlayer.m_changeMovieCallbackInterface
        m_parentVideoPlayer.m_initCallbackInterface = null
        m_parentVideoPlayer.m_changeMovieCallbackInterface = null
        initCallback?.onSuccess(ErrorCode.Success, "success", false)
        changeMovieCallback?.onSuccess(ErrorCode.Success, "success", false)
    }

    /**
     * 起動失敗
     * A player error or the start-up timeout answers a waiting start or change-movie with an error.
     */
    private fun startUpError(detail: String) {
        // The timeout is cancelled here too, so a player error and the timeout don't both report.
        m_startUpTimer?.cancel()
        m_startUpTimer = null
        m_startUpStatus = TargetController.StartUpStatus.error
        if (isTracker) {
            m_parentVideoPlayer.m_dupulicattePlayer_completionHandler?.let {
                m_parentVideoPlayer.m_dupulicattePlayer_completionHandler = null
                it(false, detail, ErrorCode.Internal)
            }
            return
        }
        val initCallback = m_parentVideoPlayer.m_initCallbackInterface
        val changeMovieCallback = m_parentVideoPlayer.m_changeMovieCallbackInterface
        m_parentVideoPlayer.m_initCallbackInterface = null
        m_parentVideoPlayer.m_changeMovieCallbackInterface = null
        initCallback?.onError(ErrorCode.Internal, detail)
        changeMovieCallback?.onError(ErrorCode.Internal, detail)
    }

    /**
     * 起動タイムアウト(m_parameter.timeout秒、0以下は無し)
     */
    private fun startUpTimerStart() {
        m_startUpTimer?.cancel()
        m_startUpTimer = null
        // Zero or negative disables the timeout; any previous timer has already been cancelled.
        if (m_parameter.timeout <= 0.0) {
            return
        }
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                CoroutineScope(Dispatchers.Main).launch {
                    // It only acts while still booting, so a timer that fires after start-up has
                    // finished does nothing.
                    if (TargetController.StartUpStatus.booting == m_startUpStatus) {
                        Log.e(Common_Utils.createLogHeader(s_ClassName, "startUpTimer"), "error : timeout")
                        startUpError("起動がタイムアウトしました")
                    }
                }
            }
        }, (m_parameter.timeout * 1000.0).toLong())
        m_startUpTimer = timer
    }
}
