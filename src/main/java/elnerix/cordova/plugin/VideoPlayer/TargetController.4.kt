package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import kotlin.jvm.internal.Ref
import elnerix.cordova.plugin.FileService.CloudFrontSigunature
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

// This file is an excerpt of TargetController. It holds the fields and the setFullscreen
// flow that builds the fullscreen player, its buttons, seekbar and back-press handling.
// Members used here but declared in other parts of the class:
//   fun getFullscreenList(index: Int, name: String): String?
//   fun getFullscreenListSize(): Int
//   fun getFullscreenSignature(index: Int)
//   makeImageView, makeTextView, sizeCompensation, makeRelativeLayout,
//   changeDigestType, changeMovie, fadeoutOff, pauseAction, changeNextPrevButtonImage,
//   startSeekbarTimer, class FullscreenPlayState
class TargetController {

    /**
     * Index of the entry now playing in the fullscreen list, first set from params "listTarget".
     */
    private var m_fullscreenTargetIndex = 0
    private val m_id: String
    private val m_context: Context
    private val m_activity: Activity
    val m_videoPlayer: VideoPlayer
    private val m_viewController: ViewController
    private val m_canvasController: CanvasController
    private var m_fullscreenParams: Map<String, Any?> = mapOf()
    private var m_fullscreenDigestType: DigestType = DigestType.none
    var m_fullscreen_fastPlayRate = 0.0
    private var m_fullscreen_slowPlayRate = 0.0

    /**
     * none plays normally, digest is set by the digest button, and loopOne and loopAll are chosen
     * by the loop button.
     */
    enum class DigestType {
        none,
        digest,
        loopOne,
        loopAll
    }

    companion object {
        private val s_ClassName: String = TargetController::class.java.name
    }

    fun setFullscreen(callbackInterface: ApiCallbackInterface, params: Map<String, Any?>) {
        val methodName = "setFullscreen"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
        // Stays false on every early return, so the finally log shows whether the whole flow
        // finished.
        var isSuccess = false
        try {
            // Ref holders let these values be shared with changeMovie and DigestPlayCallback. A
            // videoID or frameRate changed there is then seen by the handlers set up here, such as
            // the back-press log.
            val isFullscreenClosed = Ref.BooleanRef()
            // Read before hideAllLayer further down, so it records whether the seekbar was visible
            // before fullscreen. Reading it after the layers are hidden would change what it
            // reports.
            val isShowSeekBar = m_canvasController.isSeekbarShow()
            val realWidth: Int
            val realHeight: Int
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val realSize = DisplayMetrics()
                m_activity.windowManager.defaultDisplay.getRealMetrics(realSize)
                realWidth = realSize.widthPixels
                realHeight = realSize.heightPixels
            } else {
                val windowMetrics = m_activity.windowManager.currentWindowMetrics
                realWidth = windowMetrics.bounds.width()
                realHeight = windowMetrics.bounds.height()
            }
            var windowHeight = realHeight
            var windowWidth = realWidth
            // Swaps so windowHeight is always the longer side and windowWidth the shorter,
            // whatever the current rotation. A 2400x1080 or 1080x2400 screen both give height 2400
            // and width 1080. Equal sides swap to the same values.
            if (windowHeight <= windowWidth) {
                windowHeight = realWidth.also { windowWidth = realHeight }
            }
            val displayArea = Rect(0, 0, 0, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                val rootView = m_activity.window?.decorView?.rootView
                val displayCutout = rootView?.rootWindowInsets?.displayCutout
                displayCutout?.let {
                    displayArea.set(it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom)
                }
            }
            val fileService = m_videoPlayer.m_fileService
            // Checked before backupLayoutParam and createView. A missing file service therefore
            // fails without touching the current layout.
            if (fileService == null) {
                Log.e(logHeader, "notthing file service")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            // The layout parameters are saved before the view is rebuilt at fullscreen size below.
            m_viewController.backupLayoutParam()
            val aspect = m_videoPlayer.m_player?.m_parameter?.getAspect()
            val y = windowHeight.toDouble()
            // From here on y is the horizontal extent and x the vertical one, plus one pixel.
            // bar_top is measured down from x and controller_width across y.
            val x = (windowWidth+1).toDouble()
            val windowsTop = displayArea.top
            val windowsBottom = displayArea.bottom
            val windowsLeft = displayArea.left
            if (!m_viewController.createView(0.0, 0.0, y, x, m_viewController.m_playerZPosition, y, true)) {
                Log.e(logHeader, "m_viewController.createView error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            // The player and canvas are moved under the main reactive view before either is
            // resized.
            m_viewController.show(VideoPlayer_Content.MAINVIEW_NAME)
            m_videoPlayer.setParentView(m_viewController.getMainReactiveView())
            m_canvasController.setParentView(m_viewController.getMainReactiveView())
            if (!m_videoPlayer.resize(0)) {
                Log.e(logHeader, "m_videoPlayer.resize error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            m_viewController.hideAnyView()
            m_canvasController.hideAllLayer()
            if (!m_canvasController.resize()) {
                Log.e(logHeader, "m_canvasController.resize error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            m_fullscreenParams = params
            m_fullscreenTargetIndex = params["listTarget"] as Int
            val callbackEnable = params["callbackEnable"] as Boolean
            val videoID = Ref.ObjectRef<String>()
            // Throws when the target entry has no play_list_id, which ends in the catch.
            videoID.element = getFullscreenList(m_fullscreenTargetIndex, "play_list_id")!!
            val fullscreenPlayState = Ref.ObjectRef<FullscreenPlayState>()
            fullscreenPlayState.element = FullscreenPlayState(m_id, videoID.element)
            run {
                Lifecycle_Util.addActivityStartedHandler("fullscreen_Lifecycle") {
                    fullscreenPlayState.element.IsActive = true
                }
                Lifecycle_Util.addActivityStoppedHandler("fullscreen_Lifecycle") {
                    fullscreenPlayState.element.IsActive = false
                }
            }
            // Layers left from an earlier fullscreen session are removed before both are
            // initialized again below, so repeated calls do not stack them.
            m_viewController.removeLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME, true)
            m_viewController.removeLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME, true)
            val play = params["play"] as Boolean
            val slowPlay = params["slowPlay"] as Boolean
            // These casts throw if a key is missing or has another type. The catch below then only
            // logs, and callbackInterface gets no onError.
            val noDisplay = params["no_display"] as Int
            // the digest button is shown unless both low bits are set
            val isDigestBtnDisplay = (noDisplay and 3) != 3
            m_fullscreen_fastPlayRate = params["fast_play_rate"] as Double
            m_fullscreen_slowPlayRate = params["slow_play_rate"] as Double
            // The refresh token is set before any URL is registered with the file service.
            FileService.setRefreshToken(params["refresh_token"] as String)
            val listSize = getFullscreenListSize()
            // Registers a signature for every online entry, not only the target, so prev/next
            // video can switch without another setup. The do-while runs only when listSize is
            // positive.
            if (listSize > 0) {
                var index = 0
                do {
                    val current = index++
                    val fullscreenPlayList = getFullscreenList(current, "play_list")
                    val fullscreenPlayListURL = getFullscreenList(current, "play_listURL")
                    val fullscreenSegmentURL = getFullscreenList(current, "segmentURL")
                    val fullscreenMovieType = getFullscreenList(current, "movieType")
                    val fullscreenIsOffline = getFullscreenList(current, "isOffline")
                    // toBoolean() is true only for "true", ignoring case. A missing or other value
                    // counts as online.
                    val isOffline = fullscreenIsOffline?.toBoolean() ?: false
                    if (!isOffline) {
                        val fullscreenSignature = getFullscreenSignature(current)
                        if ((fullscreenPlayList != null || fullscreenPlayListURL != null || fullscreenSegmentURL != null) && fullscreenMovieType != null) {
                            val response = Common_Utils.UrlCheck(
                                fullscreenPlayList,
                                fullscreenPlayListURL,
                                fullscreenSegmentURL,
                                fullscreenMovieType,
                                fileService.getLocalServerUrl()
                            )
                            // An entry whose UrlCheck fails is skipped without any error.
                            if (response.result) {
                                var makeURL = response.targetUrl
                                var cloudFrontSigunature =
                                    CloudFrontSigunature.create_toQueryURL(response.targetUrl)
                                // When the URL already carries a signature in its query, the part
                                // before the first '?' is registered together with that parsed
                                // signature.
                                if (cloudFrontSigunature != null) {
                                    makeURL = makeURL.split("?")[0]
                                }
                                // Only when the URL has no signature of its own is the entry's
                                // separate signature used. It may still be null.
                                if (cloudFrontSigunature == null && fullscreenSignature != null) {
                                    cloudFrontSigunature = CloudFrontSigunature.create_toArray(fullscreenSignature)
                                }
                                fileService.addUrlInfo(makeURL, cloudFrontSigunature)
                            }
                        }
                    }
                } while (index < listSize)
            }
            m_viewController.initLayer(
                VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME,
                VideoPlayer_Content.CANVASLAYER_FULLSCREEN_OPTION,
                false
            )
            m_viewController.initLayer(
                VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME,
                VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_OPTION,
                false
            )
            val frameRate = Ref.DoubleRef()
            // Defaults to 30 when the target entry has no framerate. A non-numeric value throws.
            frameRate.element = 30.0
            getFullscreenList(m_fullscreenTargetIndex, "framerate")?.let { framerateStr ->
                frameRate.element = framerateStr.toDouble()
            }
            val fullscreenLayer = m_viewController.getLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME)
            if (fullscreenLayer == null) {
                Log.e(logHeader, "get fullscreenLayer error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            // base button size, kept between 60 and 100
            val sp_sz_0 = Ref.DoubleRef()
            // Example: x=721 gives 66.8. x=1081 gives 100.1, clamped to 100. x=541 gives 50.1,
            // raised to 60. sizeScale is therefore always between 1.2 and 2.0.
            sp_sz_0.element = 100.0 / 1080.0 * x
            if (sp_sz_0.element > 100.0) {
                sp_sz_0.element = 100.0
            }
            if (sp_sz_0.element < 60.0) {
                sp_sz_0.element = 60.0
            }
            val sizeScale = sp_sz_0.element / 50.0
            val barMargin = sizeCompensation(sizeScale, 10.0)
            // bar_top plus bar_height always equals x, so the bar ends at the bottom edge. The
            // buttons, from bar_top + barMargin with height bar_height - barMargin, end there as
            // well. Only the left inset is added to this vertical extent.
            val bar_top = x - (sp_sz_0.element + windowsLeft) - barMargin
            val bar_height = sp_sz_0.element + barMargin + windowsLeft
            val controllerMarginLeft = sizeCompensation(sizeScale, 16.0)
            val controllerMargin = sizeCompensation(sizeScale, 32.0)
            val imagebutton_top = bar_top + barMargin
            val imagebutton_height = bar_height - barMargin
            val layout = fullscreenLayer.getLayout()
            // Both top and bottom insets shorten the button row, and the top inset also shifts its
            // start. The horizontal axis uses the top and bottom insets.
            val controller_width = y - (controllerMargin + windowsTop + windowsBottom)
            val controller_left = controllerMarginLeft + windowsTop

            makeImageView(this, logHeader, layout, "sp_0_bar", 0.0, bar_top, y, bar_height)
            val buttonInfoList = listOf(
                ButtonInfo("stopwatch", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_12_stopwatch_off", SizeD(60.0,102.0))), listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_12_stopwatch_on", SizeD(60.0,102.0))), null,true),
                ButtonInfo("head", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_1_cue_off", SizeD(40.0,56.0))), null, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_1_cue_on", SizeD(40.0,56.0))),true),
                ButtonInfo("play", 120.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_2_play_off", SizeD(36.0,88.0))), listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_2_pause_on", SizeD(28.0,68.0))), null,true),
                ButtonInfo("slow", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_3_slow_off", SizeD(37.0,60.0))), listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_3_slow_on", SizeD(37.0,60.0))), null,true),
                ButtonInfo("prevframe", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_4_prevframe_off", SizeD(38.0,60.0))), null, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_4_prevframe_on", SizeD(38.0,60.0))),true),
                ButtonInfo("nextframe", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_5_nextframe_off", SizeD(38.0,60.0))), null, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_5_nextframe_on", SizeD(38.0,60.0))),true),
                ButtonInfo("prevvideo", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_13_re2_off", SizeD(43.0,60.0)), ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_11_rew_off", SizeD(36.0,60.0))), null, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_13_re2_on", SizeD(43.0,60.0)), ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_11_rew_on", SizeD(36.0,60.0))),true),
                ButtonInfo("nextvideo", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_14_ff2_off", SizeD(43.0,60.0)), ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_10_ff_off", SizeD(36.0,60.0))), null, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_14_ff2_on", SizeD(43.0,60.0)), ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_10_ff_on", SizeD(36.0,60.0))),true),
                ButtonInfo("digestplay", 88.0/1000.0, 1.0,listOf(ResourceInfo(logHeader, sp_sz_0, 55.0,"sp_8_digestplay_off", SizeD(52.0, 79.89999999999999))), listOf(ResourceInfo(logHeader, sp_sz_0, 55.0,"sp_8_digestplay_on", SizeD(52.0, 79.89999999999999))), null, isDigestBtnDisplay ),
                ButtonInfo("loop", 88.0/1000.0, 1.0,listOf(ResourceInfo(logHeader, sp_sz_0, 55.0,"sp_16_loop_off", SizeD(74.0, 86.7)), ResourceInfo(logHeader, sp_sz_0, 55.0,"sp_15_loopone_on", SizeD(74.0, 86.7)), ResourceInfo(logHeader, sp_sz_0, 55.0,"sp_16_loop_on", SizeD(74.0, 86.7))), listOf(ResourceInfo(logHeader, sp_sz_0, 55.0,"sp_16_loop_off", SizeD(74.0, 86.7)), ResourceInfo(logHeader, sp_sz_0, 55.0,"sp_15_loopone_on", SizeD(74.0, 86.7)), ResourceInfo(logHeader, sp_sz_0, 55.0,"sp_16_loop_on", SizeD(74.0, 86.7))), null,true),
                ButtonInfo("shrink", 88.0/1000.0, 1.0, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0,"sp_9_reductionscreen_off", SizeD(60.0, 100.0))), null, listOf(ResourceInfo(logHeader, sp_sz_0, 55.0, "sp_9_reductionscreen_on", SizeD(60.0, 100.0))),true)
            )

            val buttonList = mutableListOf<CustomImageButton>()
            var left = controller_left
            for (buttonInfo in buttonInfoList) {
                val button = CustomImageButton(m_context)
                // The widths sum to controller_width: ten buttons at 0.088 plus play at 0.120 give
                // 0.88 + 0.12 = 1.0. Adding or resizing a button means rebalancing these
                // fractions, or the row overflows or falls short.
                val buttonWidth = buttonInfo.x * controller_width
                var onDrawList = mutableListOf<DrawableInfo>()
                buttonInfo.resouces?.let { resourceList ->
                    for (res in resourceList) {
                        // return here leaves setFullscreen itself, not just the lambda. One
                        // missing drawable aborts the whole flow after the views have already been
                        // rebuilt.
                        res.makeDrawableInfo()?.let { onDrawList.add(it) } ?: run {
                            callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                            return
                        }
                    }
                }
                var offDrawList = mutableListOf<DrawableInfo>()
                buttonInfo.selectedResouces?.let { resourceList ->
                    for (res in resourceList) {
                        res.makeDrawableInfo()?.let { offDrawList.add(it) } ?: run {
                            callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                            return
                        }
                    }
                }
                var keepDrawList = mutableListOf<DrawableInfo>()
                buttonInfo.touchingResouces?.let { resourceList ->
                    for (res in resourceList) {
                        res.makeDrawableInfo()?.let { keepDrawList.add(it) } ?: run {
                            callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                            return
                        }
                    }
                }
                val setSuccess =
                    button.setLayout(
                        fullscreenLayer.getLayout(),
                        m_canvasController,
                        buttonInfo.tag,
                        onDrawList,
                        offDrawList,
                        keepDrawList,
                        left + 2.0,
                        imagebutton_top,
                        buttonWidth-4.0,
                        imagebutton_height
                    )

                if (setSuccess) {
                    // A button not shown is still created and kept in buttonList, so the lookups
                    // by tag below always find it.
                    if(buttonInfo.iShow){
                        fullscreenLayer.addSubViewItems(button)
                    }else{
                        button.setVisibility(View.INVISIBLE)
                    }
                    buttonList.add(button)
                    // left advances even for buttons that are not shown. A hidden button keeps its
                    // slot, and the buttons to its right do not shift.
                    left += buttonWidth
                } else {
                    Log.e(logHeader, buttonInfo.tag +" buttonの生成に失敗しました")
                    callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                    return
                }
            }

            // Tags must match the ButtonInfo tag strings exactly. Every button except shrink is
            // required.
            val fullScreenPlay_btn = buttonList.firstOrNull { it.getTag_2() == "stopwatch" } ?: run {
                Log.e(logHeader, "get stopwatch button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            val play_btn = buttonList.firstOrNull { it.getTag_2() == "play" } ?: run {
                Log.e(logHeader, "get playPause button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            val slow_btn = buttonList.firstOrNull { it.getTag_2() == "slow"} ?: run {
                Log.e(logHeader, "get slow button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            val cue_btn = buttonList.firstOrNull { it.getTag_2() == "head"} ?: run {
                Log.e(logHeader, "get head button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            val priv_frame_btn = buttonList.firstOrNull { it.getTag_2() == "prevframe" } ?: run {
                Log.e(logHeader, "get prevframe button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            val next_frame_btn = buttonList.firstOrNull { it.getTag_2() == "nextframe" } ?: run {
                Log.e(logHeader, "get nextframe button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            val next_playLost_btn = buttonList.firstOrNull { it.getTag_2() == "nextvideo" } ?: run {
                Log.e(logHeader, "get next video button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            val priv_playLost_btn = buttonList.firstOrNull { it.getTag_2() == "prevvideo" } ?: run {
                Log.e(logHeader, "get prev video button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            val loop_btn = buttonList.firstOrNull { it.getTag_2() == "loop" } ?: run {
                Log.e(logHeader, "get loop button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            val digest_btn = buttonList.firstOrNull { it.getTag_2() == "digestplay" } ?: run {
                Log.e(logHeader, "get digest button error")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            // shrink is optional. If it is absent, the fullscreen can still be closed with back
            // press.
            val resolution_btn = buttonList.firstOrNull { it.getTag_2() == "shrink" }

            // stopwatch board shown above the control bar
            val stopwatchTop = -sizeCompensation(sizeScale, 100.0) + bar_top
            val stopwatchWidth = sizeCompensation(sizeScale, 140.0)
            val stopwatchHeight = sizeCompensation(sizeScale, 100.0)
            val stopwatchLayout = makeRelativeLayout(this, fullscreenLayer.getLayout(), controller_left, stopwatchTop, stopwatchWidth, stopwatchHeight)
            stopwatchLayout.visibility = View.INVISIBLE
            makeImageView(this, logHeader, stopwatchLayout, "fullscreen_stopwatch_board", 0.0, 0.0, stopwatchWidth, stopwatchHeight)
            makeImageView(
                this, logHeader, stopwatchLayout, "fullscreen_stopwatch_timeboard",
                sizeCompensation(sizeScale, 3.0), sizeCompensation(sizeScale, 3.0),
                sizeCompensation(sizeScale, 134.0), sizeCompensation(sizeScale, 44.0)
            )
            val text_H = makeTextView(this, sizeScale, stopwatchLayout, "0", sizeCompensation(sizeScale, -2.0), sizeCompensation(sizeScale, 5.0), sizeCompensation(sizeScale, 32.0), sizeCompensation(sizeScale, 44.0), Gravity.CENTER_VERTICAL or Gravity.RIGHT)
            val text_M = makeTextView(this, sizeScale, stopwatchLayout, "00", sizeCompensation(sizeScale, 36.0), sizeCompensation(sizeScale, 5.0), sizeCompensation(sizeScale, 24.0), sizeCompensation(sizeScale, 44.0), Gravity.CENTER_VERTICAL or Gravity.RIGHT)
            val text_s = makeTextView(this, sizeScale, stopwatchLayout, "00", sizeCompensation(sizeScale, 66.0), sizeCompensation(sizeScale, 5.0), sizeCompensation(sizeScale, 24.0), sizeCompensation(sizeScale, 44.0), Gravity.CENTER_VERTICAL or Gravity.RIGHT)
            val text_ms = makeTextView(this, sizeScale, stopwatchLayout, "00", sizeCompensation(sizeScale, 98.0), sizeCompensation(sizeScale, 5.0), sizeCompensation(sizeScale, 24.0), sizeCompensation(sizeScale, 44.0), Gravity.CENTER_VERTICAL or Gravity.RIGHT)
            val startProgressButton = CustomImageButton(m_context)
            val startDrawList = mutableListOf<DrawableInfo>()
            DrawableInfo.makeDrawableInfo("fullscreen_stopwatch_setstart", PaddingD(0.0, 0.0, 0.0, 0.0))?.let { startDrawList.add(it) }
            val startSelectedDrawList = mutableListOf<DrawableInfo>()
            DrawableInfo.makeDrawableInfo("fullscreen_stopwatch_setstart_on", PaddingD(0.0, 0.0, 0.0, 0.0))?.let { startSelectedDrawList.add(it) }
            val setStartProgressSuccess = startProgressButton.setLayout(
                stopwatchLayout, m_canvasController, "stopwatchStartButton",
                startDrawList,
                startSelectedDrawList,
                listOf(), sizeCompensation(sizeScale, 3.0), sizeCompensation(sizeScale, 50.0), sizeCompensation(sizeScale, 134.0), sizeCompensation(sizeScale, 47.0)
            )
            if (!setStartProgressSuccess) {
                Log.e(logHeader, "stopwatchStartButton button"+"の生成に失敗しました")
                callbackInterface.onError(ErrorCode.Internal, callbackInterface.getApiInfo().japanese + " に失敗しました")
                return
            }
            // Only clears the display. The fields refill from player time on the next callback
            // while the button is selected.
            startProgressButton.setClickEvent { _ ->
                text_H.text = "0"
                text_M.text = "00"
                text_s.text = "00"
                text_ms.text = "00"
            }
            m_videoPlayer.setPlayerTimeCallback { time ->
                if (startProgressButton.isSelected()) {
                    // Time is truncated to whole centiseconds and split into fields. Hours do not
                    // wrap. Example: 3725.47 s gives 372547, so H=1, M=372547/6000%60=2,
                    // s=3725%60=5, ms=47.
                    val centiseconds = (time * 100.0).toLong()
                    text_H.text = (centiseconds / 360000).toString()
                    text_M.text = "%02d".format(centiseconds / 6000 % 60)
                    text_s.text = "%02d".format(centiseconds / 100 % 60)
                    text_ms.text = "%02d".format(centiseconds % 100)
                }
            }
            // Hiding the board also deselects the start button, which stops the time callback from
            // updating the fields.
            fullScreenPlay_btn.setClickEvent { button ->
                stopwatchLayout.visibility = if (button.isSelected()) View.VISIBLE else View.INVISIBLE
                if (!button.isSelected()) {
                    startProgressButton.changeSelected(false)
                }
            }

            // With no text for the target entry, the title is empty.
            val recpritsMessage = getFullscreenList(m_fullscreenTargetIndex, "text") ?: ""
            val titleMargin = sizeCompensation(sizeScale, 8.0) + 20.0
            // The title spans y minus titleMargin on both sides and both insets.
            val textView1 = makeTextView(this, sizeScale, fullscreenLayer.getLayout(), recpritsMessage, titleMargin + windowsTop, 4.0, y - titleMargin * 2 - windowsTop - windowsBottom, sizeCompensation(sizeScale, 36.0), Gravity.CENTER_VERTICAL or Gravity.LEFT)
            play_btn.setClickEvent { button ->
                if (button.isSelected()) {
                    // Resuming keeps slow mode: the slow rate is used if slow is selected,
                    // otherwise 1.0.
                    m_videoPlayer.changeRatePlayer(if (slow_btn.isSelected()) m_fullscreen_slowPlayRate else 1.0, false, true)
                } else {
                    pauseAction(play_btn, this)
                }
            }
            // While paused, only the selection changes. The slow rate is applied when play is
            // pressed.
            slow_btn.setClickEvent { button ->
                if (play_btn.isSelected()) {
                    m_videoPlayer.changeRatePlayer(if (button.isSelected()) m_fullscreen_slowPlayRate else 1.0, false, true)
                }
            }
            // The initial play and slow states are applied after the click handlers are
            // registered.
            if (play) {
                play_btn.changeSelected(true)
            }
            if (slowPlay) {
                slow_btn.changeSelected(true)
            }
            cue_btn.setClickEvent { _ ->
                m_videoPlayer.seekPlayer(0.0, false)
            }
            priv_frame_btn.setClickEvent { _ ->
                pauseAction(play_btn, this)
                m_videoPlayer.currentSeekPlayer(true)
            }
            // A long press plays backward at the slow rate. On release, normal speed resumes if
            // play is selected; otherwise the player is paused again.
            priv_frame_btn.setLongPressStartEvent { _ ->
                pauseAction(play_btn, this)
                m_videoPlayer.changeRatePlayer(-m_fullscreen_slowPlayRate, false, true)
                fadeoutOff(this)
            }
            priv_frame_btn.setLongPressEndEvent { _ ->
                if (play_btn.isSelected()) {
                    m_videoPlayer.changeRatePlayer(1.0, false, true)
                } else {
                    pauseAction(play_btn, this)
                }
            }
            next_frame_btn.setClickEvent { _ ->
                pauseAction(play_btn, this)
                m_videoPlayer.currentSeekPlayer(false)
            }
            // Same as prevframe, but forward at the slow rate.
            next_frame_btn.setLongPressStartEvent { _ ->
                pauseAction(play_btn, this)
                m_videoPlayer.changeRatePlayer(m_fullscreen_slowPlayRate, false, true)
                fadeoutOff(this)
            }
            next_frame_btn.setLongPressEndEvent { _ ->
                if (play_btn.isSelected()) {
                    m_videoPlayer.changeRatePlayer(1.0, false, true)
                } else {
                    pauseAction(play_btn, this)
                }
            }
            // This flag is shared by both changeMovie calls and DigestPlayCallback.
            val peggingMovieRun = Ref.BooleanRef()
            changeNextPrevButtonImage(this, priv_playLost_btn, listSize, next_playLost_btn)
            // A long press on the video buttons scans at the fast rate, negative for prevvideo. A
            // short click switches the movie instead.
            next_playLost_btn.setLongPressStartEvent { _ ->
                m_videoPlayer.changeRatePlayer(m_fullscreen_fastPlayRate, false, true)
                fadeoutOff(this)
            }
            next_playLost_btn.setLongPressEndEvent { _ ->
                if (play_btn.isSelected()) {
                    m_videoPlayer.changeRatePlayer(1.0, false, true)
                } else {
                    pauseAction(play_btn, this)
                }
            }
            next_playLost_btn.setClickEvent { _ ->
                changeMovie(this, listSize, peggingMovieRun, fullscreenPlayState, textView1, videoID, play_btn, next_playLost_btn, next_frame_btn, fileService, logHeader, priv_playLost_btn, startProgressButton, text_H, text_M, text_s, text_ms, callbackEnable, callbackInterface, frameRate, true)
            }
            priv_playLost_btn.setLongPressStartEvent { _ ->
                m_videoPlayer.changeRatePlayer(-m_fullscreen_fastPlayRate, false, true)
                fadeoutOff(this)
            }
            priv_playLost_btn.setLongPressEndEvent { _ ->
                if (play_btn.isSelected()) {
                    m_videoPlayer.changeRatePlayer(1.0, false, true)
                } else {
                    pauseAction(play_btn, this)
                }
            }
            priv_playLost_btn.setClickEvent { _ ->
                changeMovie(this, listSize, peggingMovieRun, fullscreenPlayState, textView1, videoID, play_btn, next_playLost_btn, next_frame_btn, fileService, logHeader, priv_playLost_btn, startProgressButton, text_H, text_M, text_s, text_ms, callbackEnable, callbackInterface, frameRate, false)
            }

            // Every fullscreen session starts with digest and loop off.
            m_fullscreenDigestType = DigestType.none
            val digestPlayCallback = DigestPlayCallback(
                isFullscreenClosed, peggingMovieRun, this, listSize, play_btn,
                fullscreenPlayState, textView1, videoID, next_playLost_btn, next_frame_btn,
                fileService, logHeader, priv_playLost_btn, startProgressButton,
                text_H, text_M, text_s, text_ms, callbackEnable, callbackInterface, frameRate, slow_btn
            )
            // digestPlayCallback reads isFullscreenClosed, which the back-press and shrink
            // handlers set.
            m_videoPlayer.addPlayerEventListener(digestPlayCallback)
            loop_btn.setClickEvent { button ->
                var type: DigestType? = null
                // getResourceIndex() of -1, 0 and 1 maps to none, loopOne and loopAll. Any other
                // value falls back to none.
                when (button.getResourceIndex() + 1) {
                    0 -> {
                        type = DigestType.none
                    }

                    1 -> {
                        type = DigestType.loopOne
                    }

                    2 -> {
                        type = DigestType.loopAll
                    }

                    else -> {
                        type = DigestType.none
                    }
                }
                changeDigestType(
                    this,
                    digest_btn,
                    loop_btn,
                    play_btn,
                    slow_btn,
                    startProgressButton,
                    fullscreenPlayState,
                    text_H,
                    text_M,
                    text_s,
                    text_ms,
                    type
                )
            }
            digest_btn.setClickEvent { button ->
                var type: DigestType
                // Digest turns on only while the digest button is selected. Deselecting returns to
                // none, not to a loop mode.
                type = if (button.isSelected()) {
                    DigestType.digest
                } else {
                    DigestType.none
                }
                changeDigestType(
                    this,
                    digest_btn,
                    loop_btn,
                    play_btn,
                    slow_btn,
                    startProgressButton,
                    fullscreenPlayState,
                    text_H,
                    text_M,
                    text_s,
                    text_ms,
                    type
                )
            }

            // The seekbar is drawn only if one was visible before entering fullscreen.
            if (isShowSeekBar) {
                val seekbarHeight = sizeCompensation(sizeScale, 3.0)
                val knobSize = sizeCompensation(sizeScale, 13.0)
                val knobRadius = knobSize / 2.0
                val seekbarPoint = PointD(controller_left, bar_top)
                val seekbarSize = SizeD(controller_width, seekbarHeight)
                val position = mapOf("x" to seekbarPoint.x.toFloat(), "y" to seekbarPoint.y.toFloat())
                val size = mapOf("width" to seekbarSize.width.toFloat(), "height" to seekbarSize.height.toFloat())
                val clearColor = mapOf("red" to 0.0f, "green" to 0.0f, "blue" to 0.0f, "alpha" to 0.0f)
                // Colour channels are fractions from 0 to 1. Knob normal and selected use the same
                // colour and radius.
                val progressColor = mapOf("red" to 0.11764706f, "green" to 0.39215687f, "blue" to 0.8627451f, "alpha" to 1.0f)
                val barColor = mapOf("red" to 0.7647059f, "green" to 0.7647059f, "blue" to 0.7647059f, "alpha" to 1.0f)
                val noPadding = mapOf("top" to 0.0f, "left" to 0.0f, "bottom" to 0.0f, "right" to 0.0f)
                val frame = mapOf(
                    "type" to "Rect",
                    "lineWidth" to 0.0f,
                    "lineColor" to clearColor,
                    "fillColor" to clearColor,
                    "cornerRadius" to 0.0f
                )
                val foreground = mapOf(
                    "type" to "Rect",
                    "lineWidth" to 0.0f,
                    "lineColor" to progressColor,
                    "fillColor" to progressColor,
                    "padding" to noPadding,
                    "cornerRadius" to 0.0f
                )
                val background = mapOf(
                    "type" to "Rect",
                    "lineWidth" to 0.0f,
                    "lineColor" to barColor,
                    "fillColor" to barColor,
                    "padding" to noPadding,
                    "cornerRadius" to 0.0f
                )
                // The touch radius is twice the knob size, which is four times the drawn radius.
                val touchRadius = (knobSize * 2.0).toFloat()
                val bar = mapOf(
                    "foreground" to foreground,
                    "background" to background,
                    "touchRadius" to touchRadius,
                    "isAnimation" to true
                )
                val radius = knobRadius.toFloat()
                val knobNormal = mapOf(
                    "type" to "Circle",
                    "lineWidth" to 0.0f,
                    "lineColor" to progressColor,
                    "fillColor" to progressColor,
                    "radius" to radius
                )
                val knobSelected = mapOf(
                    "type" to "Circle",
                    "lineWidth" to 0.0f,
                    "lineColor" to progressColor,
                    "fillColor" to progressColor,
                    "radius" to radius
                )
                val knob = mapOf(
                    "normal" to knobNormal,
                    "selected" to knobSelected,
                    "touchRadius" to touchRadius,
                    "notExceedBar" to false,
                    "isAnimation" to true
                )
                // The seekbar starts hidden.
                val option = mapOf("isHidden" to true)
                val layerOption = mapOf(
                    "layerName" to VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME,
                    "gestureEventPropagation" to false
                )
                m_canvasController.drawSeekbar(position, size, frame, bar, knob, option, layerOption, null)
                startSeekbarTimer()
            }
            // Back press and the shrink button run the same teardown. Both set isFullscreenClosed
            // before removing the two fullscreen layers.
            Common_Utils.setBackPressEvent { _ ->
                isFullscreenClosed.element = true
                m_viewController.removeLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME, true)
                m_viewController.removeLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME, true)
                Log.d(logHeader, "fullscreen end [" + videoID.element + "][" + aspect + "]")
            }
            // The navigation bar is hidden again every time the window regains focus.
            Common_Utils.setWindowFocusChangedEvent { hasFocus: Boolean ->
                if (hasFocus) {
                    Common_Utils.hideNavigationBar(m_activity)
                }
            }
            resolution_btn?.setClickEvent { _ ->
                isFullscreenClosed.element = true
                m_viewController.removeLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME, true)
                m_viewController.removeLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME, true)
                Log.d(logHeader, "fullscreen end [" + videoID.element + "][" + aspect + "]")
            }
            isSuccess = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
        } finally {
            Log.d(logHeader, "end [" + isSuccess + "]")
        }
    }
}
