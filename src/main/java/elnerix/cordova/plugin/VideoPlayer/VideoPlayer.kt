/*
 * Adapts plugin API calls to one ExoPlayerController per player id. Most calls return a Deferred
 * from a coroutine on the Main dispatcher and delegate to m_player, the current controller. The
 * class converts between absolute times, times relative to the movie start, and controller times
 * offset by parseStartTime, clamping seeks to the allowed range. It also holds shared state: a
 * lock-guarded list of timed player events, the listener and pending play callbacks, a Timer that
 * reports the current time, and a second muted "Tracker" controller. setFileService must run
 * before initView, resize or makePlayerDupulicate, because each of these fails while m_fileService
 * is null.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Context
import android.util.Log

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaWebView

import elnerix.cordova.plugin.FileService.CloudFrontSigunature
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.FileService.UrlInfo

import elnerix.cordova.plugin.VideoPlayer.ExoPlayerController.GetStatusResult
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.PauseCauseType
import elnerix.cordova.plugin.VideoPlayer.ViewController.CustomRelativeLayout
import elnerix.cordova.plugin.VideoPlayer.ViewController.TextureViewResult

/**
 * Keeps the context, activity and web view, assigned in the init block, for every
 * ExoPlayerController it creates; _id becomes m_id.
 */
class VideoPlayer (_id: String, _context: Context, _activity: Activity, _webView: CordovaWebView) {
    companion object {
        /**
         * Passed to Common_Utils.createLogHeader as the class part of every log tag.
         */
        val s_ClassName: String = VideoPlayer::class.java.name
    }

    var m_fileService: FileService? = null
    /**
     * Set by makePlayerDupulicate and called on failure paths there and in closePlayerDupulicate;
     * each caller sets it to null after calling it, so a later failure does not report twice.
     */
    var m_dupulicattePlayer_completionHandler: ((Boolean, String, ErrorCode) -> Unit)? = null
    /**
     * updateFramerate returns at once unless this is true, and clears it on entry, so setting it
     * allows exactly one recheck.
     */
    var m_recheckFramerate = false;
    /**
     * Source URL that updateFramerate uses to work out the frame rate asynchronously; the init
     * block starts it as null.
     */
    var m_targetUrlInfo: UrlInfo?

    fun setFileService( _fileService: FileService? ) {
        m_fileService = _fileService;
    }

    /**
     * Main controller. Null means not started (see isStart); initView replaces it and close clears
     * it.
     */
    var m_player : ExoPlayerController? = null
    /**
     * Holds whatever setTrackingController passes, typed as Any.
     */
    var m_trackingController: Any? = null

    /**
     * A named time marker checked by checkPlayerEvent. time is compared with the relative
     * before/current/next times and offset by parseStartTime only when seeking. When isPause is
     * true the player stops at the marker; otherwise the event listener is notified.
     */
    inner class PlayerEventItem(_name: String, _time: Double, _isPause: Boolean ) {
        var name = _name;
        var time = _time;
        var isPause = _isPause
    }
    var m_parentView: CustomRelativeLayout? = null
    /**
     * Single listener for non-pausing events; addPlayerEventListener replaces it.
     */
    var m_playerEventListener: ApiCallbackInterface? = null
    fun setParentView( _parentView: CustomRelativeLayout?) {
        m_parentView = _parentView
    }
    fun getParentView() : CustomRelativeLayout? {
        return m_parentView
    }
    /**
     * Creates a fresh controller with the given geometry. Returns false if no file service is set
     * or if anything throws; otherwise returns the controller's own initView result.
     */
    fun initView( x: Double, y: Double, w:Double, h: Double) : Boolean {
        val fnc_name = "initView"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        Log.d( log_header, "start - [${Thread.currentThread().name}]")
        var result = false;

        try {
            if( m_fileService == null ) {
                Log.e(log_header, "error : ファイルサービスが設定されていません")
            } else {
                // Closes the previous controller before replacing it, so only one main controller
                // is live at a time.
                m_player?.close()
                m_player = ExoPlayerController(m_activity, m_webView, m_context, this )
                // Geometry must be in m_parameter before initView, which works from these values.
                m_player!!.m_parameter.x = x
                m_player!!.m_parameter.y = y
                m_player!!.m_parameter.w = w
                m_player!!.m_parameter.h = h
                result = m_player!!.initView();
            }

        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
        } finally {
            Log.d(log_header, "end [${result}]")
        }

        return result
    }
    /**
     * Tears everything down in order: timer, events, pending play callback, main and tracker
     * controllers, screen wake. Any exception skips the remaining steps and returns false.
     */
    fun close() : Boolean {
        val fnc_name = "exitPlayer(VIDEO)"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        Log.d( log_header, "start - [${Thread.currentThread().name}]")
        var result = true

        try {
            // Stopped first so no further timer ticks get scheduled while the controllers are
            // closed.
            this.currentTimeTimerStop()
            this.removeAllPlayerEvent()

            // Resolves a pending play callback with playStoped "true" and reason "exit".
            // beforeCallbackPlayPlayer sends "false" and "overwrite" instead.
            if( m_playPlayerCallback != null ) {
                m_playPlayerCallback!!.onSuccess(
                    ErrorCode.Success, "success",false,
                    Common_Utils.AddtionalCallback_String("reachEnd", "false"),
                    Common_Utils.AddtionalCallback_String("playStoped", "true"),
                    Common_Utils.AddtionalCallback_String("reason", "exit")
                )
                m_playPlayerCallback = null
            }

            m_player?.close()
            m_player = null
            m_playerTracker?.close()
            m_playerTracker = null
            this.keepScreenOff()
        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
            result = false
        } finally {
            Log.d(log_header, "end ${result}")
        }

        return result
    }

    /**
     * Returns null unless a controller exists, its texture view is set and m_isTextureViewPrepare
     * is true. The result carries the view with its x/y offsets.
     */
    fun getTextureView() : TextureViewResult? {
        var result : TextureViewResult? = null
        if(m_player != null && m_player!!.m_textureView != null && m_player!!.m_isTextureViewPrepare ) {
            result = TextureViewResult(
                m_player!!.m_textureView!!,
                m_player!!.m_offsetX,
                m_player!!.m_offsetY
            )
        }

        return result
    }

    /**
     * Applies a new aspect only when it differs from the current one, then resizes. A null
     * _aspect, the default, skips the aspect step. Returns false with no file service or no
     * player.
     */
    fun resize( _aspect: Int? = null) : Boolean {
        val fnc_name = "resize"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        Log.d( log_header, "start - [${Thread.currentThread().name}]")
        var result = false

        try {
            if( m_fileService == null ) {
                Log.e(log_header, "error : ファイルサービスが設定されていません")
            } else {
                val player = m_player
                if( player != null ) {
                    if(_aspect != null ) {
                        if(player!!.m_parameter.aspect != _aspect!!) {
                            player.changeAspect(_aspect!!)                        }
                    }
                    result = player!!.resize()
                }
            }
        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
        } finally {
            Log.d(log_header, "end [${result}]")
        }

        return result
    }

    /**
     * Runs on the Default dispatcher and delegates to VideoPlayer.preloadCheck, passing this
     * instance.
     */
    fun preloadCheck( urlInfo: UrlInfo, movieState: MovieState, starttime: Double, endtime: Double ) : Deferred<Boolean> =
        CoroutineScope(Dispatchers.Default).async {
            VideoPlayer.preloadCheck(urlInfo, movieState, this@VideoPlayer, starttime, endtime)
        }


    /**
     * Runs startPlayer on the Main dispatcher. It takes the simple state, which has no AutoCheck,
     * plus a separate isAutoCheck flag.
     */
    fun createPlayer(
        callbackInterface: ApiCallbackInterface, urlInfo: UrlInfo, movieState: MovieStateSimple,
        isOffline: Boolean, isAutoCheck: Boolean, starttime: Double, endtime :Double,
        defaultVolume: Double?, defaultCurrentTime: Double?, framerate: Double?, aspect: String? , timeout: Double?
    ) : Deferred<Boolean> =
        CoroutineScope(Dispatchers.Main).async {
            startPlayer(
                urlInfo, starttime, endtime, movieState, this@VideoPlayer,
                isOffline, isAutoCheck, defaultVolume, defaultCurrentTime, aspect, timeout, callbackInterface)
        }

    /**
     * Builds a ChangeMovieTask and invokes it with the async scope, so it runs on the Main
     * dispatcher.
     */
    fun changeMovie(
        callbackInterface: ApiCallbackInterface, url: String, movieState: MovieState,
        signature: CloudFrontSigunature?, starttime: Double, endtime: Double,
        defaultVolume: Double?, defaultCurrentTime: Double?,
        framerate: Double?, timeout: Double?, cancelFlag: ChangeMovieCancelFlag, isOldType: Boolean = false, isAutoCheck: Boolean = false ) : Deferred<Boolean> =
        CoroutineScope(Dispatchers.Main).async {
            ChangeMovieTask(
                url, movieState, this@VideoPlayer, starttime, endtime, cancelFlag,
                callbackInterface, signature, isOldType, isAutoCheck,
                defaultVolume, defaultCurrentTime, timeout
            ).invoke(this)
        }

    /**
     * True from a successful initView controller creation until close.
     */
    fun isStart() : Boolean {
        return( m_player != null )
    }

    fun showIndicator() {
        m_player?.showIndicator()
    }


    /**
     * Cancels pending controller actions, then changes the rate back to m_baseRate. With no player
     * the !! throws, which is caught, and the result is false.
     */
    fun playPlayer() : Deferred<Boolean> =
        CoroutineScope(Dispatchers.Main).async {
            val fnc_name = "playPlayer"
            val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
            Log.d( log_header, "start - [${Thread.currentThread().name}]")
            var result = true
            try {
                val player = m_player
                player!!.actionsCancel()
                player!!.changeRate(player!!.m_baseRate, true)
            } catch (e: Exception) {
                Log.e(log_header, "Exception : ${e}")
                result = false
            } finally {
                Log.d(log_header, "end ${result}")
            }
            result
        }

    /**
     * Same pattern as playPlayer, but pauses with the ApiControl cause. A null player also gives
     * false through the caught exception.
     */
    fun pausePlayer() : Deferred<Boolean> =
        CoroutineScope(Dispatchers.Main).async {
            val fnc_name = "pausePlayer"
            val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
            Log.d( log_header, "start - [${Thread.currentThread().name}]")
            var result = true

            try {
                val player = m_player!!
                player!!.actionsCancel()
                player!!.pause(PauseCauseType.ApiControl.action)
            } catch (e: Exception) {
                Log.e(log_header, "Exception : ${e}")
                result = false
            } finally {
                Log.d(log_header, "end ${result}")
            }
            result
        }

    /**
     * Delegates to ChangeRatePlayerTask on the Main dispatcher. isBase and isPlay are handed
     * through unchanged.
     */
    fun changeRatePlayer(rate: Double, isBase: Boolean, isPlay: Boolean = false) : Deferred<Boolean>  =
        CoroutineScope(Dispatchers.Main).async {
            ChangeRatePlayerTask(rate, this@VideoPlayer, isPlay, isBase).invoke(this)
        }

    /**
     * Main-thread wrapper around seekPlayer; any exception yields false.
     */
    fun seekPlayer_to_MainThread(seekTime: Double, isAbsolute: Boolean) : Deferred<Boolean> =
        CoroutineScope(Dispatchers.Main).async {
            val fnc_name = "seekPlayer"
            val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
            Log.d( log_header, "start - [${Thread.currentThread().name}]")
            var result = false
            try {
                result = seekPlayer( seekTime, isAbsolute)
            } catch (e: Exception) {
                Log.e(log_header, "Exception : ${e}")
            } finally {
                Log.d(log_header, "end ${result}")
            }
            result
        }
    /**
     * Converts seekTime to controller time, clamps it, and seeks in milliseconds. Relative:
     * parseStartTime + seekTime. Absolute: startTime is removed first. Example: parseStartTime 10,
     * startTime 100, absolute 105 gives 15 s, so seek(15000). Returns false only when there is no
     * player.
     */
    fun seekPlayer(seekTime: Double, isAbsolute: Boolean) : Boolean {
        var result = true
        val player = m_player
        if (player == null) {
            result = false
        } else {
            var time = if (!isAbsolute) {
                 player!!.m_parameter.parseStartTime + seekTime
            } else {
                player!!.m_parameter.parseStartTime + (seekTime - player!!.m_parameter.startTime)
            }
            val startTime = player.getMovieStartTime()
            // Lower bound is the controller's movie start, in the same parseStartTime-offset time.
            if (time < startTime) {
                time = startTime
            }
            // Upper bound is the end limit when one is set, otherwise the duration's second value.
            if( player.isEndTimeLimit()) {
                val endTime = player.getMovieEndTime()
                if (time > endTime) {
                    time = endTime
                }
            } else {
                val details = player.getMovieDuration();
                if (time > details.second) {
                    time = details.second
                }
            }

            // Seconds to milliseconds; toLong truncates, e.g. 15.0007 gives 15000.
            player!!.seek((time * 1000.0).toLong())
        }
        return result
    }

    /**
     * Steps one frame back or forward from the current time and leaves the player paused there. At
     * framerate 30 the step is 1/30 ≈ 0.0333 s. The reading is then shifted like seekPlayer's
     * absolute branch (minus startTime, plus parseStartTime) and clamped the same way.
     */
    fun currentSeekPlayer( isBack: Boolean ) : Deferred<Boolean> =
        CoroutineScope(Dispatchers.Main).async {
            val fnc_name = "currentSeekPlayer"
            val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
            Log.d( log_header, "start - [${Thread.currentThread().name}]")
            var result = false

            try {
                val player = m_player
                if( player != null ) {
                    player!!.actionsCancel()

                    val result2 = player!!.getCurrentTime()
                    if( result2.first ) {
                        var time = if( isBack) { result2.second - (1/player!!.m_parameter.framerate) } else  { result2.second + (1/player!!.m_parameter.framerate) }

                        time -= player!!.m_parameter.startTime
                        time += player!!.m_parameter.parseStartTime

                        // Pauses before seeking, so playback does not continue from the new frame.
                        player!!.pause(PauseCauseType.ApiControl.action)

                        val startTime = player!!.getMovieStartTime();
                        if( time < startTime ) {
                            time = startTime
                        }
                        if( player.isEndTimeLimit()) {
                            val endTime = player!!.getMovieEndTime();
                            if( time > endTime ) {
                                time = endTime
                            }
                        } else {
                            val details = player.getMovieDuration();
                            if (time > details.second) {
                                time = details.second
                            }
                        }
                        player!!.seek((time * 1000.0).toLong())
                        result = true
                    } else {
                        // Only a failed time reading lands here; result stays false.
                        Log.e(log_header, "現在の時間取得に失敗しました")
                    }
                }
            } catch (e: Exception) {
                Log.e(log_header, "Exception : ${e}")
            } finally {
                Log.d(log_header, "end ${result}")
            }
            result
        }
    /**
     * Returns (false, 0.0) when there is no player or the read throws. noLog suppresses only the
     * start/end logs, not the exception log.
     */
    fun getCurrentTimeSync(isAbsolute: Boolean = true, noLog: Boolean = false) : Pair<Boolean,Double> {
        val fnc_name = "getCurrentTimeSync"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        if(!noLog) {
            Log.d( log_header, "start - [${Thread.currentThread().name}]")
        }
        var result = false
        var resultValue = 0.0

        try {
            val player = m_player
            if( player != null ) {
                val result2 = player!!.getCurrentTime(isAbsolute)
                result = result2.first
                resultValue = result2.second;
            }
        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
        } finally {
            if(!noLog) {
                Log.d(log_header, "end ${result}")
            }
        }
        return Pair(result,resultValue)
    }
    /**
     * Same (false, 0.0) default as getCurrentTimeSync, but without a try block, so exceptions from
     * getPlayRate propagate.
     */
    fun getPlayRateSync() : Pair<Boolean,Double> {
        var result = false
        var resultValue = 0.0
        val player = m_player
        if( player != null ) {
            val pair = player!!.getPlayRate()
            result = pair.first
            resultValue = pair.second;
        }

        return Pair(result,resultValue)
    }
    /**
     * Delegates to readCurrentTime on the Main dispatcher.
     */
    fun getCurrentTime(isAbsolute: Boolean = true, noLog: Boolean = false) : Deferred<Pair<Boolean,Double>>  =
        CoroutineScope(Dispatchers.Main).async {
            readCurrentTime(this@VideoPlayer, noLog, isAbsolute)
        }

    /**
     * Delegates to readMovieDuration on the Main dispatcher.
     */
    fun getMovieDuration(noLog: Boolean = false) : Deferred<Pair<Boolean,Double>> =
        CoroutineScope(Dispatchers.Main).async {
            readMovieDuration(this@VideoPlayer, noLog)
        }
    fun getStatus() : Deferred<GetStatusResult>  =
        CoroutineScope(Dispatchers.Main).async {
            // Default returned when there is no player or getStatus throws.
            var result = GetStatusResult("",0.0, 0.0)
            val fnc_name = "getStatus"
            val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
            Log.d( log_header, "start - [${Thread.currentThread().name}]")

            try {
                val player = m_player
                if (player != null) {
                    result = player!!.getStatus()
                }
            } catch (e: Exception) {
                Log.e(log_header, "Exception : ${e}")
            } finally {
                Log.d(log_header, "end ${result}")
            }
            result
        }

    /**
     * Clamps the volume into [0, 1] before applying it: -0.5 becomes 0.0 and 1.7 becomes 1.0.
     * Returns false with no player.
     */
    fun setVolume(volume: Double) : Deferred<Boolean> =
        CoroutineScope(Dispatchers.Main).async {
            val fnc_name = "setVolume"
            val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
            Log.d( log_header, "start - [${Thread.currentThread().name}]")
            var result = false

            try {
                val player = m_player
                if (player != null) {
                    var volume0 = if (volume < 0.0) { 0.0 } else { volume }
                    volume0 = if (volume0 > 1.0) { 1.0 } else { volume0 }

                    result = player!!.setVolume(volume0)
                }
            } catch (e: Exception) {
                Log.e(log_header, "Exception : ${e}")
            } finally {
                Log.d(log_header, "end ${result}")
            }
            result
        }

    /**
     * Reads the relative current time, seeks into the new range if outside it, then stores the
     * range. An end of 0.0 disables the upper check. Example: start 5, end 20, current 3 gives
     * seekPlayer(5, relative). Returns false if there is no player or the time read fails.
     */
    fun setPlayTimeRange( start : Double, end: Double) : Boolean {
        val fnc_name = "changePosition"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        Log.d( log_header, "start - [${Thread.currentThread().name}]")
        var result = false
        try {
            val player = m_player
            if(player != null ) {
                val result2 = player.getCurrentTime(false)
                if (result2.first) {
                    if (result2.second < start) {
                        this.seekPlayer(start, isAbsolute = false)
                    }
                    if (end != 0.0 && result2.second > end) {
                        this.seekPlayer(end, isAbsolute = false)
                    }

                    player.m_parameter.timeRange.start = start
                    player.m_parameter.timeRange.end = end
                    result = true
                }
                if(! result2.first ) {
                    Log.e(log_header, "再生時間取得エラー")
                }
            }
        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
        } finally {
            Log.d(log_header, "end [${result}]")
        }
        return result
    }
    /**
     * Keeps a single listener; a second call replaces the first.
     */
    fun addPlayerEventListener( apiCallbackInterface: ApiCallbackInterface ) : Boolean {
        val fnc_name = "addPlayerEventListener"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        Log.d( log_header, "start - [${Thread.currentThread().name}]")
        var result = false;
        try {
            m_playerEventListener = apiCallbackInterface
            result = true
        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
        } finally {
            Log.d(log_header, "end [${result}]")
        }

        return result
    }

    /**
     * Guarded by m_playerEventItems_Sync. checkPlayerEvent iterates under the same lock, so add
     * and remove never interleave with a check from another thread.
     */
    var m_playerEventItems: MutableList<PlayerEventItem> = mutableListOf<PlayerEventItem>()
    val m_playerEventItems_Sync = Any()
    /**
     * Upserts by name: an existing item gets the new time and isPause, otherwise one is appended,
     * so names stay unique. A missing isPause means false. A missing or non-Double time (an Int,
     * for example) makes the cast throw. The exception is caught and gives false, and items
     * processed before it stay stored.
     */
    fun addPlayerEvent( events: List<Map<String,Any>>) : Boolean {
        val fnc_name = "addPlayerEvent"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        Log.d( log_header, "start - [${Thread.currentThread().name}]")
        var result = false;
        try {
            synchronized(m_playerEventItems_Sync) {
                    for (p_event in events) {
                    var name = p_event["name"] as String
                    var time = p_event["time"] as Double
                    var isPause = p_event["isPause"] as Boolean? ?: false

                    val arrayItem = m_playerEventItems.filter() { it.name == name }
                    if(arrayItem.count() > 0 ) {
                        arrayItem[0].let() { it->
                            it.time = time
                            it.isPause = isPause
                        }
                    } else {
                        val adds = PlayerEventItem(name, time, isPause)
                        m_playerEventItems.add(adds)
                    }
                }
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
     * Collects matches first and removes them afterwards, so the list is not changed while it is
     * filtered. Unknown names are ignored and still give true.
     */
    fun removePlayerEvent( eventNames: List<String>) : Boolean {
        val fnc_name = "removePlayerEvent"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        Log.d( log_header, "start - [${Thread.currentThread().name}]")
        var result = false;

        try {
            synchronized(m_playerEventItems_Sync) {
                var targetEvents = mutableListOf<PlayerEventItem>()
                for (p_event in eventNames) {
                    val arrayItem = m_playerEventItems.filter() { it.name == p_event }
                    if (arrayItem.count() > 0) {
                        arrayItem[0]?.let() { it ->
                            targetEvents.add(it)
                        }
                    }
                }

                for (p_event in targetEvents) {
                    m_playerEventItems.remove(p_event)
                }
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
     * Also called from close.
     */
    fun removeAllPlayerEvent() : Boolean{
        val fnc_name = "removePlayerEvent"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        Log.d( log_header, "start - [${Thread.currentThread().name}]")
        var result = false;

        try {
            synchronized(m_playerEventItems_Sync) {
                m_playerEventItems.clear();
            }
            result = true
        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
        } finally {
            Log.d(log_header, "end [${result}]")
        }

        return result
    }

    var m_playerTimeCallbackHandler: ((Double) -> Unit)? = null
    /**
     * Stores the handler and, if it is non-null, sends the current absolute time once at once. The
     * send runs inline on the main thread or through a Main coroutine otherwise. Passing null
     * clears it with no call, and a failed time read sends nothing.
     */
    fun setPlayerTimeCallback( callbackHandler: ((Double) -> Unit)? ) {
        m_playerTimeCallbackHandler = callbackHandler
        if( callbackHandler != null ) {
            if( Common_Utils.isMainThread() ) {
                val result = getCurrentTimeSync(isAbsolute = true, noLog = false)
                if (result.first) {
                    callbackHandler(result.second)
                }
            } else {
                CoroutineScope(Dispatchers.Main).async {
                    val result = getCurrentTimeSync(isAbsolute = true, noLog = false)
                    if (result.first) {
                        callbackHandler(result.second)
                    }
                }
            }
        }
    }
    /**
     * Does nothing when no handler is set.
     */
    fun sendPlayerTimeCallback( currentTime: Double ) {
        if( m_playerTimeCallbackHandler != null ) {
            m_playerTimeCallbackHandler!!(currentTime)
        }
    }

    /**
     * Runs under the event lock in two passes. Pause items in (beforeTime, nextTime] fire now,
     * looking one tick ahead, and seek to item.time + parseStartTime before pausing with the item
     * name as the cause. Notify items fire in (beforeTime, currentTime]. Example: before 9.9,
     * current 10.0, next 10.1; a pause item at 10.05 pauses now, and a notify item at 10.0
     * notifies.
     */
    fun checkPlayerEvent(beforeTime: Double, currentTime: Double, nextTime: Double, rate: Double) : Boolean {
        val fnc_name = "removePlayerEvent"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        var result = false;
        try {
            synchronized(m_playerEventItems_Sync) {
                var player = m_player
                if (player != null) {

                    for( item in m_playerEventItems) {
                        // The lower bound is exclusive, so an item at exactly beforeTime, already
                        // handled on the previous call, does not fire again.
                        if( item.isPause && beforeTime < item.time && item.time <= nextTime ) {
                            player.actionsCancel()
                            player.seek(((item.time + player!!.m_parameter!!.parseStartTime) * 1000.0).toLong())
                            player.pause(item.name)
                        }
                    }

                    for( item in m_playerEventItems) {
                        if( item.isPause == false && beforeTime < item.time && item.time <= currentTime ) {
                            // The listener is called while the event lock is still held.
                            if (m_playerEventListener != null) {
                                m_playerEventListener!!.onSuccess(
                                    ErrorCode.Success,
                                    "callListener",
                                    true,
                                    Common_Utils.AddtionalCallback_String("target", m_id),
                                    Common_Utils.AddtionalCallback_String("cause", item.name),
                                    Common_Utils.AddtionalCallback_String("play", "true"),
                                    Common_Utils.AddtionalCallback_String("pause", "false"),
                                    Common_Utils.AddtionalCallback_String("rate", rate.toString()),
                                    Common_Utils.AddtionalCallback_String("currentTime", currentTime.toString())
                                )
                            }
                        }
                    }
                }
            }
            result = true
        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
        }

        return result
    }

    /**
     * The one pending play callback. It is resolved by beforeCallbackPlayPlayer or close and then
     * set to null.
     */
    var m_playPlayerCallback: ApiCallbackInterface? = null
    /**
     * Resolves a pending play callback with playStoped "false" and reason "overwrite", and clears
     * it.
     */
    fun beforeCallbackPlayPlayer () {
        if( m_playPlayerCallback != null ) {
            m_playPlayerCallback!!.onSuccess(
                ErrorCode.Success, "success",false,
                Common_Utils.AddtionalCallback_String("reachEnd", "false"),
                Common_Utils.AddtionalCallback_String("playStoped", "false"),
                Common_Utils.AddtionalCallback_String("reason", "overwrite")
            )
            m_playPlayerCallback = null
        }

    }
    /**
     * Replaces the stored callback without resolving the old one; beforeCallbackPlayPlayer is the
     * method that resolves it.
     */
    fun addPlayPlayerCallback( apiCallbackInterface: ApiCallbackInterface ) : Boolean {
        val fnc_name = "addPlayPlayerCallback"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        Log.d( log_header, "start - [${Thread.currentThread().name}]")
        var result = false;
        try {
            m_playPlayerCallback = apiCallbackInterface
            result = true
        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
        } finally {
            Log.d(log_header, "end [${result}]")
        }

        return result
    }

    /**
     * Created with the instance and cancelled or replaced by setCurrentTimeListener and close.
     */
    var m_getCurrentTimeTimer : Timer? = Timer()
    /**
     * Nulling after cancel makes a repeated call a no-op.
     */
    private fun currentTimeTimerStop(){
        if( m_getCurrentTimeTimer != null ) {
            m_getCurrentTimeTimer!!.cancel()
            m_getCurrentTimeTimer = null
        }
    }

    /**
     * Always stops the existing timer first. enable=false returns true with no timer. enable=true
     * needs a player and frequency > 0. Frequency is in seconds: 0.25 gives a 250 ms period, and
     * the first tick comes at delay 0. A frequency below 0.001 truncates to 0 ms, and
     * Timer.schedule rejects that with IllegalArgumentException, which gives false.
     */
    fun setCurrentTimeListener(callback: CallbackContext, enable: Boolean, frequency: Double) : Deferred<Boolean> =
        CoroutineScope(Dispatchers.Main).async {
            val fnc_name = "setCurrentTimeListener"
            val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
            Log.d( log_header, "start - [${Thread.currentThread().name}]")
            var result = false

            try {
                this@VideoPlayer.currentTimeTimerStop()

                if(enable) {
                    if(m_player != null ) {
                        if (frequency <= 0.0) {
                            Log.e(log_header, "監視時間が0秒以下 : ${frequency}")
                        } else {
                            var interval = (frequency * 1000.0).toLong()
                            // A new Timer is needed each time, because a cancelled java.util.Timer
                            // cannot schedule again.
                            m_getCurrentTimeTimer = Timer()
                            var timerTask = getCurrentTimerTask(callback)
                            m_getCurrentTimeTimer?.schedule(
                                timerTask,
                                0,
                                interval
                            )

                            result = true
                        }
                    }
                } else {
                    result = true
                }
            } catch (e: Exception) {
                Log.e(log_header, "Exception : ${e}")
            } finally {
                Log.d(log_header, "end ${result}")
            }
            result
        }

    /**
     * Fires on the Timer thread and hands the work to the Main dispatcher through sendCurrentTime.
     * m_beforeTime starts at -1.0 and stays with the task between ticks.
     */
    inner class getCurrentTimerTask : TimerTask {
        var m_currentTimeListenerCallback: CallbackContext?
        var m_beforeTime = -1.0
        constructor(callback: CallbackContext) {
            this.m_currentTimeListenerCallback = callback
        }

        override fun run() {
            // The controller captured at tick time is what sendCurrentTime gets, even if m_player
            // changes before the coroutine runs.
            val player = m_player
            if( player != null ) {
                CoroutineScope(Dispatchers.Main).launch {
                    sendCurrentTime(player!!, this@getCurrentTimerTask, this@VideoPlayer)
                }
            }
        }
    }

    private val m_context: Context
    private val m_activity: Activity
    private val m_webView: CordovaWebView

    /**
     * Both start as null in the init block.
     */
    var m_changeMovieCallbackInterface: ApiCallbackInterface?
    var m_initCallbackInterface: ApiCallbackInterface?

    init {
        m_changeMovieCallbackInterface = null
        m_initCallbackInterface = null
        m_targetUrlInfo = null;
        m_webView = _webView
        m_context = _context
        m_activity = _activity
    }

    /**
     * Sent as "target" in listener notifications and passed to changeKeepScreen.
     */
    val m_id = _id


    /**
     * The full state set, used by preloadCheck and changeMovie; MovieStateSimple is the same
     * without AutoCheck.
     */
    enum class MovieState {
        Normal,
        Live,
        Live_LocalCache,
        Offline,
        AutoCheck
    }
    enum class MovieStateSimple {
        Normal,
        Live,
        Live_LocalCache,
        Offline
    }

    /**
     * Secondary controller owned by makePlayerDupulicate and closed by closePlayerDupulicate or
     * close.
     */
    var m_playerTracker: ExoPlayerController? = null

    /**
     * Gates only keepScreenON. keepScreenOff ignores it, so the wake flag can still be released
     * after the setting is turned off.
     */
    var m_noSleepDuringPlay = true
    fun setNoSleepDuringPlay( flag: Boolean ) {
        m_noSleepDuringPlay = flag
    }
    fun keepScreenON() {
        if( m_noSleepDuringPlay ) {
            var window = m_activity.getWindow()
            Common_Utils.changeKeepScreen( window, true, m_id)
        }
    }
    fun keepScreenOff() {
        var window = m_activity.getWindow()
        Common_Utils.changeKeepScreen( window, false, m_id)
    }
    /**
     * False when there is no player.
     */
    fun isSeek() : Boolean {
        var player = m_player
        if( player != null ) {
            return(player!!.m_isSeek)
        }
        return(false)
    }
    /**
     * True when the given time is strictly earlier than the controller's last seek, i.e. a seek
     * happened after it. False with no player.
     */
    fun isSeekBeforeTime(time: Date ) : Boolean {
        var res = false
        m_player?.let() {player->
            if (time.getTime() < player.m_lastSeekTime.getTime()) {
                res = true
            }
        }
        return res
    }
    fun setStartUpError() {
        m_player?.let() { it -> it.m_startUpStatus = TargetController.StartUpStatus.error }
    }

    /**
     * Returns the start relative to parseStartTime: controller start 12 and parseStartTime 10 give
     * 2. Null with no player.
     */
    public fun getMovieStartTime() : Double? {
        var res : Double? = null
        val player = m_player
        if( player != null ) {
            res = player!!.getMovieStartTime() - player!!.m_parameter.parseStartTime
        }
        return res
    }
    /**
     * Null with no player, so callers can tell "not started" from false.
     */
    public fun isEndTimeLimit() : Boolean? {
        var res : Boolean? = null
        val player = m_player
        if( player != null ) {
            res = player!!.isEndTimeLimit()
        }
        return res
    }
    /**
     * Same offset as getMovieStartTime: end 40 and parseStartTime 10 give 30.
     */
    public fun getMovieEndTime() : Double? {
        var res : Double? = null
        val player = m_player
        if( player != null ) {
            res = player!!.getMovieEndTime() - player!!.m_parameter.parseStartTime
        }
        return res
    }

    public fun setTrackingController( trackingController: Any? ) {
        m_trackingController = trackingController
    }

    /**
     * Mainのplayerと同じ動画、かつ設定を複製して表示する。
     **/
    fun makePlayerDupulicate( startTime: Double?, completionHandler: (Boolean, String, ErrorCode) -> Unit) {
        // Stores the handler first, so every failure path reports through it and then clears it.
        // On success the tracker is kept in m_playerTracker and the handler is left set without
        // being called here.
        val fnc_name = "makePlayerDupulicate"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        Log.d( log_header, "start - [${Thread.currentThread().name}]")

        try {
            m_dupulicattePlayer_completionHandler = completionHandler

            if( m_fileService == null ) {
                Log.e(log_header, "error : ファイルサービスが設定されていません")
                m_dupulicattePlayer_completionHandler?.let { it( false, "error : ファイルサービスが設定されていません", ErrorCode.Internal)
                    m_dupulicattePlayer_completionHandler = null
                }
            } else {
                val player = m_player
                if( player == null ) {
                    Log.e(log_header, "error : プレーヤ未起動")
                    m_dupulicattePlayer_completionHandler?.let { it( false, "error : プレーヤ未起動", ErrorCode.Internal)
                        m_dupulicattePlayer_completionHandler = null
                    }
                } else {
                    // Closes any existing tracker first, so at most one exists.
                    this.closePlayerDupulicate()

                    var controller = ExoPlayerController(m_activity, m_webView, m_context, this )
                    // The copy starts from the main controller's settings, and then three fields
                    // are overridden: muted volume, Tracker type and the requested start time.
                    controller.m_parameter.copyParam(player.m_parameter)

                    controller.m_parameter.defaultVolume = 0.0
                    controller.m_parameter.playerType = PlayerController_Parameter.PlayerType.Tracker
                    controller.m_parameter.defaultCurrentTime = startTime
                    // If initView or createPlayer fails, the new controller is closed and
                    // m_playerTracker stays null from the close above.
                    if( ! controller.initView()) {
                        Log.e(log_header, "error : initView")
                        m_dupulicattePlayer_completionHandler?.let { it( false, "error : initView", ErrorCode.Internal)
                            m_dupulicattePlayer_completionHandler = null
                        }
                        controller.close()
                    } else {
                        if( ! controller.createPlayer()) {
                            Log.e(log_header, "error : createPlayer")
                            m_dupulicattePlayer_completionHandler?.let { it( false, "error : createPlayer", ErrorCode.Internal)
                                m_dupulicattePlayer_completionHandler = null
                            }
                            controller.close()
                        } else {
                            m_playerTracker = controller
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
            m_dupulicattePlayer_completionHandler?.let { it( false, "Exception : ${e}", ErrorCode.Exception)
                m_dupulicattePlayer_completionHandler = null
            }

        } finally {
            Log.d(log_header, "end ${false}")
        }
    }


    /**
     * Closes and clears the tracker. If that throws, the pending duplicate handler is told of the
     * failure and cleared.
     */
    fun closePlayerDupulicate() {
        val fnc_name = "closePlayerDupulicate"
        val log_header = Common_Utils.createLogHeader(s_ClassName, fnc_name)
        Log.d( log_header, "start - [${Thread.currentThread().name}]")
        var result = false

        try {
            m_playerTracker?.close()
            m_playerTracker = null;
            result = true
        } catch (e: Exception) {
            Log.e(log_header, "Exception : ${e}")
            m_dupulicattePlayer_completionHandler?.let {
                // 強制的にコールバックを消す
                m_dupulicattePlayer_completionHandler!!( false, "Exception : ${e}", ErrorCode.Exception )
                m_dupulicattePlayer_completionHandler = null
            }
        } finally {
            Log.d(log_header, "end ${result}")
        }
    }

    /**
     * No-op without a player.
     */
    fun hideVideoView() {
        m_player?.let() { it -> it.hideVideoView() }
    }

    /**
     * A one-shot frame-rate fix, gated by m_recheckFramerate. A non-negative value maps 55–65 to
     * 60 and anything else to 30: 59.94 gives 60, 29.97 gives 30, 120 gives 30. A negative value
     * on a non-live player with a target URL leaves the parameter unchanged here and starts the
     * asynchronous update. A negative value in other cases (live, or no URL) sets 30.
     */
    public fun updateFramerate( playerFramerate: Float ) {
        if( !m_recheckFramerate ) {
            return
        }
        m_recheckFramerate = false

        var result = true
        var frameRateValue = 30.0f
        if( playerFramerate.toDouble() < 0.0 ) {
            m_player?.let() {player->
                val targetUrlInfo = m_targetUrlInfo
                if (targetUrlInfo != null) {

                    if (!player.m_parameter.isLive) {
                        // the framerate is determined asynchronously from the target URL
                        CoroutineScope(Dispatchers.Default).async {
                            VideoPlayer.updateFramerate(targetUrlInfo, this@VideoPlayer)
                        }
                        // false keeps the default 30 from overwriting whatever the asynchronous
                        // update sets.
                        result = false
                    }
                }
            }
        } else {
            if( 55.0 <= playerFramerate && playerFramerate <= 65.0 ) {
                frameRateValue = 60.0f
            }
        }
        if( result ) {
            m_player?.let{ it.m_parameter.framerate = frameRateValue.toDouble() }
        }
    }
}
