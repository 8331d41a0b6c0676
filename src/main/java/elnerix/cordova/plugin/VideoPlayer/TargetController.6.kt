package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.util.Log
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import elnerix.cordova.plugin.FileService.CloudFrontSigunature
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.FileService.SignatureInfo

class TargetController(private val m_id: String, private val genericList: List<Map<String, Any>>, private val m_activity: Activity, private val m_canvasController:CanvasController, private val m_viewController:ViewController, private val m_videoPlayer:VideoPlayer, private val parent: VideoPlayer_Content, private val zOrder:Int, private val tag: String) {
    enum class DigestType {
        none,
        digest,
        loopOne,
        loopAll
    }

    companion object

    private var m_fullscreenPlayTime = 0.0
    private var m_fullscreenTargetIndex = 0
    private var m_fullscreenUsePlayTime = false
    private lateinit var m_fullscreenDigestType: DigestType

    /**
     * Moves the fullscreen target one entry forward (next = true) or back, stops and reports the
     * current movie, starts loading the new one, then preloads the entry after it in the same
     * direction. With max = 5 and index 3, next moves to 4, and the entry after it would be 5,
     * which is out of range, so nothing is preloaded.
     */
    private fun setFullscreenChangeMovie(self: TargetController, max: Int, end: Ref.BooleanRef, playState: Ref.ObjectRef<FullscreenPlayState>, text:TextView, playListID: Ref.ObjectRef<String>, play:CustomImageButton, slow:CustomImageButton, fast:CustomImageButton, fileService: FileService, tag: String, imgBtn:CustomImageButton, watch:CustomImageButton, hour:TextView, min:TextView, sec:TextView, mSec:TextView, sendPlayState:Boolean, callback:ApiCallbackInterface, frameRate:Ref.DoubleRef, next:Boolean) {
        var next_index:Int
        if (next) {
            // Return at either end of the list before any state changes, so the current movie
            // keeps playing.
            if (self.m_fullscreenTargetIndex >= max - 1) return
            self.m_fullscreenTargetIndex++
            next_index = self.m_fullscreenTargetIndex + 1
            // -1 means there is no entry to preload in this direction.
            if (next_index >= max) next_index = -1
        }
        else {
            if (self.m_fullscreenTargetIndex < 1) return
            self.m_fullscreenTargetIndex--
            next_index = self.m_fullscreenTargetIndex - 1
            if (next_index < 0) next_index = -1
        }
        // Set before the current movie is stopped. The same flag is later handed to
        // runChangeMovie.
        end.element = true

        setFullscreenChangeNextPrevButtonImage(self, imgBtn, max, slow)
        setFullscreenStopwatchOff(watch, playState, hour, min, sec, mSec)
        playState.element.viewStop()
        setFullscreenSendPlayState(sendPlayState, playState, callback)
        text.text = self.getFullscreenList(self.m_fullscreenTargetIndex, "text") ?: ""
        self.m_videoPlayer.showIndicator()

        val movieId:String?
        val m3u8Url:String?
        val segmentUrlList:String?
        val movieType:String?
        val movieStartTime:Double
        val movieEndTime:Double
        var offline:Boolean

        val targetUrl = Ref.ObjectRef<String>()
        targetUrl.element = ""
        var id = ""
        val movieState = Ref.ObjectRef<VideoPlayer.MovieState>()
        movieState.element = VideoPlayer.MovieState.Normal
        val startTime = Ref.DoubleRef()
        val endTime = Ref.DoubleRef()
        movieId = self.getFullscreenList(self.m_fullscreenTargetIndex, "play_list")
        m3u8Url = self.getFullscreenList(self.m_fullscreenTargetIndex, "play_listURL")
        segmentUrlList = self.getFullscreenList(self.m_fullscreenTargetIndex, "segmentURL")
        movieType = self.getFullscreenList(self.m_fullscreenTargetIndex, "movieType")
        movieStartTime = self.getFullscreenList(self.m_fullscreenTargetIndex, "timestamp")?.toDouble() ?: 0.0
        movieEndTime = self.getFullscreenList(self.m_fullscreenTargetIndex, "end_timestamp")?.toDouble() ?: 0.0
        offline = self.getFullscreenList(self.m_fullscreenTargetIndex, "isOffline")?.toBoolean() ?: false
        // Throws if the entry has no play_list_id, because the play state and offline lookup both
        // need it.
        id = self.getFullscreenList(self.m_fullscreenTargetIndex, "play_list_id")!!
        playListID.element = id
        playState.element = FullscreenPlayState(self.m_id, playListID.element)
        val signatureInfo = self.getFullscreenSignature(self.m_fullscreenTargetIndex)

        val syncOffsetTime = Ref.ObjectRef<Double?>()
        val syncCurrentTime = Ref.ObjectRef<Double?>()
        syncCurrentTime.element = 0.0
        val currentFrame = Ref.ObjectRef<Double?>()
        val goOld = Ref.BooleanRef()
        val signature = Ref.ObjectRef<CloudFrontSigunature?>()
        var tempSignature:CloudFrontSigunature? = null
        // Frame rate of the current movie, 30 when the list has none
        self.getFullscreenList(self.m_fullscreenTargetIndex, "framerate")?.toDouble()?.let {
            frameRate.element = it
            currentFrame.element = frameRate.element
        } ?: run {
            frameRate.element = 30.0
        }
        // A new movie starts playing on its own only if play is selected or slow or fast is being
        // long-pressed.
        if (play.isSelected || slow.isLongPress || fast.isLongPress) {
            self.m_videoPlayer.m_player?.m_parameter?.apply {
                autoPlay = true
            }
        }
        else {
            self.m_videoPlayer.m_player?.m_parameter?.apply {
                autoPlay = false
            }
        }
        if (offline) {
            val offlineInfo = fileService.getOfflineInfo(playListID.element)
            if (!offlineInfo.result) {
                Log.e(tag, "動画初期化失敗 list[${self.m_fullscreenTargetIndex}] [play_list_id] error")
                setFullscreenShowPopup(self, "Failed to initialize the player. Please try again later.")
                return
            }
            targetUrl.element = offlineInfo.url
            movieState.element = VideoPlayer.MovieState.Offline
            startTime.element = offlineInfo.starttime
            endTime.element = offlineInfo.endtime
            // A movie saved in offline format version 1.0 or lower sets goOld.
            goOld.element = offlineInfo.version.toDouble() <= 1.0
            setFullscreenChangeMovieCallChangeMovie(self, targetUrl, movieState, signature, startTime, endTime, syncOffsetTime, syncCurrentTime, currentFrame, goOld, end, tag)
        }
        else {
            // An online entry needs at least one of these three sources.
            if (movieId == null && m3u8Url == null && segmentUrlList == null) {
                Log.e(tag, "動画初期化失敗 list[${self.m_fullscreenTargetIndex}] parameters error")
                setFullscreenShowPopup(self, "Failed to initialize the player. Please try again later.")
                return
            }
            if (movieType == null) {
                Log.e(tag, "動画初期化失敗 list[${self.getM_fullscreenTargetIndex()}] [movietype] notthing")
                setFullscreenShowPopup(self, "Failed to initialize the player. Please try again later.")
                return
            }
            val res = Common_Utils.UrlCheck(movieId, m3u8Url, segmentUrlList, movieType, fileService.getLocalServerUrl())
            if (res.result) {
                targetUrl.element = res.targetUrl
                // When the URL already carries a signature in its query string, the query is
                // stripped and that signature wins over the list's signature info.
                tempSignature = CloudFrontSigunature.create_toQueryURL(res.targetUrl)
                if (tempSignature != null) {
                    targetUrl.element = targetUrl.element.split("?")[0]
                }
                movieState.element = res.movieState
                signature.element = if (tempSignature != null) {
                    tempSignature
                } else {
                    signatureInfo?.let {
                        CloudFrontSigunature.create_toArray(it)
                    }
                }
                startTime.element = movieStartTime
                endTime.element = movieEndTime
                setFullscreenChangeMovieCallChangeMovie(self, targetUrl, movieState, signature, startTime, endTime, syncOffsetTime, syncCurrentTime, currentFrame, goOld, end, tag)
            }
            else {
                Log.e(tag, "動画初期化失敗 list[${self.m_fullscreenTargetIndex}] [urls] error")
                setFullscreenShowPopup(self, "Failed to initialize the player. Please try again later.")
                return
            }
        }
        self.getFullscreenList(self.m_fullscreenTargetIndex, "framerate")?.toDouble()?.let {
            frameRate.element = it
        } ?: run {
            frameRate.element = 30.0
        }
        // Preload the movie that follows in the current direction
        if (next_index >= 0) {
            val nextMovieId = self.getFullscreenList(next_index, "play_list")
            val nextM3u8Url = self.getFullscreenList(next_index, "play_listURL")
            val nextSegmentUrlList = self.getFullscreenList(next_index, "segmentURL")
            val nextMovieType = self.getFullscreenList(next_index, "movieType")
            val nextMovieStartTime = self.getFullscreenList(next_index, "timestamp")?.toDouble() ?: 0.0
            var nextMovieEndTime = self.getFullscreenList(next_index, "end_timestamp")?.toDouble() ?: 0.0
            val nextPlayListId = self.getFullscreenList(next_index, "play_list_id")
            val nextSignatureInfo = self.getFullscreenSignature(next_index)
            var nextPlayerState = VideoPlayer.MovieState.Normal
            val nextOffline = self.getFullscreenList(next_index, "isOffline")?.toBoolean() ?: false
            var nextStartTime = 0.0
            var nextSignature:SignatureInfo? = null
            // url and goOld flag of the next movie, null when it can't be played
            val nextRes = if (nextOffline) {
                if (nextPlayListId != null) {
                    val nextOfflineInfo = fileService.getOfflineInfo(nextPlayListId)
                    if (nextOfflineInfo.result) {
                        nextPlayerState = VideoPlayer.MovieState.Offline
                        nextStartTime = nextOfflineInfo.starttime
                        nextMovieEndTime = nextOfflineInfo.endtime
                        Pair(nextOfflineInfo.url, nextOfflineInfo.version.toDouble() <= 1.0)
                    }
                    else null
                }
                else null
            }
            else if ((nextMovieId != null || nextM3u8Url != null || nextSegmentUrlList != null) && nextMovieType != null) {
                val nextCheck = Common_Utils.UrlCheck(nextMovieId, nextM3u8Url, nextSegmentUrlList, nextMovieType, fileService.getLocalServerUrl())
                if (nextCheck.result) {
                    var nextTargetUrl = nextCheck.targetUrl
                    val nextTempSignature = CloudFrontSigunature.create_toQueryURL(nextCheck.targetUrl)
                    if (nextTempSignature != null) {
                        nextTargetUrl = nextTargetUrl.split("?")[0]
                    }
                    nextPlayerState = nextCheck.movieState
                    nextSignature = if (nextTempSignature != null) {
                        nextTempSignature
                    }
                    else {
                        nextSignatureInfo?.let {
                            CloudFrontSigunature.create_toArray(it)
                        }
                    }
                    nextStartTime = nextMovieStartTime
                    // Online movies never set the goOld flag. Only offline versions up to 1.0 do.
                    Pair(nextTargetUrl, false)
                }
                else null
            }
            else null
            // A preload runs only if addUrlInfo returns a value and the next movie is not live.
            if (nextRes != null) {
                fileService.addUrlInfo(nextRes.first, nextSignature, nextRes.second)?.let {
                    if (nextPlayerState != VideoPlayer.MovieState.Live) {
                        self.m_videoPlayer.preloadCheck(it, nextPlayerState, nextStartTime, nextMovieEndTime)
                    }
                }
            }
        }
    }

    private fun setFullscreenChangeMovieCallChangeMovie(self: TargetController, targetUrl:Ref.ObjectRef<String>, playerState:Ref.ObjectRef<VideoPlayer.MovieState>, signature:Ref.ObjectRef<CloudFrontSigunature?>, startTime:Ref.DoubleRef, endTime:Ref.DoubleRef, syncOffsetTime:Ref.ObjectRef<Double?>, syncCurrentTime:Ref.ObjectRef<Double?>, frameRate:Ref.ObjectRef<Double?>, goOld: Ref.BooleanRef, end:Ref.BooleanRef, tag: String) {
        // The movie change runs on a background thread and is never awaited. The caller returns,
        // and the preload runs, while the change may still be in progress.
        CoroutineScope(Dispatchers.Default).async {
            self.runChangeMovie(targetUrl, playerState, signature, startTime, endTime, syncOffsetTime, syncCurrentTime, frameRate, goOld, end, tag)
        }
    }

    /**
     * Updates the digest and loop button images, and turns the FullscreenDigest event on or off.
     * Loop image index 0 means no loop, 1 means loop one and 2 means loop all.
     */
    private fun setFullscreenChangeDigestType(self: TargetController, digest: CustomImageButton, loop: CustomImageButton, play:CustomImageButton, slow:CustomImageButton, watch:CustomImageButton, playState: Ref.ObjectRef<FullscreenPlayState>, hour:TextView, min:TextView, sec:TextView, mSec:TextView, type: DigestType) {
        self.m_fullscreenDigestType = type
        when(type) {
            DigestType.none -> {
                digest.changeSelected(false)
                loop.changeResourceIndex(0)
            }
            DigestType.digest -> {
                digest.changeSelected(true)
                loop.changeResourceIndex(0)
            }
            DigestType.loopOne -> {
                digest.changeSelected(false)
                loop.changeResourceIndex(1)
            }
            DigestType.loopAll -> {
                digest.changeSelected(false)
                loop.changeResourceIndex(2)
            }
        }

        // The event is only set up when moving from none to another type. Switching between
        // digest, loopOne and loopAll keeps the running event and time.
        if (!self.m_fullscreenUsePlayTime) {
            if (type != DigestType.none) {
                // Digest timing counts from the start of the movie, so the movie is rewound to 0
                // and played.
                self.m_videoPlayer.seekPlayer(0.0, false)
                setFullscreenPlayAction(play, slow, self)
                self.m_fullscreenUsePlayTime = true
                // Reset first so an entry without playTime gives 0 and not the previous movie's
                // value.
                self.m_fullscreenPlayTime = 0.0
                self.getFullscreenList(self.m_fullscreenTargetIndex, "playTime")?.toDouble()?.let {
                    self.setM_fullscreenPlayTime(it)
                }
                val countList = listOf(mapOf("name" to "FullscreenDigest", "time" to self.m_fullscreenPlayTime))
                // Old events are cleared first so that only one FullscreenDigest event is
                // registered.
                self.m_videoPlayer.removeAllPlayerEvent()
                self.m_videoPlayer.addPlayerEvent(countList)

                setFullscreenStopwatchOff(watch, playState, hour, min, sec, mSec)
            }
        }
        else {
            // Returning to none is the only change that removes the event.
            if (type == DigestType.none) {
                self.m_fullscreenUsePlayTime = false
                self.m_videoPlayer.removeAllPlayerEvent()
            }
        }
    }

    /**
     * Leaves fullscreen and restores the normal layout. If a restore or resize step fails, it
     * reports an error and returns, and later steps are skipped.
     */
    private fun setFullscreenFullscreenEnd(end: Ref.BooleanRef, playState: Ref.ObjectRef<FullscreenPlayState>, self: TargetController, tag: String, callback:ApiCallbackInterface, playerHeight:Int?, play:CustomImageButton, slow:CustomImageButton, playListID: Ref.ObjectRef<String>, watch:CustomImageButton, hour:TextView, min:TextView, sec:TextView, mSec:TextView, sendPlayState:Boolean) {
        // Set before anything is torn down.
        end.element = true

        // Handlers are removed before the views go away, so lifecycle events no longer reach the
        // fullscreen view.
        Lifecycle_Util.removeActivityStartedHandler("fullscreen_Lifecycle")
        Lifecycle_Util.removeActivityStoppedHandler("fullscreen_Lifecycle")

        setFullscreenStopwatchOff(watch, playState, hour, min, sec, mSec)
        playState.element.viewStop()
        setFullscreenSendPlayState(sendPlayState, playState, callback)
        self.m_videoPlayer.m_player?.m_parameter?.apply {
            autoPlay = false
        }

        // Back-press and focus handlers are cleared before the fullscreen layers are removed.
        Common_Utils.setBackPressEvent(null)
        Common_Utils.setWindowFocusChangedEvent(null)
        self.m_viewController.removeLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME, true)
        self.m_viewController.removeLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME, true)
        // Portrait orientation and the navigation bar are restored before restoreLayout, which
        // runs on the restored screen.
        Common_Utils.changeOrientation(Common_Utils.OrientationType.PORTRAIT, self.m_activity)
        Common_Utils.showNavigationBar(self.m_activity)
        if (!self.m_viewController.restoreLayout()) {
            Log.e(tag, "m_viewController.restoreLayout error")
            callback.onError(VideoPlayer_Content.ErrorCode.Internal, "${callback.apiInfo.japanese} に失敗しました")
            return
        }
        self.m_viewController.show()
        self.m_canvasController.showAllLayer()
        if (!self.m_videoPlayer.resize(playerHeight)) {
            Log.e(tag, "m_videoPlayer.resize error")
            callback.onError(VideoPlayer_Content.ErrorCode.Internal, "${callback.apiInfo.japanese} に失敗しました")
            return
        }
        if (!self.m_canvasController.resize()) {
            Log.e(tag, "m_canvasController.resize error")
            callback.onError(VideoPlayer_Content.ErrorCode.Internal, "${callback.apiInfo.japanese} に失敗しました")
            return
        }
        val playRate = self.m_videoPlayer.playRateSync
        // Fast play is reported only when a synced rate exists and is above 1.1. For example, 1.5
        // gives true and 1.0 gives false.
        val fastValue = if (playRate.first) {
            playRate.second > 1.1
        } else false

        // The button states are read at exit, so the caller gets the play state and play list id
        // of the movie that was last shown.
        callback.onSuccess(VideoPlayer_Content.ErrorCode.Success, "success", false,
            Common_Utils.AddtionalCallback_String("playStatus", play.isSelected.toString()),
            Common_Utils.AddtionalCallback_String("slowPlayStatus", slow.isSelected.toString()),
            Common_Utils.AddtionalCallback_String("fastPlayStatus", fastValue.toString()),
            Common_Utils.AddtionalCallback_String("play_list_id", playListID.element)
        )
    }
}
