/*
 * Receives every JavaScript call of the video player plugin through Cordova's execute, which
 * matches the action name and hands the JSON arguments to one entrypoint_ method. Most entry
 * points run the same chain: errorCheck_Init, errorCheck_DataLength, errorCheck_DataType and
 * argumentCheck, then a TargetController lookup by m_id. Each check answers the callback itself
 * before the method returns false. Longer work starts on a fresh CoroutineScope and replies later
 * through CordovaEntrypointApiCallback, which routes to sendCallback and the m_callbackList
 * registry kept by addCallback and removeCallback. entrypoint_init must succeed first, since it
 * builds the FileService and LocalServer and sets the m_init flag that the checks read.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.content.Intent
import android.util.Log
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.LocalServer.LocalServer
import android.os.Build
import org.apache.cordova.PluginResult
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.AddtionalCallback_String
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.createCordovaCallbackResponce
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.createLogHeader
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode
import elnerix.cordova.plugin.FileService.CloudFrontSigunature
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.apache.cordova.engine.SystemWebView
import org.apache.cordova.sendPluginResultSync

// Plugin entry point. Dispatches incoming actions to their handlers, looks up
// target controllers, and keeps the bookkeeping for permission and
// activity-result callbacks.
@Suppress("RedundantSuspendModifier", "KotlinConstantConditions", "SimplifyBooleanWithConstants")
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

    /**
     * Shared state that needs no plugin instance. s_ClassName feeds every log header, and
     * sendGetStatusSuccess can be called from the status helpers as well as from this class.
     */
    companion object {

        /**
         * Fully qualified class name. It is passed to Common_Utils.createLogHeader together with a
         * short method tag such as ep_init, which builds the log tag that each method writes
         * under.
         */
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.getName()

        private val TAG = "NativePlayer"

        private var bufCloudFrontPolicy = ""
        private var bufCloudFrontSignature = ""
        private var bufCloudFrontKeyPairId = ""

        /**
         * Answers getNativePlayerStatus with a one-shot success whose six extra fields are all
         * sent as strings, so numbers and flags such as playbackRate "0" or useCamera "false"
         * reach JavaScript as text. entrypoint_getNativePlayerStatus calls it when no controller
         * exists for the target. Because it is internal and sits in the companion, helpers in the
         * same module can also call it with the values they read.
         */
        internal fun sendGetStatusSuccess(callbackContext: CallbackContext, apiInfo: VideoPlayer_Content.APIInfo, type: String, status: String, playbackRate: String, volume: String, useCamera: String, useMicrophone: String)
        {
            callbackContext.success(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Success,
                    apiInfo,
                    null,
                    Common_Utils.AddtionalCallback_String("type", type),
                    Common_Utils.AddtionalCallback_String("status", status),
                    Common_Utils.AddtionalCallback_String("playbackRate", playbackRate),
                    Common_Utils.AddtionalCallback_String("volume", volume),
                    Common_Utils.AddtionalCallback_String("useCamera", useCamera),
                    Common_Utils.AddtionalCallback_String("useMicrophone", useMicrophone)
                )
            )
        }
    }

    /**
     * Set only by entrypoint_init after the local server has started, and null before that. Entry
     * points hand it to each controller's video and camera players. Most storage and cache APIs
     * test it for null and answer with sendError when it is missing; offlinePlayer asserts it
     * instead.
     */
    internal var m_fileService: FileService? = null
    /**
     * Gate read by errorCheck_Init. Once the arguments have passed, entrypoint_init clears it at
     * the start of a re-init and sets it only after every later step has succeeded. A failed
     * re-init therefore leaves the plugin refusing calls until init succeeds again.
     */
    private var m_init = false
    /**
     * The LocalServer that is running. Within this class it is read only by getLocalhostUrl,
     * through reflection.
     */
    private var m_localServer: LocalServer? = null
    /**
     * Turned on by entrypoint_init when getLocalhostUrl yields an address. A null address is not
     * treated as a reset: this flag and m_LocalCacheUrl keep whatever values they had before.
     */
    var m_useLocalCache = false
    /**
     * Controllers created by startPlayer, offlinePlayer and initCameraDevice, each found by its
     * m_id. Those entry points add a controller only after a lookup for that ID has failed, and
     * lookups always take the first match, so in practice one ID maps to one controller.
     */
    var m_targetControllerList: MutableList<TargetController> = mutableListOf<TargetController>()
    /**
     * Local server address from the latest successful getLocalhostUrl call during init; it stays
     * empty until that call first returns a non-null value.
     */
    var m_LocalCacheUrl = String()

    private var m_text: MutableList<String> = mutableListOf<String>()

    /**
     * Registers the activity lifecycle callback with Lifecycle_Util. It reads the activity from
     * the plugin's own cordova field instead of the parameter, and it does not call
     * super.initialize.
     */
    override fun initialize(cordova: CordovaInterface?, webView: CordovaWebView?) {
        Lifecycle_Util.setLifecycleCallback(this.cordova.activity)
    }

    /**
     * Cordova calls this for every exec made from JavaScript. The when expression picks the
     * handler by action name; draw and update variants share one handler, which reads the action
     * to choose its APIInfo. Cordova answers a false result with an invalid-action result, and
     * that result is dropped when the handler has already closed the callback. An exception that
     * escapes a handler is turned into an Exception response and leaves the result false.
     */
    @Throws(JSONException::class)
    override fun execute(action: String, data: JSONArray, callbackContext: CallbackContext): Boolean {

        val tag = Common_Utils.createLogHeader(s_ClassName, "execute")
        Log.d(tag, "start action[" + action + "]")

        // Stays false unless the chosen handler returns true; an exception skips the assignment
        // entirely.
        var ret = false

        // Kept only for the exception log line, so that a failure can be matched to the JavaScript
        // call that caused it.
        var callbackID = callbackContext.getCallbackId().toString()
        // Replies that execute sends itself use the generic Error APIInfo, not the APIInfo of the
        // action, because the handler either was never reached or failed before answering.
        var errorInfo = VideoPlayer_Content.APIInfo.Error

        try {

            // createCacheTrash, cancelDownloadIdOffline and getLog receive data.get(0) as
            // JSONObject straight from this dispatch. For those three actions, an empty array or a
            // non-object first element throws here and lands in the catch below. No length check
            // runs for them, so extra array elements are silently ignored.
            ret = when (action) {
                "init" -> this.entrypoint_init(data, callbackContext)
                "logShowUrlInfo" -> this.entrypoint_logShowUrlInfo(callbackContext)
                "createDrawingLayer" -> this.entrypoint_setDrawingLayer(action, data, callbackContext)
                "removeDrawingLayer" -> {
                    // removeDrawingLayer answers through its own callback. Its Boolean is dropped
                    // and true is returned, so Cordova never treats a refused call as an unknown
                    // action.
                    this.entrypoint_removeDrawingLayer(data, callbackContext)
                    true
                }
                "changeOptionDrawingLayer" -> this.entrypoint_setDrawingLayer(action, data, callbackContext)
                "drawImage" -> this.entrypoint_drawImage(action, data, callbackContext)
                "updateImage" -> this.entrypoint_drawImage(action, data, callbackContext)
                "drawText" -> this.entrypoint_drawText(action, data, callbackContext)
                "updateText" -> this.entrypoint_drawText(action, data, callbackContext)
                "drawLine" -> this.entrypoint_drawLine(action, data, callbackContext)
                "updateLine" -> this.entrypoint_drawLine(action, data, callbackContext)
                "drawRect" -> this.entrypoint_drawRect(action, data, callbackContext)
                "updateRect" -> this.entrypoint_drawRect(action, data, callbackContext)
                "drawOval" -> this.entrypoint_drawOval(action, data, callbackContext)
                "updateOval" -> this.entrypoint_drawOval(action, data, callbackContext)
                "drawBase64Image" -> this.entrypoint_drawBase64Image(action, data, callbackContext)
                "updateBase64Image" -> this.entrypoint_drawBase64Image(action,data,callbackContext)
                "drawPolygon" -> this.entrypoint_drawPolygon(action, data, callbackContext)
                "updatePolygon" -> this.entrypoint_drawPolygon(action, data, callbackContext)
                "drawArc" -> this.entrypoint_drawArc(action, data, callbackContext)
                "updateArc" -> this.entrypoint_drawArc(action, data, callbackContext)
                "drawPolygonalLine" -> this.entrypoint_drawPolygonalLine(action, data, callbackContext)
                "updatePolygonalLine" -> this.entrypoint_drawPolygonalLine(action, data, callbackContext)
                "drawTextBox" -> this.entrypoint_drawTextBox(action, data, callbackContext)
                "updateTextBox" -> this.entrypoint_drawTextBox(action, data, callbackContext)
                "drawSeekbar" -> this.entrypoint_drawSeekbar(action, data, callbackContext)
                "updateSeekbar" -> this.entrypoint_drawSeekbar(action, data, callbackContext)
                "clearShape" -> this.entrypoint_clearShape(data, callbackContext)
                "clearAllShape" -> this.entrypoint_clearAllShape(data, callbackContext)
                "moveShape" -> this.entrypoint_moveShape(data, callbackContext)
                "scaleShape" -> this.entrypoint_scaleShape(data, callbackContext)
                "rotateShape" -> this.entrypoint_rotateShape(data, callbackContext)
                "createCacheTrash" -> this.entrypoint_createCacheTrash(callbackContext, data.get(0) as JSONObject)
                "clearCache" -> this.entrypoint_clearCache(callbackContext)
                "getInfoOffline" -> this.entrypoint_getInfoOffline(callbackContext)
                "cancelDownloadOffline" -> this.entrypoint_cancelDownloadOffline(callbackContext)
                "cancelDownloadIdOffline" -> this.entrypoint_cancelDownloadIdOffline(callbackContext, data.get(0) as JSONObject)
                "searchResultNotification" -> this.entrypoint_searchResultNotification(callbackContext)
                "offlinePlayer" -> this.entrypoint_offlinePlayer(data, callbackContext)
                "setPlayerVolume" -> this.entrypoint_setPlayerVolume(data, callbackContext)
                "startPlayer" -> this.entrypoint_startPlayer(data, callbackContext)
                "showPlayer" -> this.entrypoint_showPlayer(data, callbackContext)
                "hidePlayer" -> this.entrypoint_hidePlayer(data, callbackContext)
                "removePlayerEvent" -> this.entrypoint_removePlayerEvent(data, callbackContext)
                "addPlayerEvent" -> this.entrypoint_addPlayerEvent(data, callbackContext)
                "exitPlayer" -> this.entrypoint_exitPlayer(data, callbackContext)
                "setPlayerCurrentTime" -> this.entrypoint_setPlayerCurrentTime(data, callbackContext)
                "getPlayerCurrentTime" -> this.entrypoint_getPlayerCurrentTime(data, callbackContext)
                "preload" -> this.entrypoint_preload(data, callbackContext)
                "changeMovie" -> this.entrypoint_changeMovie(data, callbackContext)
                "playPlayer" -> this.entrypoint_playPlayer(data, callbackContext)
                "pausePlayer" -> this.entrypoint_pausePlayer(data, callbackContext)
                "changeRatePlayer" -> this.entrypoint_changeRatePlayer(data, callbackContext)
                "forwardPlayer" -> this.entrypoint_forwardPlayer(data, callbackContext)
                "backwardPlayer" -> this.entrypoint_backwardPlayer(data, callbackContext)
                "headSeekPlayer" -> this.entrypoint_headSeekPlayer(data, callbackContext)
                "setWebViewHitCheckArea" -> {
                    // As with removeDrawingLayer, the handler's Boolean is dropped and true is
                    // always returned to Cordova.
                    this.entrypoint_setWebViewHitCheckArea(data, callbackContext)
                    true
                }
                "setZPosition" -> this.entrypoint_setZPosition(data, callbackContext)
                "changeNativePlayerDisplayPosition" -> this.entrypoint_changeNativePlayerDisplayPosition(data, callbackContext)
                "enableZoomNativePlayerDisplayWithPinchGesture" -> this.entrypoint_enableZoomNativePlayerDisplayWithPinchGesture(data, callbackContext)
                "enableMoveNativePlayerDisplayWithDrag" -> this.entrypoint_enableMoveNativePlayerDisplayWithDrag(data, callbackContext)
                "enableResetNativePlayerDisplayWithDoubleTap" -> this.entrypoint_enableResetNativePlayerDisplayWithDoubleTap(data, callbackContext)
                "fullscreenNativePlayer" -> this.entrypoint_fullscreenNativePlayer(data, callbackContext)
                "rotateNativePlayer" -> this.entrypoint_rotateNativePlayer(data, callbackContext)
                "getNativePlayerStatus" -> this.entrypoint_getNativePlayerStatus(data, callbackContext)
                "zoomNativePlayerDisplay" -> this.entrypoint_zoomNativePlayerDisplay(data, callbackContext)
                "changeNativePlayerPosition" -> this.entrypoint_changeNativePlayerPosition(data, callbackContext)
                "changeNativePlayerSize" -> this.entrypoint_changeNativePlayerSize(data, callbackContext)
                "changeNativePlayerZPosition" -> {
                    // The handler replies on its own; its result is dropped and execute reports
                    // true.
                    this.entrypoint_changeNativePlayerZPosition(data, callbackContext)
                    true
                }
                "changeDeepestLayerStyle" -> {
                    // Same handling: the style change answers through its callback and execute
                    // always reports true.
                    this.entrypoint_changeDeepestLayerStyle(data, callbackContext)
                    true
                }
                "getLog" -> this.entrypoint_getLog(callbackContext, data.get(0) as JSONObject)
                "saveStorage" -> this.entrypoint_saveStorage(data, callbackContext)
                "removeStorage" -> this.entrypoint_removeStorage(data, callbackContext)
                "addPlayerEventListener" -> this.entrypoint_addPlayerEventListener(data, callbackContext)
                "addPlayerCurrentTimeListener" -> this.entrypoint_addPlayerCurrentTimeListener(data, callbackContext)
                "addDrawingTouchEventListener" -> this.entrypoint_addDrawingTouchEventListener(data, callbackContext)
                "addTouchBeganEventListener" -> this.entrypoint_addTouchActions(action, data, callbackContext)
                "addTouchMoveEventListener" -> this.entrypoint_addTouchActions(action, data, callbackContext)
                "addTouchEndEventListener" -> this.entrypoint_addTouchActions(action, data, callbackContext)
                "setPlayTimeRange" -> this.entrypoint_setPlayTimeRange(data, callbackContext)
                "startRecording" -> this.entrypoint_startRecording(data, callbackContext)
                "stopRecording" -> this.entrypoint_stopRecording(data, callbackContext)
                "getRecordingInfo" -> this.entrypoint_getRecordingInfo(data, callbackContext)
                "playRecordingData" -> this.entrypoint_playRecordingData(data, callbackContext)
                "removeRecordingData" -> this.entrypoint_removeRecordingData(data, callbackContext)
                "getMovieDuration" -> this.entrypoint_getMovieDuration(data, callbackContext)
                "getImageFromNativePlayer" -> this.entrypoint_getImageFromNativePlayer(data, callbackContext)
                "getCameraInfo" -> this.entrypoint_getCameraInfo(data, callbackContext)
                "initCameraDevice" -> this.entrypoint_initCameraDevice(data, callbackContext)
                "changeOptionCameraDevice" -> this.entrypoint_changeOptionCameraDevice(data, callbackContext)
                "startTracking" -> {
                    // Tracking start replies through its callback, including the ResourceError
                    // when OpenCV is missing; execute reports true regardless.
                    this.entrypoint_startTracking(data, callbackContext)
                    true
                }
                "stopTracking" -> {
                    // Tracking stop follows the same rule: execute ignores the handler's result
                    // and reports true.
                    this.entrypoint_stopTracking(data, callbackContext)
                    true
                }
                "startRTMPStreaming" -> this.entrypoint_startRTMPStreaming(data, callbackContext)
                "stopRTMPStreaming" -> this.entrypoint_stopRTMPStreaming(data, callbackContext)
                else -> {
                    // Unknown action: answers MissingAction with the action name in the detail,
                    // and the false result tells Cordova that the action was not handled.
                    callbackContext.error(
                        Common_Utils.createCordovaCallbackResponce(
                            VideoPlayer_Content.ErrorCode.MissingAction,
                            errorInfo,
                            "対応する操作がありません[" + action + "]"
                        )
                    )
                    false
                }
            }

        } catch (ex: Exception) {

            // Catches any exception that escaped a handler. The callback gets an Exception
            // response carrying the exception text, and ret stays false.
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    errorInfo,
                    ex.toString()
                )
            )

            Log.d(tag, "error action[" + action + "] id[" + callbackID + "] error[" + ex + "]")

        } finally {

            Log.d(tag, "end action[" + action + "] result[" + ret + "]")
        }

        // This value is what Cordova receives as the handled flag for the call.
        return ret

    }

    /**
     * Linear search of m_targetControllerList by m_id. It returns the first controller whose ID
     * equals target, or null when none matches. Every entry point that works on an existing player
     * goes through this, most of them via errorCheck_GetTargetController.
     */
    fun getTargetController(target: String): TargetController? {

        return m_targetControllerList.find { it.m_id == target }

    }

    /**
     * Removes the controller registered under target; an unknown ID changes nothing. Only the list
     * entry goes away, and nothing here stops or releases the controller itself.
     */
    fun deleteTargetController(target: String) {

        val targetController = getTargetController(target)
        if (targetController != null) {
            m_targetControllerList.remove(targetController)
        }

    }

    /**
     * Pairs a permission request code with the handler to call when Android returns the result.
     * Entries stay in m_permissionCallbackInfos until onRequestPermissionResult consumes them.
     */
    inner class PermissionCallbackInfo(
            requestCode: Int,
            completionHandler: (requestCode: Int, grantResults: IntArray) -> Unit
    ) {

        val requestCode: Int
        val completionHandler: (requestCode: Int, grantResults: IntArray) -> Unit

        init {

            this.requestCode = requestCode
            this.completionHandler = completionHandler

        }

    }

    /**
     * Pending permission requests, at most one per request code. setPermissionCallback fills it
     * and onRequestPermissionResult drains it.
     */
    var m_permissionCallbackInfos = mutableListOf<PermissionCallbackInfo>()
    /**
     * Pending activity results, at most one per request code. setActivityResultCallback fills it
     * and onActivityResult drains it.
     */
    var m_activityResultCallbackInfo = mutableListOf<ActivityResultCallbackInfo>()

    /**
     * Records a handler for requestCode and returns true. When that code already has a handler it
     * returns false and keeps the earlier one. It only stores the handler: the permission request
     * itself must be made separately with the same code for onRequestPermissionResult to find it.
     */
    fun setPermissionCallback(requestCode: Int, completionHandler: (requestCode: Int, grantResults: IntArray) -> Unit): Boolean {

        var ret = false

        // The firstOrNull test enforces one pending handler per code, so a second handler for a
        // busy code is dropped rather than queued.
        if (m_permissionCallbackInfos.firstOrNull({ it.requestCode == requestCode }) == null) {
            m_permissionCallbackInfos.add(PermissionCallbackInfo(requestCode, completionHandler))
            ret = true
        }

        return ret

    }

    /**
     * Cordova's permission result hook. The handler registered for the code is called with the
     * grant results and then removed, so each registration fires once; a code with no handler is
     * ignored. Because removal follows the call, a handler that throws stays registered, and
     * setPermissionCallback refuses that code from then on.
     */
    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {

        var info = m_permissionCallbackInfos.firstOrNull({ it.requestCode == requestCode })
        if (info != null) {
            // grantResults is cast to a non-null IntArray before the handler runs, so a null array
            // throws at this point.
            info.completionHandler(requestCode, grantResults as IntArray)
            m_permissionCallbackInfos.remove(info)
        }

    }

    /**
     * Same shape as PermissionCallbackInfo, except that the handler also receives the result code
     * and the returned Intent.
     */
    inner class ActivityResultCallbackInfo(
            requestCode: Int,
            completionHandler: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit
    ) {

        val requestCode: Int
        val completionHandler: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit

        init {

            this.requestCode = requestCode
            this.completionHandler = completionHandler

        }

    }

    //============================================================
    // Util
    //============================================================

    /**
     * @brief Set Activity Result callback
     *
     * @param[in] intent : intent
     * @param[in] requestCode : request code
     * @param[in] completionHandler : completion handler
     *
     * @retval true  - Set the callback successfully.
     * @retval false - Failed to set the callback.
     */
    fun setActivityResultCallback(intent: Intent, requestCode: Int, completionHandler: ((requestCode:Int, resultCode:Int, intent:Intent?) -> Unit)): Boolean {
        // The entry is added before startActivityForResult, so the handler is already in place
        // when the activity starts. A request code that is still pending returns false and starts
        // nothing.
        when (m_activityResultCallbackInfo.firstOrNull { it.requestCode == requestCode }) {
            null -> {
                m_activityResultCallbackInfo.add(ActivityResultCallbackInfo(requestCode = requestCode, completionHandler = completionHandler))
                // Passing this plugin to Cordova's startActivityForResult makes Cordova route the
                // result back to this instance's onActivityResult.
                this.cordova.startActivityForResult(this, intent, requestCode)
                return true
            }
            else -> {
                // 既にActivity Resultに登録されていた場合
                return false
            }
        }
    }

    /**
     * @brief onActivityResult callback
     *
     * @param[in] requestCode : request code
     * @param[in] resultCode : result code
     * @param[in] intent : intent
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Finds the handler for the code, calls it and then removes it. Results for codes without
        // a handler skip straight to the base class. super.onActivityResult runs in every case,
        // after the handler.
        val w_activityResultCallbackInfo = m_activityResultCallbackInfo.firstOrNull { it.requestCode == requestCode }

        if (w_activityResultCallbackInfo != null) {
            w_activityResultCallbackInfo.completionHandler.invoke(requestCode, resultCode, intent)
            m_activityResultCallbackInfo.remove(w_activityResultCallbackInfo)
        }

        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * @brief Get localhost URL.
     * @return Localhost URL.
     */
    fun getLocalhostUrl(): String? {
        // Calls LocalServer.getAddress on m_localServer through reflection. Any failure ends as
        // null, which entrypoint_init reads as no local cache. That includes a null m_localServer,
        // which makes the reflective call on an instance method throw, and a null result, which
        // fails the String cast.
        return try {
            val w_methodName = "getAddress"
            val w_methodClassName = "elnerix.cordova.plugin.LocalServer.LocalServer"
            Class.forName(w_methodClassName).getMethod(w_methodName).invoke(m_localServer) as String
        } catch (e: Exception) {
            null
        }
    }

    //============================================================
    //============================================================
    //
    //
    //
    //  Entrypoint
    //
    //
    //
    //============================================================
    //============================================================

    //============================================================
    // Common
    //============================================================

    /**
     * @brief ErrorCheck : 初期化
     *
     * @param[in] callbackContext : callback context
     *
     * @param[in] apiInfo : APIの情報
     *
     * @retval true - 呼び出し可能
     * @retval false - 呼び出し不可能
     */
    private fun errorCheck_Init(
        apiInfo: APIInfo,
        callbackContext: CallbackContext): Boolean {
        // Every entry point except init and getLog runs this check first. Before a successful
        // init, each call is refused with an Internal error.
        if(m_init == false) {
            callbackContext.error(createCordovaCallbackResponce(ErrorCode.Internal, apiInfo, "未初期化"))
            return false
        }

        return true
    }

    /**
     * @brief ErrorCheck : 引数のデータの数
     *
     * @param[in] data : data
     * @param[in] callbackContext : callback context
     *
     * @param[in] apiInfo : APIの情報
     *
     * @retval true - エラーなし
     * @retval false - エラーあり
     */
    private fun errorCheck_DataLength(
        data: JSONArray,
        apiInfo: APIInfo,
        callbackContext: CallbackContext): Boolean {
        // Cordova passes the JavaScript arguments as an array, and exactly one element is accepted
        // here: zero or two elements both fail with an Argument error. The later data.get(0) calls
        // rely on this check having run first.
        if (data.length() == 1) {

        } else {
            // The reply carries the caller's APIInfo, so JavaScript can tell which call was
            // refused.
            callbackContext.error(createCordovaCallbackResponce(ErrorCode.Argument, apiInfo, "引数サイズエラー"))
            return false
        }

        return true
    }

    /**
     * @brief ErrorCheck : 引数のデータタイプ
     *
     * @param[in] data : data
     * @param[in] callbackContext : callback context
     *
     * @param[in] apiInfo : APIの情報
     *
     * @retval true - エラーなし
     * @retval false - エラーあり
     */
    private fun errorCheck_DataType(
        data: JSONArray,
        apiInfo: APIInfo,
        callbackContext: CallbackContext): Boolean {
        // Needs at least one element, which errorCheck_DataLength guarantees when it runs first;
        // without that, data.get(0) throws JSONException. A first element that is a string, a
        // number or a JSONArray is refused with an Argument error.
        if (data.get(0) is JSONObject) {
            // ok
        } else {
            callbackContext.error(createCordovaCallbackResponce(
                ErrorCode.Argument,
                apiInfo,
                "引数型エラー JSONObjectではない"))

            return false
        }

        return true
    }

    /**
     * @brief ErrorCheck : TargetController取得
     *
     * @param[in] target : target
     * @param[in] callbackContext : callback context
     *
     * @retval TargetController? - 成功
     * @retval null - 失敗
     */
    internal fun errorCheck_GetTargetController(
        target: String,
        apiInfo: APIInfo,
        callbackContext: CallbackContext,
        isSendCallback: Boolean = true): TargetController? {
        // Looks the target up and, when it is missing, answers with an Internal error unless
        // isSendCallback is false. Either way the possibly null controller is returned, so the
        // caller must still stop on null. getNativePlayerStatus passes false because a missing
        // player is a normal answer for that API.
        val w_targetController = getTargetController(target)
        if (w_targetController == null) {
            // プレーヤが死んでいます
            if (isSendCallback) {
                callbackContext.error(createCordovaCallbackResponce(ErrorCode.Internal, apiInfo, "プレーヤがまだ起動していません"))
            }
        }

        return w_targetController
    }

    /**
     * @brief sendSuccess
     *
     * @param[in] apiInfo : APIの情報
     * @param[in] callbackContext : callback context
     * @param[in] repeat : is repeat callback.
     */
    internal fun sendSuccess(
        apiInfo: APIInfo,
        callbackContext: CallbackContext,
        repeat: Boolean = false) {

        // Without repeat, one success reply closes the callback. With repeat, the result carries
        // keepCallback, so the same JavaScript callback can receive later results, such as events
        // after a listener is added.
        if (repeat == false) {
            callbackContext.success(createCordovaCallbackResponce(
                ErrorCode.Success,
                apiInfo,
                null
            ))
        } else {
            // The JSON body is built the same way as for the one-shot reply; only keepCallback
            // differs.
            val w_pluginResult = PluginResult(PluginResult.Status.OK,
                createCordovaCallbackResponce(
                    ErrorCode.Success,
                    apiInfo,
                    null
                )
            )
            w_pluginResult.keepCallback = true
            callbackContext.sendPluginResult(w_pluginResult)
        }
    }

    /**
     * @brief sendSuccess
     *
     * @param[in] jsonString : jsonString
     * @param[in] callbackContext : callback context
     * @param[in] repeat : is repeat callback.
     */
    private fun sendSuccess(
        jsonString: String,
        callbackContext: CallbackContext,
        repeat: Boolean = false) {

        // Takes a response string that is already built, as drawResponceSet produces, and sends it
        // either as a kept-open OK result or as a one-shot success.
        if (repeat == true) {
            val pluginResult = PluginResult(PluginResult.Status.OK, jsonString)
            pluginResult.keepCallback = true
            callbackContext.sendPluginResult(pluginResult)
        } else {
            callbackContext.success(jsonString)
        }
    }

    /**
     * @brief sendError
     *
     * @param[in] apiInfo : APIの情報
     * @param[in] callbackContext : callback context
     */
    internal fun sendError(
        apiInfo: APIInfo,
        callbackContext: CallbackContext) {
        // Generic failure reply: ErrorCode.Internal, with the API's japanese name followed by a
        // fixed failure phrase as the detail. It calls callbackContext.error directly and leaves
        // m_callbackList untouched, so any entry registered for this call stays in the list.
        callbackContext.error(createCordovaCallbackResponce(
            ErrorCode.Internal,
            apiInfo,
            "${apiInfo.japanese} に失敗しました"
        ))
    }

    // Wraps a value for the helpers that take kotlin.jvm.internal.Ref parameters.
    private fun <T> objectRef(value: T) = Ref.ObjectRef<T>().apply { element = value }
    /**
     * Each call builds a new holder, so a helper that writes element changes only its own copy,
     * never the caller's local variable. When these are called inside an async block, the argument
     * is read when the coroutine body runs. booleanRef(ret) therefore sees whatever ret holds at
     * that moment, not its value when the block was created.
     */
    private fun booleanRef(value: Boolean) = Ref.BooleanRef().apply { element = value }

    //============================================================
    // Entrypoint : 初期化
    //
    // args
    //   authAPI String
    //
    //============================================================

    /**
     * @brief Entrypoint : 初期化
     *
     * @param[in] data : data
     * @param[in] callbackContext : callback context
     *
     * @retval true - 成功
     * @retval false - 失敗
     */
    private fun entrypoint_init(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val funcLogHeader = createLogHeader(s_ClassName, "ep_init")
        // Returned through every early exit, and logged by the finally block.
        var w_result = false

        Log.d(funcLogHeader, "start - [${Thread.currentThread().name}]")

        // APIInfo.Init tags every reply from this method, including the errors sent by the checks.
        val apiInfo = APIInfo.Init

        try {
            //------------------------------------------------------------
            // システム情報取得
            //------------------------------------------------------------
            try {
                // The system-info block only writes logs. Its own catch keeps a failure here, such
                // as getPackageInfo throwing for an unknown package, from stopping init.
                Log.d(funcLogHeader, "system info : os version (api level) [${Build.VERSION.SDK_INT}]")
                Log.d(funcLogHeader, "system info : model name [${Build.MODEL}]")

                val w_packageManager = this.cordova.activity.applicationContext.packageManager
                Log.d(funcLogHeader, "system info : app name [${this.cordova.activity.applicationContext.applicationInfo.loadLabel(w_packageManager).toString()}]")
                Log.d(funcLogHeader, "system info : app version [${w_packageManager.getPackageInfo(this.cordova.activity.applicationContext.packageName, 0).versionName}]")
            } catch (e: Exception) {
                Log.e(funcLogHeader, "Exception : システム情報取得失敗 $e")
            }

            //------------------------------------------------------------
            // チェック
            //------------------------------------------------------------

            // 引数のデータの数
            if (errorCheck_DataLength(
                    data = data,
                    apiInfo = apiInfo,
                    callbackContext = callbackContext) == false)
                // Each check has already replied with an Argument error when it fails, so init
                // only returns.
                return w_result

            // 引数のデータタイプ
            if (errorCheck_DataType(
                    data = data,
                    apiInfo = apiInfo,
                    callbackContext = callbackContext) == false)
                return w_result

            //------------------------------------------------------------
            // 引数 抽出
            //------------------------------------------------------------
            val w_arg = data.get(0) as JSONObject

            //------------------------------------------------------------
            // 引数 チェック
            //------------------------------------------------------------
            val (w_argResult, w_argContent) = VideoPlayer_ArgumentCheck.argumentCheck(
                data = w_arg,
                apiInfo = apiInfo,
                callbackContext = callbackContext)
            // argumentCheck returns a Pair: the pass flag, and a map of the parsed values. It
            // receives the callback, and callers return without replying when the flag is false,
            // leaving the reply to argumentCheck.
            if (w_argResult == false) return w_result

            //------------------------------------------------------------
            // reInit対応
            //------------------------------------------------------------
            if (this.m_init == true) {
                // A repeated init rebuilds the FileService and the LocalServer. m_init is cleared
                // first, so other entry points refuse calls until the rebuild finishes. The
                // Common_Utils setup in the else branch runs only on the first init and is not
                // repeated.
                Log.w(funcLogHeader, "localServer・fileService再初期化")
                this.m_init = false
            } else {
                // Common_Utilsにcontextとactivityを設定する
                Common_Utils.setActivity(activity = this.cordova.activity)
                Common_Utils.setContext(context = this.cordova.activity.applicationContext)
                // Reachability monitoring starts only on the first init of this plugin instance.
                // preload and saveStorage later read its state through isReachabil.
                Common_Utils.startReachability()
            }

            //------------------------------------------------------------
            // FileService 作成/開始
            //------------------------------------------------------------
            val w_fileService = FileService(
                this.cordova.activity.applicationContext,
                null,
                null,
                this.cordova,
                this@VideoPlayer_CordovaEntryPoint)
            // The new FileService clears its cache before anything else uses it. setAuthApi is
            // called on the FileService class, not on the instance, and needs authAPI as a String;
            // otherwise the cast throws into the outer catch.
            w_fileService.cacheClear()
            FileService.setAuthApi(
                authApi = w_argContent["authAPI"] as String)

            //------------------------------------------------------------
            // LocalServer 作成/開始
            //------------------------------------------------------------
            val w_localServer = LocalServer(
                this.cordova.activity.applicationContext,
                this.cordova.activity)
            w_localServer.setFileService(fileService = w_fileService)
            // A start failure ends init with an Internal error. m_localServer and m_fileService
            // are assigned only after this check, so on a failed re-init they keep the previous
            // instances while m_init stays false.
            if (w_localServer.start() == false) {
                // 失敗
                callbackContext.error(createCordovaCallbackResponce(
                    ErrorCode.Internal,
                    apiInfo,
                    "ローカルサーバーの起動に失敗しました")
                )
                return w_result
            }
            // The FileService and the LocalServer point at each other. The server was given the
            // file service before it started, and the file service gets the server only after a
            // successful start.
            w_fileService.setLocalServer(localServer = w_localServer)

            // ローカルキャッシュの状態を確認
            this.m_localServer = w_localServer
            // m_localServer must be assigned before getLocalhostUrl runs, because that method
            // reads the field through reflection rather than taking the new server as an argument.
            this.m_fileService = w_fileService
            this.getLocalhostUrl()?.let {
                it ->
                    this.m_useLocalCache = true
                    this.m_LocalCacheUrl = it
            }

            // ディスプレイ情報をセットする
            Common_Utils.setDisplayRatio(this.cordova.activity)

            //------------------------------------------------------------
            // 成功
            //------------------------------------------------------------
            this.m_init = true

            // The success reply carries the local server port as a string, read from m_port on the
            // server that was just started.
            callbackContext.success(
                createCordovaCallbackResponce(
                    ErrorCode.Success,
                    apiInfo,
                    null,
                    AddtionalCallback_String("port", w_localServer.m_port.toString())
                )
            )
            w_result = true
        } catch (e: Exception) {
            // Any exception answers Exception with its text, for example a failed authAPI cast or
            // a constructor that throws. Fields assigned before the throw keep their new values.
            Log.e(funcLogHeader, "Exception : $e")
            callbackContext.error(
                createCordovaCallbackResponce(
                    ErrorCode.Exception,
                    apiInfo,
                    e.toString()
                )
            )
        } finally {
            Log.d(funcLogHeader, "end [$w_result]")
        }

        return w_result
    }

    //region バント
    /**
     * 再生処理を開始します
     */
    private fun entrypoint_startPlayer(
        data: JSONArray,
        callbackContext: CallbackContext
    ): Boolean {

        val logHeader: String = Common_Utils.createLogHeader(s_ClassName, "ep_startPlayer")

        // startPlayer is the one video entry point that creates a missing controller and then
        // opens a long-lived result channel for it. The flow is: validate, find or create the
        // controller, hand over callbacks, check URLs, then initView.
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var ret: Boolean = false

        val apiInfo = VideoPlayer_Content.APIInfo.StartPlayer

        try {
            //前処理チェック
            if (!errorCheck_Init(apiInfo, callbackContext)) {

                ret = false
                return ret
            }
            //引数の数チェック
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)) {

                ret = false
                return ret
            }
            //引数のJSONデータチェック
            if (!errorCheck_DataType(data, apiInfo, callbackContext)) {

                ret = false
                return ret
            }
            val jsonData = data.get(0) as JSONObject
            //JSONデータ内の各引数のチェック
            var (isSuccess, result) = VideoPlayer_ArgumentCheck.argumentCheck(
                jsonData,
                apiInfo,
                callbackContext
            )
            // On a failed argument check nothing has been created or registered yet, so returning
            // is enough.
            if (!isSuccess) {

                ret = false
                return ret
            }
            val target = result.get("target") as String
            //ターゲットコントローラーを取得
            val targetController = this.getTargetController(target)?.let {

                // An existing controller is reused. Its video and camera players get the current
                // m_fileService again, so after a re-init they use the FileService of the latest
                // init.
                it.m_videoPlayer.setFileService(m_fileService)
                it.m_cameraPlayer.setFileService(m_fileService)
                return@let it
            } ?: run {

                //ターゲットコントローラー追加処理
                val ret = TargetController(
                    result.get("target") as String,
                    this.cordova.getActivity().getApplicationContext(),
                    this.cordova.getActivity(),
                    webView,
                    cordova,
                    this
                ).let {

                    // A new controller is built with the application context, the activity, the
                    // web view, the Cordova interface and this plugin, and is given the
                    // FileService. It is added to m_targetControllerList before any later check,
                    // so it stays registered even if the call fails afterwards.
                    it.m_videoPlayer.setFileService(m_fileService)
                    it.m_cameraPlayer.setFileService(m_fileService)
                    m_targetControllerList.add(it)

                    return@let it
                }

                return@run ret
            }

            //ChangeMovieのコールバックを削除
            removeCallback(
                VideoPlayer_Content.APIInfo.ChangeMovie,
                "${targetController.m_id}_${VideoPlayer_Content.APIInfo.ChangeMovie.action}"
            )

            //コールバックの追加
            if (!addCallback(
                apiInfo,
                callbackContext,
                DuplicateBlockType.Delete,
                "${targetController.m_id}_${apiInfo.action}"
            )) {

                // Reached only if addCallback threw internally, because with Delete it otherwise
                // always registers. Just before the registration, the ChangeMovie entry keyed by
                // this controller's ID is dropped without a reply. Delete likewise drops an
                // earlier StartPlayer entry with the same key silently, so only the newest start
                // call gets answered.
                ret = false
                return ret
            }

            //リフレッシュトークンの設定
            result.get("refresh_token")?.let {

                // refresh_token is optional here. When present it is set through the FileService
                // class call, not on a per-controller basis.
                FileService.setRefreshToken(it as String)
            }

            // movieType sets auto control: only the AUTO enum name turns isAutoCheck on for
            // initView, and any other type turns it off.
            val movieType = result.get("movieType") as String
            val controllEnable = movieType == VideoPlayer_Content.MovieType.AUTO.name

            //URLの正否チェックを行う
            val urlCheck = Common_Utils.UrlCheck(
                result.get("movieURL") as String?,
                result.get("playlistServerURL") as String?,
                result.get("segmentServerURL") as String?,
                movieType,
                this.m_fileService?.getLocalServerUrl()
            )

            //URLが不正な場合
            if (!urlCheck.result) {

                // This reply goes through sendCallback because the StartPlayer entry was
                // registered just before. sendCallback finds it by APIInfo and by this exact
                // callback object, answers with the Argument error and removes it.
                this.sendCallback(
                    apiInfo,
                    callbackContext,
                    VideoPlayer_Content.ErrorCode.Argument,
                    "URLの指定が不正です"
                )
                ret = false
                return ret
            }

            //コールバックを作成
            val apiCallbackInterface = CordovaEntrypointApiCallback(apiInfo, callbackContext)
            //ビューの表示
            val movieState = urlCheck.movieState
            val targetUrl = urlCheck.targetUrl
            // signature, options and the URL fields may be null. The position, size, time and rate
            // values are cast to non-null Double, so a missing or non-Double value throws; the
            // catch below then removes the registered callback before answering.
            val signature = result.get("signature") as List<Map<String, Any>>?
            val originX = result.get("originX") as Double
            val originY = result.get("originY") as Double
            val width = result.get("width") as Double
            val height = result.get("height") as Double
            val startTimeStamp = result.get("strTime") as Double
            val endTimeStamp = result.get("end_timestamp") as Double
            val slowPlayRate = result.get("slow_play_rate") as Double
            val fastPlayRate = result.get("fast_play_rate") as Double
            val options = result.get("options") as Map<String, Any>?
            targetController.initView(
                apiCallbackInterface,
                movieState,
                targetUrl,
                signature,
                originX,
                originY,
                width,
                height,
                startTimeStamp,
                endTimeStamp,
                slowPlayRate,
                fastPlayRate,
                options,
                isOldType = false, isAutoCheck = controllEnable

            )
            // true only means the view setup was handed to the controller. Playback results reach
            // JavaScript through the CordovaEntrypointApiCallback given to initView.
            ret = true
        } catch(e: Exception) {
            // The entry registered by addCallback is removed without a reply, then the exception
            // is answered directly. removeCallback matches by APIInfo and by the identical
            // callback object.
            Log.e(logHeader, "Exception : " + e)
            //抜ける前にコールバックの削除を行う
            this.removeCallback(apiInfo, callbackContext)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    e.toString()
                )
            )
            ret = false
        } finally {

            Log.d(logHeader, "end [${ret}]")
        }

        return ret
    }
    //endregion

    /**EP_動画変更
     *
     */
    private fun entrypoint_changeMovie(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val log_header = Common_Utils.createLogHeader(s_ClassName, "ep_changeMovie")
        Log.d(log_header, "start - [${Thread.currentThread().name}]")

        // EP情報
        val apiInfo = VideoPlayer_Content.APIInfo.ChangeMovie

        // Set once a movie source has been handed on; the return value and the final log both read
        // it.
        var is_finish = false
        try {
            // 初期化がされているか
            if (!this.errorCheck_Init(apiInfo = apiInfo, callbackContext = callbackContext)) {
                return false
            }

            // データの個数制限
            if (!this.errorCheck_DataLength(data = data, apiInfo = apiInfo, callbackContext = callbackContext)) {
                return false
            }

            // データタイプチェック
            if (!this.errorCheck_DataType(data = data, apiInfo = apiInfo, callbackContext = callbackContext)) {
                return false
            }

            // 引数のJsonObject
            val target_json = data.get(0) as JSONObject

            // 引数チェック
            val (is_success, ans_map) = VideoPlayer_ArgumentCheck.argumentCheck(target_json, apiInfo, callbackContext)

            // 引数チェックに成功しているか
            if (!is_success) {
                return false
            }

            // ターゲットID
            val movie_target_id = ans_map["target"] as String
            // changeMovie needs an existing player and never creates a controller. A missing
            // target answers Internal.
            val target_controller= this.errorCheck_GetTargetController(movie_target_id, apiInfo, callbackContext)
            if (target_controller == null) {
                return false
            }

            // カメラモード中は切り替え不可
            if (target_controller.m_playerType == TargetController.PlayerType.Camera) {
                // A controller in camera mode refuses a movie change with an Internal error,
                // before any callback is registered.
                Log.e(log_header, "カメラモード中の動画への切り替えはできません")
                callbackContext
                    .error(
                        Common_Utils.createCordovaCallbackResponce(
                            errorCode = VideoPlayer_Content.ErrorCode.Internal,
                            apiInfo = apiInfo,
                            addDetail = "カメラモード中の動画への切り替えはできません"))
                return false
            }

            // 前回の視聴APIが残っている可能性があるので、停止する
            this.removeCallback(apiInfo = VideoPlayer_Content.APIInfo.StartPlayer, key = "${target_controller.m_id}_${VideoPlayer_Content.APIInfo.StartPlayer.action}")
            // Together with the StartPlayer removal, this drops the OfflinePlayer and
            // StartRecording entries for this controller without replying. Later results from
            // those earlier calls then find no entry in sendCallback and are not delivered.
            this.removeCallback(apiInfo = VideoPlayer_Content.APIInfo.OfflinePlayer, key = "${target_controller.m_id}_${VideoPlayer_Content.APIInfo.OfflinePlayer.action}")
            this.removeCallback(apiInfo = VideoPlayer_Content.APIInfo.StartRecording, key = "${target_controller.m_id}_${VideoPlayer_Content.APIInfo.StartRecording.action}")

            // コールバック追加
            if (!this.addCallback(apiInfo = apiInfo, callback = callbackContext, duplicateBlockType = DuplicateBlockType.Delete, key = "${target_controller.m_id}_${apiInfo.action}" )) {
                // Reached only if addCallback threw. With Delete, an earlier ChangeMovie entry for
                // the same controller is replaced silently.
                return false
            }

            // 動画のURL指定
            val movie_info = ans_map["movieInfo"] as Map<String, Any>

            // ファイルサービスの存在
            val file_service = this.m_fileService
            // Checked after the callback is registered, so sendCallback can answer through the
            // ChangeMovie entry and remove it.
            if (file_service == null) {
                this.sendCallback(apiInfo = apiInfo, callback = callbackContext, errorCode = VideoPlayer_Content.ErrorCode.Internal, detail = "ファイルサービスが登録されていません")
                return false
            }

            // 結果情報
            var url_string: String = ""
            // Defaults used when a source does not set a value: the Normal state, times of 0.0, no
            // signature and isOldType false. The file path branch keeps these default times and
            // the null signature.
            var movieState = VideoPlayer.MovieState.Normal
            var strTime: Double = 0.0
            var end_timestamp: Double = 0.0
            var signature: CloudFrontSigunature? = null
            var volume: Double? = null
            var currentTime: Double? = null
            var framerate: Double? = null
            var isOldType = false
            var noSleepDuringPlay: Boolean? = null
            // volume, currentTime, framerate, noSleepDuringPlay and timeout come only from
            // options. Each stays null when options or its key is missing, and a present value of
            // another type makes its cast throw into the catch.
            var timeout: Double? = null

            // オプションの設定
            val options = ans_map["options"] as Map<String, Any?>?
            if (options != null) {
                // 音量
                volume = options["volume"] as Double?

                // スタート時間
                currentTime = options["currentTime"] as Double?

                // 描画率
                framerate = options["framerate"] as Double?

                // プレイ中のsleep防止
                noSleepDuringPlay = options["noSleepDuringPlay"] as Boolean?

                // タイムアウト
                timeout = options["timeout"] as Double?
            }

            // 自動タイプかどうかをチェック
            var is_auto_type = false

            // 以下、動画URLが指定されている場合
            if (movie_info["movieURL"] != null || movie_info["playlistServerURL"] != null || movie_info["segmentServerURL"] != null) {
                // タイプの取得
                is_auto_type = (movie_info["movieType"] == VideoPlayer_Content.MovieType.AUTO.name)

                // URLチェック
                val url_check = Common_Utils.UrlCheck(
                    movie_info["movieURL"] as String?,
                    movie_info["playlistServerURL"] as String?,
                    movie_info["segmentServerURL"] as String?,
                    movie_info["movieType"] as String,
                    file_service.getLocalServerUrl())
                // Sources are tried in order: the URL fields, then play_list_id, then filePath,
                // and is_finish records that one was taken. The URL branch casts movieType to a
                // non-null String. If its URL check fails, it answers Argument and stops instead
                // of falling through to the offline sources.
                if(url_check.result) {
                    // 結果を格納
                    url_string = url_check.targetUrl
                    // When create_toQueryURL returns a signature for the chosen URL, the query
                    // part is cut off: a URL of the form host/a.m3u8?x=1 becomes host/a.m3u8. When
                    // it returns null, the URL is kept whole and the signature list in movieInfo
                    // is tried instead.
                    signature = CloudFrontSigunature.create_toQueryURL(url_check.targetUrl)
                    if (signature != null) url_string = url_string.split("?")[0]
                    movieState = url_check.movieState

                    // シグネチャーが無い場合取得
                    if (signature == null) {
                        // No signature came from the URL, so movieInfo's signature list, if given,
                        // is converted with create_toArray; otherwise the movie plays without one.
                        val dic = movie_info["signature"]
                        signature = if (dic != null) CloudFrontSigunature.create_toArray(dic as List<Map<String, Any?>>) else null
                    }

                    // 再生開始位置の設定
                    strTime = (movie_info["strTime"] as Double)

                    // 再生停止位置の設定
                    end_timestamp = movie_info["end_timestamp"] as Double
                    // strTime and end_timestamp were cast as non-null Double, so a URL source has
                    // to supply both. This call returns at once and the change continues on a
                    // background coroutine.
                    this.entrypoint_changeMovie_call(
                        target_controller = target_controller,
                        callback = callbackContext,
                        origin_apiinfo = apiInfo,
                        urlString = url_string,
                        movieState = movieState,
                        signature = signature,
                        strTime = strTime,
                        end_timestamp = end_timestamp,
                        volume = volume,
                        currentTime = currentTime,
                        framerate = framerate,
                        noSleepDuringPlay = noSleepDuringPlay,
                        timeout = timeout,
                        isOldType = isOldType,
                        isAutoType = is_auto_type)
                    // Marks the URL source as taken, so the offline and file path branches below
                    // are skipped.
                    is_finish = true
                } else {
                    this.sendCallback(apiInfo = apiInfo, callback = callbackContext, errorCode = VideoPlayer_Content.ErrorCode.Argument, detail = "URLの指定が不正です")
                    return false
                }
            }

            // urlが無くて、オフラインの場合
            if (!is_finish) {
                // Offline source: play_list_id is looked up in the FileService's offline data,
                // which supplies the URL and the time range.
                if (movie_info["play_list_id"] != null) {
                    val offline_info = file_service.getOfflineInfo(playlistID = (movie_info["play_list_id"] as String))
                    // A failed lookup answers DownloadError straight on callbackContext rather
                    // than through sendCallback. The ChangeMovie entry therefore stays registered
                    // until a later registration with the same key replaces it.
                    if (!offline_info.result) {
                        callbackContext
                            .error(
                                Common_Utils.createCordovaCallbackResponce(
                                    errorCode = VideoPlayer_Content.ErrorCode.DownloadError,
                                    apiInfo = apiInfo,
                                    addDetail =  "${apiInfo.japanese} に失敗しました"))
                        return false
                    }
                    // Offline data always plays in the Offline state, and its own start and end
                    // times replace the defaults.
                    movieState = VideoPlayer.MovieState.Offline
                    url_string = offline_info.url
                    strTime = offline_info.starttime
                    end_timestamp = offline_info.endtime
                    // Offline data of version 1 or lower is flagged as the old type: a version of
                    // 1.0 gives true and a version of 2 gives false.
                    isOldType = offline_info.version.toDouble() <= 1

                    // 動画の設定
                    this.entrypoint_changeMovie_call(
                        target_controller = target_controller,
                        callback = callbackContext,
                        origin_apiinfo = apiInfo,
                        urlString = url_string,
                        movieState = movieState,
                        signature = signature,
                        strTime = strTime,
                        end_timestamp = end_timestamp,
                        volume = volume,
                        currentTime = currentTime,
                        framerate = framerate,
                        noSleepDuringPlay = noSleepDuringPlay,
                        timeout = timeout,
                        isOldType = isOldType,
                        isAutoType = is_auto_type)
                    is_finish = true
                }
            }

            // ローカル・ファイルパス指定の場合
            if (!is_finish && movie_info["filePath"] != null) {
                // File path source: the lookup answers through a callback, so is_finish is set
                // right after the request and this method returns true before the file is
                // resolved. On success the resolved element becomes the URL and the state is Live.
                // On failure the error code goes to sendCallback with an empty detail.
                file_service.getOfflineInfo_withFilePath(filePath = (movie_info["filePath"] as String)) { errorCode, element ->
                    if (errorCode == VideoPlayer_Content.ErrorCode.Success && element != null) {
                        url_string = element
                        movieState = VideoPlayer.MovieState.Live

                        // 動画の設定
                        this.entrypoint_changeMovie_call(
                            target_controller = target_controller,
                            callback = callbackContext,
                            origin_apiinfo = apiInfo,
                            urlString = url_string,
                            movieState = movieState,
                            signature = signature,
                            strTime = strTime,
                            end_timestamp = end_timestamp,
                            volume = volume,
                            currentTime = currentTime,
                            framerate = framerate,
                            noSleepDuringPlay = noSleepDuringPlay,
                            timeout = timeout,
                            isOldType = isOldType,
                            isAutoType = is_auto_type)
                    } else {
                        this.sendCallback(apiInfo = apiInfo, callback = callbackContext, errorCode = errorCode)
                    }
                }
                is_finish = true
            }

            // No source was given (no URL field, no play_list_id and no filePath), so the
            // registered entry answers Argument and is removed.
            if (!is_finish) {
                this.sendCallback(
                    apiInfo = apiInfo,
                    callback = callbackContext,
                    errorCode = VideoPlayer_Content.ErrorCode.Argument,
                    detail = "movieInfoのが不正です")
                return false
            }

            // is_finish is always true here, because every path that leaves it false has already
            // returned.
            return is_finish
        } catch (e: Exception) {
            Log.e(log_header, "Exception : $e")
            // Drops the registered ChangeMovie entry without a reply, then answers the exception
            // directly.
            this.removeCallback(apiInfo = apiInfo, callback = callbackContext)
            callbackContext
                .error(
                    Common_Utils.createCordovaCallbackResponce(
                        errorCode = VideoPlayer_Content.ErrorCode.Exception,
                        apiInfo = apiInfo,
                        addDetail = e.toString()))
            return false
        } finally {
            Log.d(log_header, "end [$is_finish]")
        }
    }

    // Hands a resolved movie source to changeMovieAfterStartCheck off the calling thread; the
    // result reaches JavaScript through the ChangeMovie callback registered above.
    private fun entrypoint_changeMovie_call(target_controller: TargetController, callback: CallbackContext, origin_apiinfo: APIInfo, urlString: String, movieState: VideoPlayer.MovieState, signature: CloudFrontSigunature?, strTime: Double, end_timestamp: Double, volume: Double?, currentTime: Double?, framerate: Double?, noSleepDuringPlay: Boolean?, timeout: Double?, isOldType: Boolean, isAutoType: Boolean) {
        // Starts changeMovieAfterStartCheck on a new Default-dispatcher scope without waiting for
        // it. The Deferred is not kept, so an exception inside it stays in that unawaited Deferred
        // and never reaches any catch in changeMovie.
        CoroutineScope(Dispatchers.Default).async {
            changeMovieAfterStartCheck(target_controller, callback, origin_apiinfo, noSleepDuringPlay, this@VideoPlayer_CordovaEntryPoint, urlString, movieState, signature, strTime, end_timestamp, volume, currentTime, framerate, timeout, isOldType, isAutoType)
        }
    }


    /**
     * Plays data downloaded earlier, named by play_list_id. The URL and time range come from
     * FileService.getOfflineInfo and the layout comes from the arguments. Like startPlayer, it
     * reuses or creates the controller for target.
     */
    private fun entrypoint_offlinePlayer(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val log: String = Common_Utils.createLogHeader(s_ClassName, "ep_offlinePlayer")
        Log.d(log, "start - [" + Thread.currentThread().name + "]")
        val apiInfo = VideoPlayer_Content.APIInfo.OfflinePlayer
        var result = false
        try {
            if (!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            if (!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }
            val jsonObject = data.get(0) as JSONObject
            val (isValid, argMap) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject, apiInfo, callbackContext)
            if (!isValid) {
                return false
            }
            // Non-null assertion: without a FileService this throws NullPointerException, and the
            // call ends in the catch with an Exception response instead of the sendError reply
            // that the other storage APIs use.
            val fileService = m_fileService!!
            val offlineInfo = fileService.getOfflineInfo(argMap["play_list_id"] as String)
            // Offline data that is unknown or unreadable answers DownloadError. Nothing has been
            // registered yet, so there is nothing to remove.
            if (!offlineInfo.result) {
                callbackContext.error(
                    Common_Utils.createCordovaCallbackResponce(
                        VideoPlayer_Content.ErrorCode.DownloadError,
                        apiInfo,
                        apiInfo.japanese + " に失敗しました"
                    )
                )
                return false
            }
            // true when the offline data version is 1.0 or lower
            val isOldVersion = offlineInfo.version.toDouble() <= 1.0

            // Reuses the controller for target and refreshes its FileService, or else creates and
            // registers a new one just below.
            var targetController = getTargetController(argMap["target"] as String)
            if (targetController != null) {
                targetController.m_videoPlayer.setFileService(m_fileService)
                targetController.m_cameraPlayer.setFileService(m_fileService)
            }
            if (targetController == null) {
                targetController = TargetController(
                    argMap["target"] as String,
                    cordova.activity.applicationContext,
                    cordova.activity,
                    webView,
                    cordova,
                    this
                )
                targetController.m_videoPlayer.setFileService(m_fileService)
                targetController.m_cameraPlayer.setFileService(m_fileService)
                // Registered before the callback, as in startPlayer, so the controller remains
                // even if a later step fails.
                m_targetControllerList.add(targetController)
            }

            // Same callback handover as startPlayer: a pending ChangeMovie entry for this
            // controller is dropped, and this call's OfflinePlayer entry replaces any earlier one
            // for the same key.
            removeCallback(
                VideoPlayer_Content.APIInfo.ChangeMovie,
                targetController.m_id + "_" + VideoPlayer_Content.APIInfo.ChangeMovie.action
            )
            if (!addCallback(
                    apiInfo,
                    callbackContext,
                    DuplicateBlockType.Delete,
                    targetController.m_id + "_" + apiInfo.action
                )
            ) {
                return false
            }

            // Offline playback always passes a null signature and false for auto control.
            // slow_play_rate and fast_play_rate must be Doubles, while options may be null.
            targetController.initView(
                CordovaEntrypointApiCallback(apiInfo, callbackContext),
                VideoPlayer.MovieState.Offline,
                offlineInfo.url,
                null,
                argMap["originX"] as Double,
                argMap["originY"] as Double,
                argMap["width"] as Double,
                argMap["height"] as Double,
                offlineInfo.starttime,
                offlineInfo.endtime,
                argMap["slow_play_rate"] as Double,
                argMap["fast_play_rate"] as Double,
                argMap["options"] as Map<String, Any>?,
                isOldVersion,
                false
            )

            result = true
            return true
        } catch (e: Exception) {
            Log.e(log, "Exception : " + e)
            // Removes this call's entry, if one was registered, and then answers the exception
            // directly.
            removeCallback(apiInfo, callbackContext)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    e.toString()
                )
            )
            return false
        } finally {
            Log.d(log, "end [" + result + "]")
        }
    }

    /**
     * Plays a recording named by filePath. The FileService resolves the path asynchronously, so
     * true here only means that the lookup was started.
     */
    private fun entrypoint_playRecordingData(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val log: String = Common_Utils.createLogHeader(s_ClassName, "ep_playRecordingData")
        Log.d(log, "start - [" + Thread.currentThread().name + "]")
        var apiInfo = VideoPlayer_Content.APIInfo.PlayRecordingData
        var result = false
        try {
            if (!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            if (!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }
            val jsonObject = data.get(0) as JSONObject
            val (isValid, argMap) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject, apiInfo, callbackContext)
            if (!isValid) {
                return false
            }
            // Without a file service the request is answered with an error
            m_fileService?.let { fileService ->
                // The handler answers the callback: on success it creates or reuses the controller
                // and plays the resolved file, otherwise it reports the error.
                fileService.getOfflineInfo_withFilePath(argMap["filePath"] as String, EntryPointPlayRecordingDataCallback(callbackContext, objectRef(apiInfo), this, argMap, fileService))
                result = true
            } ?: sendError(apiInfo, callbackContext)
            return result
        } catch (e: Exception) {
            Log.e(log, "Exception : " + e)
            // This method registers no entry itself, so the removal only affects an entry with
            // this APIInfo and this exact callback if one exists.
            removeCallback(apiInfo, callbackContext)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    e.toString()
                )
            )
            result = false
            return false
        } finally {
            Log.d(log, "end [" + result + "]")
        }
    }

    /**
     * Puts the player for target into fullscreen. Camera players are refused with an Internal
     * error. For video, the navigation bar is hidden, landscape is requested and the controller is
     * switched, all on the main thread.
     */
    private fun entrypoint_fullscreenNativePlayer(data:JSONArray, callbackContext:CallbackContext): Boolean{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_fullscreenNativePlayer")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var retVal = false

        val apiInfo = VideoPlayer_Content.APIInfo.FullscreenPlayer
        try{

            // 共通エラーチェック処理(初期化チェック)
            if (!errorCheck_Init(apiInfo, callbackContext)){
                return retVal
            }

            // 共通エラーチェック処理(引数長のチェック)
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)){
                return retVal
            }

            // 共通エラーチェック処理(引数型のチェック)
            if (!errorCheck_DataType(data, apiInfo, callbackContext)){
                return retVal
            }

            // 引数のチェック
            val jsonObject = data[0] as JSONObject
            val argumentCheck = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject, apiInfo, callbackContext)

            // first is the pass flag from argumentCheck and second is the parsed map; on failure
            // argumentCheck has already answered.
            if (!argumentCheck.first) return false
            val argumentMap = argumentCheck.second

            // IDに対するコントローラーを取得
            val targetController = errorCheck_GetTargetController(argumentMap["target"] as String, apiInfo, callbackContext) ?: return false

            if (targetController.m_playerType==TargetController.PlayerType.Camera){
                val errorMessage = "カメラモード中フルスクリーン化はできません"
                Log.e(logHeader, errorMessage)
                callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Internal, apiInfo, errorMessage))
                return false
            }

            // コールバック追加
            if (!addCallback(apiInfo, callbackContext, DuplicateBlockType.Delete, "${targetController.m_id}_${apiInfo.action}")){
                return retVal
            }
            // The reply comes later through this callback from setFullscreen. true from this
            // method only means the main-thread work was queued.
            val callback = CordovaEntrypointApiCallback(apiInfo, callbackContext)

            // APIを実行
            CoroutineScope(Dispatchers.Main).launch {
                // Dispatchers.Main is the Android UI thread, which window and orientation changes
                // require. The bar is hidden and the landscape orientation requested before
                // setFullscreen is called.
                Common_Utils.hideNavigationBar(this@VideoPlayer_CordovaEntryPoint.cordova.activity)
                Common_Utils.changeOrientation(Common_Utils.OrientationType.LANDSCAPE,this@VideoPlayer_CordovaEntryPoint.cordova.activity)
                targetController.setFullscreen(callback, argumentMap)
            }

            retVal = true
        } catch (e: Exception){
            Log.e(logHeader, "Exception : ${e}")
            // Removes the registered entry, if any, before the exception reply is sent directly.
            removeCallback(apiInfo, callbackContext)
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo,e.toString()))
            return false
        } finally {
            Log.d(logHeader, "end [${retVal}]")
        }
        return retVal
    }

    /**
     * Opens the camera for target, creating the controller when needed, and lays out its view at
     * the given origin and size. The reply comes through the registered callback passed to
     * initView_Camera.
     */
    private fun entrypoint_initCameraDevice(data:JSONArray, callbackContext:CallbackContext): Boolean{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_initCameraDevice")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var retVal = false

        val apiInfo = VideoPlayer_Content.APIInfo.InitCameraDevice
        try {
            // 共通エラーチェック処理(初期化チェック)
            if (!errorCheck_Init(apiInfo, callbackContext)){
                return retVal
            }

            // 共通エラーチェック処理(引数長のチェック)
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)){
                return retVal
            }

            // 共通エラーチェック処理(引数型のチェック)
            if (!errorCheck_DataType(data, apiInfo, callbackContext)){
                return retVal
            }

            // 引数のチェック
            val jsonObject = data[0] as JSONObject
            val argumentCheck = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject, apiInfo, callbackContext)

            if (!argumentCheck.first) return false
            val argumentMap = argumentCheck.second


            // 既に該当のIDのコントローラーがあるか判定
            val targetController = getTargetController(argumentMap["target"] as String)?.apply{
                // 有効なコントローラーがあった場合、ファイルサービスを設定
                this.m_videoPlayer.setFileService(m_fileService)
                this.m_cameraPlayer.setFileService(m_fileService)
            }

            // Reuse or create, as in startPlayer. A new controller is added to the list before the
            // callback is registered, so it remains even if the camera setup fails later.
            val targetControllerNew = targetController ?: TargetController(
                argumentMap["target"] as String,           // 対象ID
                this.cordova.activity.applicationContext,   // アプリケーションコンテキスト
                this.cordova.activity,          // アクティビティ
                this.webView,
                this.cordova,                               // CORDOVAコンテキスト
                this
            ).apply {
                // コントローラーが存在しない場合は新しく作成
                this.m_videoPlayer.setFileService(m_fileService)
                this.m_cameraPlayer.setFileService(m_fileService)
                m_targetControllerList.add(this)
            }

            // コールバック追加
            if (!addCallback(apiInfo, callbackContext, DuplicateBlockType.Delete, "${targetControllerNew.m_id}_${apiInfo.action}")){
                return retVal
            }

            // origin and size are maps whose x, y, width and height are asserted non-null, so a
            // missing key throws NullPointerException into the catch. options is cast to a
            // non-null map of Booleans, so it must be present.
            val origin = argumentMap["origin"] as Map<String,Double>
            val size = argumentMap["size"] as Map<String,Double>
            val callback = CordovaEntrypointApiCallback(apiInfo, callbackContext)
            // Places the camera view at origin x and y with the given width and height; the
            // options map goes through unchanged.
            targetControllerNew.initView_Camera(
                callback,
                origin["x"]!!,
                origin["y"]!!,
                size["width"]!!,
                size["height"]!!,
                (argumentMap["options"] as Map<String,Boolean>),
            )

            retVal = true

        } catch (e: Exception){
            Log.e(logHeader, "Exception : ${e}")
            removeCallback(apiInfo, callbackContext)
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo,e.toString()))
            return false
        } finally {
            Log.d(logHeader, "end [${retVal}]")
        }
        return retVal
    }

    /**
     * Changes the camera device options; the call returns before the change runs and the reply
     * comes through the registered callback.
     */
    private fun entrypoint_changeOptionCameraDevice(data:JSONArray, callbackContext:CallbackContext): Boolean{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_changeOptionCameraDevice")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var retVal = false
        var apiInfo = VideoPlayer_Content.APIInfo.ChangeOptionCameraDevice
        try {
            // 共通エラーチェック処理(初期化チェック)
            if (!errorCheck_Init(apiInfo, callbackContext)){
                return retVal
            }

            // 共通エラーチェック処理(引数長のチェック)
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)){
                return retVal
            }

            // 共通エラーチェック処理(引数型のチェック)
            if (!errorCheck_DataType(data, apiInfo, callbackContext)){
                return retVal
            }

            // 引数のチェック
            val jsonObject = data[0] as JSONObject
            val argumentCheck = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject, apiInfo, callbackContext)

            if (!argumentCheck.first) return false
            val argumentMap = argumentCheck.second

            // 共通エラーチェック処理(コントローラーの取得)
            val targetController = errorCheck_GetTargetController(argumentMap["target"] as String, apiInfo, callbackContext) ?: return false

            // 切替を別スレッドで実行
            CoroutineScope(Dispatchers.Default).async {
                // The helper object is invoked as a function with the parsed arguments.
                // booleanRef(retVal) reads retVal when this body runs, which may be before or
                // after retVal is set to true below.
                EntrypointChangeOptionCameraDevice(targetController, callbackContext, objectRef(apiInfo), booleanRef(retVal), this@VideoPlayer_CordovaEntryPoint, argumentMap)()
            }

            // true means the change was started; the outcome reaches JavaScript later.
            retVal = true

        } catch (e: Exception){
            Log.e(logHeader, "Exception : ${e}")
            removeCallback(apiInfo, callbackContext)
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo,e.toString()))
            return false
        } finally {
            Log.d(logHeader, "end [${retVal}]")
        }
        return retVal
    }

    // Entry points that play, pause, hide, show and exit the player. Each one checks its
    // arguments and hands the work to a background coroutine.

  private fun entrypoint_playPlayer(data: JSONArray, callbackContext: CallbackContext): Boolean {
    // Here target is a list, and every named player is played with the same JavaScript callback.
    // fl_finishLog is a closure that reads fl_result when finally runs, so it logs the final
    // value.
    val fl_methodName = "ep_playPlayer"
    var fl_result = false
    val fl_logPrefix = Common_Utils.createLogHeader(s_ClassName, fl_methodName)
    Log.d(fl_logPrefix, "start - [" + Thread.currentThread().name + "]")
    var fl_finishLog = {
      Log.d(fl_logPrefix, "end [" + fl_result + "]")
    }
    var fl_apiInfo = VideoPlayer_Content.APIInfo.PlayPlayer

    try {
      // 初期化エラーチェック
      if (!errorCheck_Init(fl_apiInfo, callbackContext)) {
        return fl_result
      }
  
      // データ長エラーチェック
      if (!errorCheck_DataLength(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // データタイプエラーチェック
      if (!errorCheck_DataType(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // 引数チェック
      val fl_argData = data.get(0) as JSONObject
      val fl_argCheckResult =
        VideoPlayer_ArgumentCheck.argumentCheck(fl_argData, fl_apiInfo, callbackContext)
  
      if (!fl_argCheckResult.first) {
        return fl_result
      }
  
      var fl_argCheck_data = fl_argCheckResult.second
  
      // ターゲットコントローラ取得＆存在チェック
      for (data in fl_argCheck_data["target"] as List<String>) {
        // Each target is looked up in turn. A missing one answers an Internal error and returns at
        // once; players earlier in the list have already had their work started, and it keeps
        // running.
        val fl_targetController = errorCheck_GetTargetController(
          data,
          fl_apiInfo,
          callbackContext
        ) ?: run {
          fl_result = false
          return fl_result
        }
        // 成功時コールバック関係の事前処理
        fl_targetController.m_videoPlayer.beforeCallbackPlayPlayer()
        // Each player gets its own entry keyed by its ID and the action, so IDs a and b give
        // a_<action> and b_<action>, both holding this callback. A failed registration answers
        // sendError, but the loop still goes on to add the play callback and start playback.
        if (!addCallback(fl_apiInfo ,callbackContext, DuplicateBlockType.Delete, fl_targetController.m_id +"_" + fl_apiInfo.action)) {
          sendError(fl_apiInfo, callbackContext)
        }
        // beforeCallbackPlayPlayer runs first, then the player receives a
        // CordovaEntrypointApiCallback to report its play result through.
        fl_targetController.m_videoPlayer.addPlayPlayerCallback(
          CordovaEntrypointApiCallback(
            fl_apiInfo,
            callbackContext
          )
        )

        // メイン処理実行
        CoroutineScope(Dispatchers.Default).async {
          // One coroutine per target; they run independently and in no fixed order.
          EntryPointPlayPlayer(
            fl_targetController,
            callbackContext,
            objectRef(fl_apiInfo),
            booleanRef(fl_result),
            this@VideoPlayer_CordovaEntryPoint
          ).run()
        }
      }
      // Set after the loop, so true means every target was found and started.
      fl_result = true
    }
    catch (e: Exception) {
      // 例外発生時のエラーログ
      Log.e(fl_logPrefix, "Exception : $e")
      callbackContext.error(
        Common_Utils.createCordovaCallbackResponce(
          VideoPlayer_Content.ErrorCode.Exception,
          fl_apiInfo,
          "$e"
        )
      )
      fl_result = false
      return fl_result
    }
    finally {
      fl_finishLog()
    }

    return fl_result
  }

  private fun entrypoint_pausePlayer(data: JSONArray, callbackContext: CallbackContext): Boolean {
    // Pauses the players named in the target list. Unlike playPlayer, the IDs are not checked
    // here: the whole list goes to the pausePlayer helper in one coroutine.
    val fl_methodName = "ep_pausePlayer"
    val fl_logPrefix = Common_Utils.createLogHeader(s_ClassName, fl_methodName)
    Log.d(fl_logPrefix, "start - [" + Thread.currentThread().name + "]")
    var fl_result = false
    var fl_finishLog = {
      Log.d(fl_logPrefix, "end [" + fl_result + "]")
    }
    var fl_apiInfo = VideoPlayer_Content.APIInfo.PausePlayer

    try {
      // 初期化エラーチェック
      if (!errorCheck_Init(fl_apiInfo, callbackContext)) {
        return fl_result
      }

      // データ長エラーチェック
      if (!errorCheck_DataLength(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // データタイプエラーチェック
      if (!errorCheck_DataType(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // 引数チェック
      val fl_argData = data.get(0) as JSONObject
      val fl_argCheckResult =
        VideoPlayer_ArgumentCheck.argumentCheck(fl_argData, fl_apiInfo, callbackContext)

      if (!fl_argCheckResult.first) {
        return fl_result
      }

      var fl_argCheck_data = fl_argCheckResult.second
  
      // メイン処理実行
      val fl_targetList: List<String> = fl_argCheck_data["target"] as List<String>
      CoroutineScope(Dispatchers.Default).async {
        // Unknown IDs are not filtered out at this point; the helper receives the raw list.
        pausePlayer(fl_targetList, this@VideoPlayer_CordovaEntryPoint, objectRef(fl_apiInfo), callbackContext)
      }
      fl_result = true
    }
    catch (e: Exception) {
      // 例外発生時のエラーログ
      Log.e(fl_logPrefix, "Exception : $e")
      callbackContext.error(
              Common_Utils.createCordovaCallbackResponce(
                      VideoPlayer_Content.ErrorCode.Exception,
                      fl_apiInfo,
                      "$e"
              )
      )
      return fl_result
    }
    finally {
      fl_finishLog()
    }

    return fl_result
  }

  private fun entrypoint_hidePlayer(data: JSONArray, callbackContext: CallbackContext): Boolean {
    // Hides one player, named by a single target string. A missing player fails early with an
    // Internal error, and the hiding work runs in the hidePlayer helper, which is given the
    // callback.
    val fl_methodName = "ep_hidePlayer"
    val fl_logPrefix = Common_Utils.createLogHeader(s_ClassName, fl_methodName)
    Log.d(fl_logPrefix, "start - [" + Thread.currentThread().name + "]")
    var fl_result = false
    var fl_finishLog = {
      Log.d(fl_logPrefix, "end [" + fl_result + "]")
    }
    var fl_apiInfo = VideoPlayer_Content.APIInfo.HidePlayer

    try {
      // 初期化エラーチェック
      if (!errorCheck_Init(fl_apiInfo, callbackContext)) {
        return fl_result
      }

      // データ長エラーチェック
      if (!errorCheck_DataLength(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // データタイプエラーチェック
      if (!errorCheck_DataType(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // 引数チェック
      val fl_argData = data.get(0) as JSONObject
      val fl_argCheckResult =
              VideoPlayer_ArgumentCheck.argumentCheck(fl_argData, fl_apiInfo, callbackContext)

      if (!fl_argCheckResult.first) {
        return fl_result
      }

      var fl_argCheck_data = fl_argCheckResult.second
  
      // ターゲットコントローラ取得＆存在チェック
      val fl_target = fl_argCheck_data["target"] as String
      val fl_targetController = errorCheck_GetTargetController(fl_target, fl_apiInfo, callbackContext)

      if (fl_targetController == null) {
        return fl_result
      }
  
      // メイン処理実行
      CoroutineScope(Dispatchers.Default).async {
        hidePlayer(fl_targetController, this@VideoPlayer_CordovaEntryPoint, objectRef(fl_apiInfo), callbackContext)
      }
      fl_result = true
    }
    catch (e: Exception) {
      // 例外発生時のエラーログ
      Log.e(fl_logPrefix, "Exception : $e")
      callbackContext.error(
              Common_Utils.createCordovaCallbackResponce(
                      VideoPlayer_Content.ErrorCode.Exception,
                      fl_apiInfo,
                      "$e"
              )
      )
      return fl_result
    }
    finally {
      fl_finishLog()
    }

    return fl_result
  }

  private fun entrypoint_showPlayer(data: JSONArray, callbackContext: CallbackContext): Boolean {
    // Shows one player with the same flow as hidePlayer; EntrypointShowPlayer is invoked as a
    // function object.
    val fl_methodName = "ep_showPlayer"
    val fl_logPrefix = Common_Utils.createLogHeader(s_ClassName, fl_methodName)
    Log.d(fl_logPrefix, "start - [" + Thread.currentThread().name + "]")
    var fl_result = false
    var fl_finishLog = {
      Log.d(fl_logPrefix, "end [" + fl_result + "]")
    }
    var fl_apiInfo = VideoPlayer_Content.APIInfo.ShowPlayer

    try {
      // 初期化エラーチェック
      if (!errorCheck_Init(fl_apiInfo, callbackContext)) {
        return fl_result
      }

      // データ長エラーチェック
      if (!errorCheck_DataLength(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // データタイプエラーチェック
      if (!errorCheck_DataType(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // 引数チェック
      val fl_argData = data.get(0) as JSONObject
      val fl_argCheckResult =
              VideoPlayer_ArgumentCheck.argumentCheck(fl_argData, fl_apiInfo, callbackContext)

      if (!fl_argCheckResult.first) {
        return fl_result
      }

      var fl_argCheck_data = fl_argCheckResult.second
  
      // ターゲットコントローラ取得＆存在チェック
      val fl_target = fl_argCheck_data["target"] as String
      val fl_targetController = errorCheck_GetTargetController(fl_target, fl_apiInfo, callbackContext)

      if (fl_targetController == null) {
        return fl_result
      }
  
      // メイン処理実行
      CoroutineScope(Dispatchers.Default).async {
        EntrypointShowPlayer(fl_targetController, this@VideoPlayer_CordovaEntryPoint, objectRef(fl_apiInfo), callbackContext)()
      }
      fl_result = true
    }
    catch (e: Exception) {
      // 例外発生時のエラーログ
      Log.e(fl_logPrefix, "Exception : $e")
      callbackContext.error(
              Common_Utils.createCordovaCallbackResponce(
                      VideoPlayer_Content.ErrorCode.Exception,
                      fl_apiInfo,
                      "$e"
              )
      )
      return fl_result
    }
    finally {
      fl_finishLog()
    }

    return fl_result
  }

  private fun entrypoint_exitPlayer(data: JSONArray, callbackContext: CallbackContext): Boolean {
    // Ends one player. The whole argument map goes to the exitPlayer helper, so any options beyond
    // target reach it unchanged. This method does not remove the controller from
    // m_targetControllerList.
    val fl_methodName = "ep_exitPlayer"
    var fl_result = false
    val fl_logPrefix = Common_Utils.createLogHeader(s_ClassName, fl_methodName)
    Log.d(fl_logPrefix, "start - [" + Thread.currentThread().name + "]")
    var fl_finishLog = {
      Log.d(fl_logPrefix, "end [" + fl_result + "]")
    }
    var fl_apiInfo = VideoPlayer_Content.APIInfo.ExitPlayer

    try {
      // 初期化エラーチェック
      if (!errorCheck_Init(fl_apiInfo, callbackContext)) {
        return fl_result
      }
  
      // データ長エラーチェック
      if (!errorCheck_DataLength(
          data,
        fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // データタイプエラーチェック
      if (!errorCheck_DataType(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // 引数チェック
      val fl_argData = data.get(0) as JSONObject
      val fl_argCheckResult =
        VideoPlayer_ArgumentCheck.argumentCheck(fl_argData, fl_apiInfo, callbackContext)
  
      if (!fl_argCheckResult.first) {
        return fl_result
      }
  
      var fl_argCheck_data = fl_argCheckResult.second
  
      // ターゲットコントローラ取得＆存在チェック
      val fl_target = fl_argCheck_data["target"] as String
      val fl_targetController = errorCheck_GetTargetController(fl_target, fl_apiInfo, callbackContext)

      if (fl_targetController == null) {
        return fl_result
      }
  
      // メイン処理実行
      CoroutineScope(Dispatchers.Default).async {
        exitPlayer(fl_targetController, callbackContext, objectRef(fl_apiInfo), booleanRef(fl_result), this@VideoPlayer_CordovaEntryPoint, fl_argCheck_data)

      }
      fl_result = true
    }
    catch (e: Exception) {
      // 例外発生時のエラーログ
      Log.e(fl_logPrefix, "Exception : $e")
      callbackContext.error(
        Common_Utils.createCordovaCallbackResponce(
          VideoPlayer_Content.ErrorCode.Exception,
          fl_apiInfo,
          "$e"
        )
      )
      fl_result = false
      return fl_result
    }
    finally {
      fl_finishLog()
    }

    return fl_result
  }

    // Entry points that start player actions: change rate, head seek,
    // backward and forward. Each one runs its checks, then starts work in a coroutine.

    //-------------------------
    // Entry Point
    //-------------------------

    private fun entrypoint_changeRatePlayer(args: JSONArray, callbackContext: CallbackContext): Boolean {
        // ret holds each check's result in turn. It stays false on every early return and becomes
        // true only after the coroutine has been started.
        var ret: Boolean = false
        val TAG: String = Common_Utils.createLogHeader(s_ClassName, "ep_changeRatePlayer")
//        エントリポイントが呼ばれた、ログ(開始：スレッド名)
        Log.d(TAG, "start - [${Thread.currentThread().name}]")
        val apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.ChangeRatePlayer

        try {

            // 初期化チェック
            ret = errorCheck_Init(apiInfo, callbackContext)
            if (!ret) {
                return false
            }

            // 引数個数チェック
            ret = errorCheck_DataLength(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            //引数型チェック
            ret = errorCheck_DataType(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            // 引数取得
            // 引数個数チェック(0) は、引数型チェック内で確認済み
            val arg: JSONObject = args.get(0) as JSONObject
            // argumentCheckで、JSONの格納値チェックを実施
            val pJson = VideoPlayer_ArgumentCheck.argumentCheck(arg, apiInfo, callbackContext)
            ret = pJson.first
            if(!ret){
                return false
            }
            val arrayJson = pJson.second
            // target is a single player ID. Every early return above follows a check that has
            // already answered the callback.
            val targetGUID: String = arrayJson["target"] as String
            // 対象となるController(・・・簡易版)
            val target_controller: TargetController?
            target_controller = errorCheck_GetTargetController(targetGUID, apiInfo, callbackContext)
            if(target_controller == null){
                ret = false
                return false
            }

            // コルーチン定義
            CoroutineScope(Dispatchers.Default).async {

                //コルーチン内処理
                try {


                    // 非同期処理完了返却・・・成功レスポンス
                    // The response is sent only after the rate change finishes; the "rate" value
                    // must be a Double, or the cast throws inside the helper.
                    EntrypointChangeRatePlayer(target_controller, callbackContext, objectRef(apiInfo), booleanRef(ret), arrayJson, this@VideoPlayer_CordovaEntryPoint)()
                    // The catch that follows drops any exception thrown by the helper. It never
                    // reaches the outer catch, which finished when this method returned.
                    return@async
                } catch (ex: Exception) {
                    //コルーチン内処理失敗
                }
            }

            //成功
            ret = true

        } catch (ex: Exception) {
            // Exceptionハンドリング・・・ログ(Exception)
            Log.e(TAG, "Exception : $ex")
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    ex.toString()
                )
            )
            ret = false
        } finally {
            // 終了ログ
            Log.d(TAG, "end [$ret]")
        }
        return ret
    }

    /**
     * Runs the headSeekPlayer helper for one player. Checks and coroutine handling match
     * changeRatePlayer, but no argument beyond target is passed on.
     */
    private fun entrypoint_headSeekPlayer(args: JSONArray, callbackContext: CallbackContext): Boolean {
        var ret: Boolean = false
        val TAG: String = Common_Utils.createLogHeader(s_ClassName, "ep_headSeekPlayer")
//        エントリポイントが呼ばれた、ログ(開始：スレッド名)
        Log.d(TAG, "start - [${Thread.currentThread().name}]")
        val apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.HeadSeekPlayer

        try {

            // 初期化チェック
            ret = errorCheck_Init(apiInfo, callbackContext)
            if (!ret) {
                return false
            }

            // 引数個数チェック
            ret = errorCheck_DataLength(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            //引数型チェック
            ret = errorCheck_DataType(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            // 引数取得
            // 引数個数チェック(0) は、引数型チェック内で確認済み
            val arg: JSONObject = args.get(0) as JSONObject
            // argumentCheckで、JSONの格納値チェックを実施
            val pJson = VideoPlayer_ArgumentCheck.argumentCheck(arg, apiInfo, callbackContext)
            ret = pJson.first
            if(!ret){
                return false
            }
            val arrayJson = pJson.second
            val targetGUID: String = arrayJson["target"] as String
            // 対象となるController(・・・簡易版)
            val target_controller: TargetController?
            target_controller = errorCheck_GetTargetController(targetGUID, apiInfo, callbackContext)
            if(target_controller == null){
                ret = false
                return false
            }

            // コルーチン定義
            CoroutineScope(Dispatchers.Default).async {

                //コルーチン内処理
                try {


                    // 非同期処理完了返却・・・成功レスポンス
                    // As in change rate, the response goes out after the head seek.
                    headSeekPlayer(target_controller, callbackContext, objectRef(apiInfo), booleanRef(ret), this@VideoPlayer_CordovaEntryPoint)
                    // As in changeRatePlayer, any helper exception ends in the empty catch that
                    // follows.
                    return@async
                } catch (ex: Exception) {
                    //コルーチン内処理失敗
                }
            }

            //成功
            ret = true

        } catch (ex: Exception) {
            // Exceptionハンドリング・・・ログ(Exception)
            Log.e(TAG, "Exception : $ex")
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    ex.toString()
                )
            )
            ret = false
        } finally {
            // 終了ログ
            Log.d(TAG, "end [$ret]")
        }
        return ret
    }

    /**
     * Backward runs backwardPlayer, which seeks the current position back.
     */
    private fun entrypoint_backwardPlayer(args: JSONArray, callbackContext: CallbackContext): Boolean {
        var ret: Boolean = false
        val TAG: String = Common_Utils.createLogHeader(s_ClassName, "ep_backwardPlayer")
//        エントリポイントが呼ばれた、ログ(開始：スレッド名)
        Log.d(TAG, "start - [${Thread.currentThread().name}]")
        val apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.BackwardPlayer

        try {

            // 初期化チェック
            ret = errorCheck_Init(apiInfo, callbackContext)
            if (!ret) {
                return false
            }

            // 引数個数チェック
            ret = errorCheck_DataLength(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            //引数型チェック
            ret = errorCheck_DataType(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            // 引数取得
            // 引数個数チェック(0) は、引数型チェック内で確認済み
            val arg: JSONObject = args.get(0) as JSONObject
            // argumentCheckで、JSONの格納値チェックを実施
            val pJson = VideoPlayer_ArgumentCheck.argumentCheck(arg, apiInfo, callbackContext)
            ret = pJson.first
            if(!ret){
                return false
            }
            val arrayJson = pJson.second
            val targetGUID: String = arrayJson["target"] as String
            // 対象となるController(・・・簡易版)
            val target_controller: TargetController?
            target_controller = errorCheck_GetTargetController(targetGUID, apiInfo, callbackContext)
            if(target_controller == null){
                ret = false
                return false
            }

            // コルーチン定義
            CoroutineScope(Dispatchers.Default).async {

                //コルーチン内処理
                try {


                    // 非同期処理完了返却・・・成功レスポンス
                    // Seeking back is the only thing that sets this apart from forward; the
                    // response is sent after the seek.
                    backwardPlayer(target_controller, callbackContext, objectRef(apiInfo), booleanRef(ret))
                    // backwardPlayer is the only one of these seek helpers not handed this plugin
                    // instance. Like the others, anything it throws is caught and dropped just
                    // below.
                    return@async
                } catch (ex: Exception) {
                    //コルーチン内処理失敗
                }
            }

            //成功
            ret = true

        } catch (ex: Exception) {
            // Exceptionハンドリング・・・ログ(Exception)
            Log.e(TAG, "Exception : $ex")
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    ex.toString()
                )
            )
            ret = false
        } finally {
            // 終了ログ
            Log.d(TAG, "end [$ret]")
        }
        return ret
    }

    /**
     * Forward runs forwardPlayer, which seeks the current position forward.

     */
    private fun entrypoint_forwardPlayer(args: JSONArray, callbackContext: CallbackContext): Boolean {
        var ret: Boolean = false
        val TAG: String = Common_Utils.createLogHeader(s_ClassName, "ep_forwardPlayer")
//        エントリポイントが呼ばれた、ログ(開始：スレッド名)
        Log.d(TAG, "start - [${Thread.currentThread().name}]")
        val apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.ForwardPlayer

        try {

            // 初期化チェック
            ret = errorCheck_Init(apiInfo, callbackContext)
            if (!ret) {
                return false
            }

            // 引数個数チェック
            ret = errorCheck_DataLength(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            //引数型チェック
            ret = errorCheck_DataType(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            // 引数取得
            // 引数個数チェック(0) は、引数型チェック内で確認済み
            val arg: JSONObject = args.get(0) as JSONObject
            // argumentCheckで、JSONの格納値チェックを実施
            val pJson = VideoPlayer_ArgumentCheck.argumentCheck(arg, apiInfo, callbackContext)
            ret = pJson.first
            if(!ret){
                return false
            }
            val arrayJson = pJson.second
            val targetGUID: String = arrayJson["target"] as String
            // 対象となるController(・・・簡易版)
            val target_controller: TargetController?
            target_controller = errorCheck_GetTargetController(targetGUID, apiInfo, callbackContext)
            if(target_controller == null){
                ret = false
                return false
            }

            // コルーチン定義
            CoroutineScope(Dispatchers.Default).async {

                //コルーチン内処理
                try {


                    // 非同期処理完了返却・・・成功レスポンス
                    // The response is sent after the seek, as in the other entry points.
                    forwardPlayer(target_controller, callbackContext, objectRef(apiInfo), booleanRef(ret), this@VideoPlayer_CordovaEntryPoint)
                    // Same exception handling: the catch that follows drops anything the helper
                    // throws.
                    return@async
                } catch (ex: Exception) {
                    //コルーチン内処理失敗
                }
            }

            //成功
            ret = true

        } catch (ex: Exception) {
            // Exceptionハンドリング・・・ログ(Exception)
            Log.e(TAG, "Exception : $ex")
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    ex.toString()
                )
            )
            ret = false
        } finally {
            // 終了ログ
            Log.d(TAG, "end [$ret]")
        }
        return ret
    }

    // Cordova entry points of the video player plugin. Each entry point validates its input,
    // runs the work on a background scope and logs its start and end.

    //
    // API - GetPlayerCurrentTime
    //
    private fun entrypoint_getPlayerCurrentTime(data: JSONArray, callbackContext: CallbackContext): Boolean {
        // function name
        val functionName = "ep_getPlayerCurrentTime"
        // header log
        val logHeader = Common_Utils.createLogHeader(s_ClassName, functionName)
        // start log
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        // api info
        val apiInfo: APIInfo = APIInfo.GetPlayerCurrentTime
        // result
        var ret = false
        // Only validates the call and starts the getPlayerCurrentTime helper on a background
        // coroutine; that helper receives the callback.
        try {
            // error check
            // - init
            if (!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            // - data length
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            // - data type
            if (!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }
            // argument check
            val checkResult = VideoPlayer_ArgumentCheck.argumentCheck(data[0] as JSONObject, apiInfo, callbackContext)
            if (!checkResult.first) {
                return false
            }
            // Parsed arguments as a map; only target is read here.
            val objArgs: Map<String, Any?> = checkResult.second
            // - target
            val controller: TargetController = errorCheck_GetTargetController(objArgs["target"] as String, apiInfo, callbackContext) ?: return false
            // target controller thread start
            CoroutineScope(Dispatchers.Default).async {
                getPlayerCurrentTime(controller, callbackContext, objectRef(apiInfo), booleanRef(ret), this@VideoPlayer_CordovaEntryPoint)
            }
            ret = true
        } catch (ex: Exception) {
            // exception log
            Log.e(logHeader, "Exception : $ex")
            // cordova error
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(ErrorCode.Exception, apiInfo, ex.toString()))
            ret = false
        } finally {
            Log.d(logHeader, "end [$ret]")
        }
        // ret
        return ret
    }

    //
    // API - SetPlayerCurrentTime
    //
    private fun entrypoint_setPlayerCurrentTime(data: JSONArray, callbackContext: CallbackContext): Boolean {
        // function name
        val functionName = "ep_setPlayerCurrentTime"
        // header log
        val logHeader = Common_Utils.createLogHeader(s_ClassName, functionName)
        // start log
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        // api info
        val apiInfo: APIInfo = APIInfo.SetPlayerCurrentTime
        // result
        var ret = false
        // Validates target and hands the whole argument map to PlayerCurrentTimeAction, whose
        // execute runs on a background coroutine with the callback.
        try {
            // error check
            // - init
            if (!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            // - data length
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            // - data type
            if (!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }
            // argument check
            val checkResult = VideoPlayer_ArgumentCheck.argumentCheck(data[0] as JSONObject, apiInfo, callbackContext)
            if (!checkResult.first) {
                return false
            }
            val objArgs: Map<String, Any?> = checkResult.second
            // - target
            val controller: TargetController = errorCheck_GetTargetController(objArgs["target"] as String, apiInfo, callbackContext) ?: return false
            // target controller thread start
            CoroutineScope(Dispatchers.Default).async {
                PlayerCurrentTimeAction(controller, callbackContext, objectRef(apiInfo), booleanRef(ret), objArgs, this@VideoPlayer_CordovaEntryPoint).execute()
            }
            ret = true
        } catch (ex: Exception) {
            // exception log
            Log.e(logHeader, "Exception : $ex")
            // cordova error
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(ErrorCode.Exception, apiInfo, ex.toString()))
            ret = false
        } finally {
            Log.d(logHeader, "end [$ret]")
        }
        // ret
        return ret
    }

    //
    // API - AddPlayerCurrentTimeListener
    //
    private fun entrypoint_addPlayerCurrentTimeListener(data: JSONArray, callbackContext: CallbackContext): Boolean {
        // function name
        val functionName = "ep_addPlayerCurrentTimeListener"
        // header log
        val logHeader = Common_Utils.createLogHeader(s_ClassName, functionName)
        // start log
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        // api info
        val apiInfo: APIInfo = APIInfo.AddPlayerCurrentTimeListener
        // result
        var ret = false
        // Starts addPlayerCurrentTimeListener for one player with the whole argument map. Unlike
        // the neighbouring helpers, it is not given this plugin instance.
        try {
            // error check
            // - init
            if (!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            // - data length
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            // - data type
            if (!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }
            // argument check
            val checkResult = VideoPlayer_ArgumentCheck.argumentCheck(data[0] as JSONObject, apiInfo, callbackContext)
            if (!checkResult.first) {
                return false
            }
            val objArgs: Map<String, Any?> = checkResult.second
            // - target
            val controller: TargetController = errorCheck_GetTargetController(objArgs["target"] as String, apiInfo, callbackContext) ?: return false
            // target controller thread start
            CoroutineScope(Dispatchers.Default).async {
                addPlayerCurrentTimeListener(controller, callbackContext, objectRef(apiInfo), booleanRef(ret), objArgs)
            }
            ret = true
        } catch (ex: Exception) {
            // exception log
            Log.e(logHeader, "Exception : $ex")
            // cordova error
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(ErrorCode.Exception, apiInfo, ex.toString()))
            ret = false
        } finally {
            Log.d(logHeader, "end [$ret]")
        }
        // ret
        return ret
    }

    //
    // API - GetMovieDuration
    //
    private fun entrypoint_getMovieDuration(data: JSONArray, callbackContext: CallbackContext): Boolean {
        // function name
        val functionName = "ep_getMovieDuration"
        // header log
        val logHeader = Common_Utils.createLogHeader(s_ClassName, functionName)
        // start log
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        // api info
        val apiInfo: APIInfo = APIInfo.GetMovieDuration
        // result
        var ret = false
        // The movie can be named in two ways. With a url argument the request goes to
        // getMovieDurationFileAction with the FileService. Without url, target must name a running
        // player, and getMovieDurationPlayerAction is used.
        try {
            // error check
            // - init
            if (!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            // - data length
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            // - data type
            if (!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }
            // argument check
            val checkResult: Pair<Boolean, Map<String, Any?>> = VideoPlayer_ArgumentCheck.argumentCheck(data[0] as JSONObject, apiInfo, callbackContext)
            if (!checkResult.first) {
                return false
            }
            // The url test below decides the branch: a non-null url wins even if a target is also
            // given.
            val objArgs: Map<String, Any?> = checkResult.second
            // target, url selector
            if (objArgs["url"] as String? != null) {
                // url

                // service thread start
                val fileService = m_fileService
                // A missing FileService answers sendError and returns false. Otherwise the
                // file-based lookup is started on a Default coroutine and the check passes.
                if (fileService == null || CoroutineScope(Dispatchers.Default).async { getMovieDurationFileAction(fileService, objArgs, callbackContext, objectRef(apiInfo), this@VideoPlayer_CordovaEntryPoint) } == null) {
                    sendError(apiInfo, callbackContext)
                    return false
                }
            } else {
                // target

                // - target
                val controller: TargetController = errorCheck_GetTargetController(objArgs["target"] as String, apiInfo, callbackContext) ?: return false
                // target controller thread start
                CoroutineScope(Dispatchers.Default).async { getMovieDurationPlayerAction(controller, callbackContext, objectRef(apiInfo), booleanRef(ret), this@VideoPlayer_CordovaEntryPoint) }

            }
            ret = true
        } catch (ex: Exception) {
            // exception log
            Log.e(logHeader, "Exception : $ex")
            // cordova error
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(ErrorCode.Exception, apiInfo, ex.toString()))
            ret = false
        } finally {
            Log.d(logHeader, "end [$ret]")
        }
        // ret
        return ret
    }

    /**
     * Sets the volume of one player. The log header string is the receiver of apply, so this
     * inside the block is that tag and the Log calls use it, while the check methods still resolve
     * to the plugin. do { } while (false) lets each failed check break to the shared finally with
     * ret still false.
     */
    private fun entrypoint_setPlayerVolume(data: JSONArray, callbackContext: CallbackContext): Boolean
	{
		var ret = false
		val methodName = "ep_setPlayerVolume"
		Common_Utils.createLogHeader(s_ClassName, methodName).apply {
			Log.d(this, "start - [${Thread.currentThread().name}]")
			val apiInfo = VideoPlayer_Content.APIInfo.SetPlayerVolume
			try {
				do
				{
					if(!errorCheck_Init(apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataLength(data, apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataType(data, apiInfo, callbackContext))
                    {
                        break
                    }

					val jsonObject_Arg = data.get(0) as JSONObject
					// A failed argument check breaks out after argumentCheck has replied.
					val (result, map) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject_Arg, apiInfo, callbackContext)
					if (!result)
					{
						break
					}

					// ターゲット
                    val target = map["target"] as String
					// ?: break leaves the loop when the target is unknown;
					// errorCheck_GetTargetController has already answered.
					val targetController = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: break

					CoroutineScope(Dispatchers.Default).async{
						// The volume must arrive as a Double; the helper answers through callbackContext
						// once the volume has been set.
						PlayerVolumeAction(targetController, callbackContext, objectRef(apiInfo), booleanRef(ret), map, this@VideoPlayer_CordovaEntryPoint).execute()
					}

					ret = true
				}while(false)
			}
			catch(e: Exception)
			{
				Log.e(this, "Exception : $e")
				callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
			}
			finally
			{
				Log.d(this, "end [$ret]")
			}
		}

		return ret
	}

	/**
	 * Reports type, status, playback rate, volume and camera and microphone use for one target. An
	 * unknown target is not an error here: it answers success with type none and zero or false
	 * defaults. For a known player, getNativePlayerStatusAction fills the values in on a
	 * background coroutine.
	 */
	private fun entrypoint_getNativePlayerStatus(data: JSONArray, callbackContext: CallbackContext): Boolean
	{
		var ret = false
		val methodName = "ep_getNativePlayerStatus"
		Common_Utils.createLogHeader(s_ClassName, methodName).apply {
			Log.d(this, "start - [${Thread.currentThread().name}]")
			val apiInfo = VideoPlayer_Content.APIInfo.GetNativePlayerStatus
			try {
				do
				{
					if(!errorCheck_Init(apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataLength(data, apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataType(data, apiInfo, callbackContext))
					{
						break
					}

					val jsonObject_Arg = data.get(0) as JSONObject
					val (result, map) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject_Arg, apiInfo, callbackContext)
					if (!result)
					{
						break
					}

					// ターゲット
					val target = map["target"] as String
					// isSendCallback is false because a missing controller must not produce an
					// error; the defaults below are sent as a normal answer.
					val targetController = errorCheck_GetTargetController(target, apiInfo, callbackContext, false)
					// Defaults sent when no player exists: type none, an empty status, rate and
					// volume 0, and camera and microphone false, all as strings.
					var type = "none"
					var status = ""
					var playbackRate = "0"
					var volume = "0"
					var useCamera = "false"
					var useMicrophone = "false"

					if(targetController == null)
					{
						// CordovaWebViewにplayerが存在していない場合
						sendGetStatusSuccess(callbackContext, apiInfo, type, status, playbackRate, volume, useCamera, useMicrophone)
						// Returns from the whole method through the inline apply. finally still
						// runs and logs ret, which is still false at this point.
						return true
					}

					// The helper receives writable holders seeded with the defaults above, along
					// with the callback and the APIInfo holder.
					CoroutineScope(Dispatchers.Default).async {
						// Starting and failed players report "startup" or "error"; a camera reports
						// "run" with ",recording" and ",streaming" added, a video its player status.
						getNativePlayerStatusAction(targetController, objectRef(status), objectRef(type), objectRef(useCamera), objectRef(useMicrophone), objectRef(playbackRate), objectRef(volume), callbackContext, objectRef(apiInfo))
					}

					ret = true
				}while(false)
			}
			catch(e: Exception)
			{
				Log.e(this, "Exception : $e")
				callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
			}
			finally
			{
				Log.d(this, "end [$ret]")
			}
		}

		return ret
	}

	/**
	 * Serves three actions (touch began, move and end), choosing the APIInfo from the action name
	 * with began as the default. The listener is set on the view controller with the raw callback,
	 * no m_callbackList entry is made, and a success keeps the callback open for later touch
	 * events.
	 */
	private fun entrypoint_addTouchActions(action: String, data: JSONArray, callbackContext: CallbackContext): Boolean
	{
		var ret = false
		val methodName = "ep_addTouchActions"
		Common_Utils.createLogHeader(s_ClassName, methodName).apply {
			Log.d(this, "start - [${Thread.currentThread().name}] action[$action]")
			// Default for addTouchBeganEventListener; the two other action names replace it below.
			var apiInfo = VideoPlayer_Content.APIInfo.AddTouchBeganEventListener
			try {
				do
				{
					if(action == "addTouchMoveEventListener"){
						apiInfo = VideoPlayer_Content.APIInfo.AddTouchMoveEventListener
					}
					else if(action == "addTouchEndEventListener") {
						apiInfo = VideoPlayer_Content.APIInfo.AddTouchEndEventListener
					}

					if(!errorCheck_Init(apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataLength(data, apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataType(data, apiInfo, callbackContext))
					{
						break
					}

					val jsonObject_Arg = data.get(0) as JSONObject
					val (result, map) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject_Arg, apiInfo, callbackContext)
					if (!result)
					{
						break
					}

					// ターゲット
                    val target = map["target"] as String
					val targetController = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: break

					// addTouchEventListener returns whether the listener was set. On true, an OK
					// result with keepCallback is sent so that events can follow on the same
					// callback.
					if(targetController.m_viewController.addTouchEventListener(callbackContext, apiInfo))
					{
						callbackContext.sendPluginResult(
							PluginResult(
							PluginResult.Status.OK, Common_Utils.createCordovaCallbackResponce(
								VideoPlayer_Content.ErrorCode.Success,
								apiInfo,
								null
							)
						).apply{setKeepCallback(true)})
						ret = true
					}
					else
					{
						// A refused listener answers sendError, ret stays false, and execute
						// returns false.
						sendError(apiInfo, callbackContext)
					}
				}while(false)
			}
			catch(e: Exception)
			{
				Log.e(this, "Exception : $e")
				callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
			}
			finally
			{
				Log.d(this, "end [$ret]")
			}
		}

		return ret
	}

	/**
	 * Adds a touch listener for the drawing layer of one player. Unlike addTouchActions, it adds
	 * an m_callbackList entry and gives the view controller a CordovaEntrypointApiCallback, so
	 * events are sent through sendCallback.
	 */
	private fun entrypoint_addDrawingTouchEventListener(data: JSONArray, callbackContext: CallbackContext): Boolean
	{
		var ret = false
		val methodName = "ep_addDrawingTouchEventListener"
		Common_Utils.createLogHeader(s_ClassName, methodName).apply {
			Log.d(this, "start - [${Thread.currentThread().name}]")
			val apiInfo = VideoPlayer_Content.APIInfo.AddDrawingTouchEventListener
			try {
				do
				{
					if(!errorCheck_Init(apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataLength(data, apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataType(data, apiInfo, callbackContext))
					{
						break
					}

					val jsonObject_Arg = data.get(0) as JSONObject
					val (result, map) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject_Arg, apiInfo, callbackContext)
					if (!result)
					{
						break
					}

					// ターゲット
                    val target = map["target"] as String
					val targetController = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: break

					// None skips the duplicate check. A second call for the same target adds a
					// second entry with the same key, and key lookups then find the first one.
					// addCallback with None fails only if it throws.
					if(!addCallback(apiInfo, callbackContext, DuplicateBlockType.None, targetController.m_id + "_" + apiInfo.action))
					{
						break
					}

					// options may be null. On success the first reply keeps the callback open, and
					// later events travel through the CordovaEntrypointApiCallback, which relies
					// on the entry added above being present.
					if(targetController.m_viewController.addTouchEventListener(callbackContext, apiInfo, CordovaEntrypointApiCallback(apiInfo, callbackContext), map["options"] as Map<String,Any>?))
					{
						callbackContext.sendPluginResult(
							PluginResult(
								PluginResult.Status.OK, Common_Utils.createCordovaCallbackResponce(
									VideoPlayer_Content.ErrorCode.Success,
									apiInfo,
									null
								)
							).apply{setKeepCallback(true)})
						ret = true
					}
					else
					{
						// A refused listener answers sendError directly; the entry added above
						// stays in the list.
						sendError(apiInfo, callbackContext)
					}
				}while(false)
			}
			catch(e: Exception)
			{
				Log.e(this, "Exception : $e")
				callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
			}
			finally
			{
				Log.d(this, "end [$ret]")
			}
		}

		return ret
	}


    /// EntryPoint ピンチアクション実行可能設定 ///
    private fun entrypoint_enableZoomNativePlayerDisplayWithPinchGesture(data: JSONArray, callbackContext: CallbackContext): Boolean{
        // Turns pinch zoom on or off for one player; addZoomAction receives the enable flag
        // together with the callback and the APIInfo.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_enableZoomNativePlayerDisplayWithPinchGesture")
        Log.d(logHeader, "start - [${Thread.currentThread().getName()}]")
        val apiInfo = VideoPlayer_Content.APIInfo.EnableZoomNativePlayerDisplayWithPinchGesture
        var isSuccess = false
        try {
            // Each check returns early after sending its own reply.
            if(!errorCheck_Init(apiInfo, callbackContext)) return false
            if(!errorCheck_DataLength(data, apiInfo, callbackContext)) return false
            if(!errorCheck_DataType(data, apiInfo, callbackContext)) return false
            val argumentCheckResult = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if(!argumentCheckResult.first) return false
            val parsedArgument = argumentCheckResult.second
            
            val targetController = errorCheck_GetTargetController(parsedArgument["target"] as String, apiInfo, callbackContext) ?: return false
            
            if(!targetController.m_viewController.addZoomAction(parsedArgument["enable"] as Boolean, callbackContext, apiInfo)) {
                sendError(apiInfo, callbackContext)
                return false
            }
            
            // The reply depends on the state after the call. With zoom off, the callback is closed
            // by a single success; with zoom on, an OK result with keepCallback leaves it open for
            // later replies.
            if( !targetController.m_viewController.isZoomEnable() ) {
                sendSuccess(apiInfo, callbackContext)
            }
            else{
                val successResponce = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Success, apiInfo, null)
                val result = PluginResult(PluginResult.Status.OK, successResponce)
                result.setKeepCallback(true)
                callbackContext.sendPluginResult(result)
            }
            isSuccess = true
        }
        catch(e: Exception){
            Log.e(logHeader, "Exception : ${e}")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
            return false
        }
        finally{
            Log.d(logHeader, "end [${isSuccess}]")
        }
        
        // Returns true on every path that reached the reply; failures return false earlier or from
        // the catch.
        return true
    }
    
    /// EntryPoint ドラッグアクション実行可能設定 ///
    private fun entrypoint_enableMoveNativePlayerDisplayWithDrag(data: JSONArray, callbackContext: CallbackContext): Boolean{
        // Turns drag-to-move on or off for one player through addDragAction.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_enableMoveNativePlayerDisplayWithDrag")
        Log.d(logHeader, "start - [${Thread.currentThread().getName()}]")
        val apiInfo = VideoPlayer_Content.APIInfo.EnableMoveNativePlayerDisplayWithDrag
        var isSuccess = false
        try {
            if(!errorCheck_Init(apiInfo, callbackContext)) return false
            if(!errorCheck_DataLength(data, apiInfo, callbackContext)) return false
            if(!errorCheck_DataType(data, apiInfo, callbackContext)) return false
            val argumentCheckResult = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if(!argumentCheckResult.first) return false
            val parsedArgument = argumentCheckResult.second
            
            val targetController = errorCheck_GetTargetController(parsedArgument["target"] as String, apiInfo, callbackContext) ?: return false
            val viewController = targetController.m_viewController
            
            if(!viewController.addDragAction(parsedArgument["enable"] as Boolean, callbackContext, apiInfo)) {
                sendError(apiInfo, callbackContext)
                return false
            }
            
            // Disabling closes the callback with a plain success. Enabling keeps it open and adds
            // displayPosition from the main reactive view; without such a view, the fallback x and
            // y are the strings 0.0.
            if( parsedArgument["enable"] as Boolean == false ) {
                sendSuccess(apiInfo, callbackContext)
            }
            else{
                val successResponce = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Success, apiInfo, null,
                    Common_Utils.AddtionalCallback_Object("displayPosition", viewController.getMainReactiveView()?.getDisplayPosition() ?: mapOf(
"x" to "0.0", "y" to "0.0")))
                val result = PluginResult(PluginResult.Status.OK, successResponce)
                result.setKeepCallback(true)
                callbackContext.sendPluginResult(result)
            }
            isSuccess = true

        }
        catch(e: Exception){
            Log.e(logHeader, "Exception : ${e}")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
            return false
        }
        finally{
            Log.d(logHeader, "end [${isSuccess}]")
        }
        
        return true
    }
    
    /// EntryPoint 位置リセット設定 ///
    private fun entrypoint_enableResetNativePlayerDisplayWithDoubleTap(data: JSONArray, callbackContext: CallbackContext): Boolean{
        // Turns double-tap reset on or off. Unlike pinch and drag, it also passes the optional
        // options map to addDoubleTapAction.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_enableResetNativePlayerDisplayWithDoubleTap")
        Log.d(logHeader, "start - [${Thread.currentThread().getName()}]")
        val apiInfo = VideoPlayer_Content.APIInfo.EnableResetNativePlayerDisplayWithDoubleTap
        var isSuccess = false
        try {
            if(!errorCheck_Init(apiInfo, callbackContext)) return false
            if(!errorCheck_DataLength(data, apiInfo, callbackContext)) return false
            if(!errorCheck_DataType(data, apiInfo, callbackContext)) return false
            val argumentCheckResult = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if(!argumentCheckResult.first) return false
            val parsedArgument = argumentCheckResult.second
            
            val targetController = errorCheck_GetTargetController(parsedArgument["target"] as String, apiInfo, callbackContext) ?: return false
            val viewController = targetController.m_viewController
            
            if(!viewController.addDoubleTapAction(parsedArgument["enable"] as Boolean, parsedArgument["options"] as Map<String, Any>?, callbackContext, apiInfo)) {
                sendError(apiInfo, callbackContext)
                return false
            }
            
            // As with drag: off closes the callback, and on keeps it open with a plain success
            // reply.
            if( parsedArgument["enable"] as Boolean == false ) {
                sendSuccess(apiInfo, callbackContext)
            }
            else{
                val successResponce = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Success, apiInfo, null)
                val result = PluginResult(PluginResult.Status.OK, successResponce)
                result.setKeepCallback(true)
                callbackContext.sendPluginResult(result)
            }
            isSuccess = true
            
        }
        catch(e: Exception){
            Log.e(logHeader, "Exception : ${e}")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
            return false
        }
        finally{
            Log.d(logHeader, "end [${isSuccess}]")
        }
        
        return true
    }
    
    /// ドローレスポンス共通処理 ///
    /**
     *  ドローAPIのレスポンス（作成成功時）に対して、API毎の様々な表示オプション（追加アクション登録等、インタラクティブな要素に必要な処理）を実装します。
     *  
     *  @param[params APIの呼び出し引数。引数の種類、とるACTIONによって引数の内容は変動します]
     */
    fun drawResponceSet(targetController: TargetController, apiInfo: VideoPlayer_Content.APIInfo, callbackContext: CallbackContext, result: Boolean, handleID: Long, params: Map<String, Any?>): Boolean{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "drawResponceSet")
        Log.d(logHeader, "start - [${Thread.currentThread().getName()}]")
        try{
            // A failed draw answers sendError, and no option is applied.
            if( !result ) {
                sendError(apiInfo, callbackContext)
                return false
            }
            else{
                /// options ///
                var isInteractive = false
                // enableTouchEvent has three states. Absent leaves the shape's touch handling as
                // it is, false clears it, and true registers it.
                var isEnableTouchEvent : Boolean? = params.get("options")?.let{ (it as Map<String, Any?>).get("enableTouchEvent") } as Boolean?
                if(isEnableTouchEvent != null){
                    if(isEnableTouchEvent == false){
                        // For false, the shape's touch callback is cleared and the entry keyed by
                        // the handle ID string alone is removed.
                        targetController.m_canvasController.updateTouchEvent(handleID, null)
                        this.removeCallback(handleID.toString())
                    }
                    else{
                        isInteractive = true
                        // For true, the entry key joins target, action and handle: target t1, an
                        // action value of drawRect and handle 5 give t1_drawRect_5. Delete
                        // replaces an earlier entry for that shape, then the canvas receives a
                        // callback that sends through sendCallback.
                        if( !this.addCallback(apiInfo, callbackContext, VideoPlayer_CordovaEntryPoint.DuplicateBlockType.Delete, "${targetController.m_id}_${apiInfo.action}_${handleID}") ){
                            Log.e(logHeader, "touchevent callbackの登録に失敗しました")
                            return false
                        }
                        targetController.m_canvasController.updateTouchEvent(handleID, CordovaEntrypointApiCallback(apiInfo, callbackContext))
                    }
                }
                // enableTextChangeEvent acts only when it is true; absent or false changes
                // nothing. Its key ends in _textChange, so the touch and text entries for one
                // shape stay separate.
                val isEnableTextChangeEvent : Boolean? = params.get("options")?.let{ (it as Map<String, Any?>).get("enableTextChangeEvent") } as Boolean?
                if( isEnableTextChangeEvent != null  && isEnableTextChangeEvent == true) {
                    if( !this.addCallback(apiInfo, callbackContext, VideoPlayer_CordovaEntryPoint.DuplicateBlockType.Delete, "${targetController.m_id}_${apiInfo.action}_${handleID}_textChange" ) ){
                        Log.e(logHeader, "textchange callbackの登録に失敗しました")
                        return false
                    }
                    targetController.m_canvasController.updateTextChangeEvent(handleID, CordovaEntrypointApiCallback(apiInfo, callbackContext))
                    isInteractive = true
                }
                /// return ///
                sendSuccess(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Success, apiInfo, null,
                    Common_Utils.AddtionalCallback_String("handleID", handleID.toString()) ), callbackContext, isInteractive)
                // The reply sent just before carries handleID as a string. It keeps the callback
                // open when either event was enabled, so events can reuse it; otherwise it is a
                // one-shot success.
                return true
            }
        }
        catch( e: Exception ){
            // An exception is only logged and false is returned, with no reply sent from here.
            // finally logs the result parameter, which is the draw outcome passed in, not this
            // method's return.
            Log.e(logHeader, "Exception : ${e}")
            return false
        }
        finally{
            Log.d(logHeader, "end [${result}]")
        }
    }

	// =========================================
	// ライン描画
	// line draw
	private fun entrypoint_drawLine(action : String, data : JSONArray, callbackContext : CallbackContext) : Boolean
	{
		// Draws a line or, for updateLine, updates one. Both share this code and differ only in
		// APIInfo.
		val logTag		= Common_Utils.createLogHeader(s_ClassName, "ep_drawLine")
		var result		= false
		Log.d(logTag, "start - [${Thread.currentThread().getName()}] action[${action}]")
		var apiInfo		= VideoPlayer_Content.APIInfo.DrawLine

		try
		{
			// Only the exact name updateLine switches to UpdateLine; every other action keeps
			// DrawLine.
			if (action == "updateLine")
			{
				apiInfo = VideoPlayer_Content.APIInfo.UpdateLine
			}

			// コントローラーが作られているかチェック
			if (errorCheck_Init(apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の数が正しいかチェック
			if (errorCheck_DataLength(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の型が正しいかチェック
			if (errorCheck_DataType(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数を解析
			// Parse arguments
			val dataArg			= data.get(0) as JSONObject
			val (check, params)	= VideoPlayer_ArgumentCheck.argumentCheck(dataArg, apiInfo, callbackContext)

			if (check == false)
			{
				return false
			}

			val getParams_Target = params["target"] as String

			// ターゲットのコントローラーを取得
			// Get controller of target
			val targetController = errorCheck_GetTargetController(getParams_Target, apiInfo, callbackContext)
			if (targetController == null)
			{
				return false
			}

			// コントローラーの Viewの作成待ち
			// Wait for Controller View creation
			targetController.viewCreateWait()

			// コントローラーを取得
			// Get Controller
			val m_canvasController		= targetController.m_canvasController


			// from, to and style are required maps, while options and handleID may be null; any
			// other type makes a cast throw into the catch. drawLine returns a pair of success
			// flag and handle ID, which drawResponceSet turns into the reply.
			val start		= params["from"] as Map<String, Any>
			val end			= params["to"] as Map<String, Any>
			val style		= params["style"] as Map<String, Any>
			val options		= params["options"] as Map<String, Any>?

			// 描画
			// draw
			val drawResult	= m_canvasController.drawLine(start, end, style, options, params["handleID"] as Long?)

			// 結果
			// result
			result = drawResponceSet(targetController, apiInfo, callbackContext, drawResult.first, drawResult.second, params)
		}
		catch(e : Exception)
		{
			// Exceptions are answered with an Exception response, and result stays false.
			Log.e(logTag, "Exception : ${e}")
			var message = e.toString()
			callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, message))
		}
		finally
		{
			Log.d(logTag, "end [${result}]")
		}
		return result
	}

	// =========================================
	// 四角形描画
	// Rectangle drawing
	private fun entrypoint_drawRect(action : String, data : JSONArray, callbackContext : CallbackContext) : Boolean
	{
		// Same flow as drawLine, for a rectangle given by origin and size maps, a rotation angle
		// and a style.
		val logTag		= Common_Utils.createLogHeader(s_ClassName, "ep_drawRect")
		var result		= false
		Log.d(logTag, "start - [${Thread.currentThread().getName()}] action[${action}]")
		var apiInfo		= VideoPlayer_Content.APIInfo.DrawRect

		try
		{
			if (action == "updateRect")
			{
				apiInfo = VideoPlayer_Content.APIInfo.UpdateRect
			}

			// コントローラーが作られているかチェック
			if (errorCheck_Init(apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の数が正しいかチェック
			if (errorCheck_DataLength(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の型が正しいかチェック
			if (errorCheck_DataType(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数を解析
			// Parse arguments
			val dataArg			= data.get(0) as JSONObject
			val (check, params)	= VideoPlayer_ArgumentCheck.argumentCheck(dataArg, apiInfo, callbackContext)

			if (check == false)
			{
				return false
			}

			val getParams_Target = params["target"] as String

			// ターゲットのコントローラーを取得
			// Get controller of target
			val targetController = errorCheck_GetTargetController(getParams_Target, apiInfo, callbackContext)
			if (targetController == null)
			{
				return false
			}

			// コントローラーの Viewの作成待ち
			// Wait for Controller View creation
			targetController.viewCreateWait()

			// コントローラーを取得
			// Get Controller
			val m_canvasController		= targetController.m_canvasController


			val origin		= params["origin"] as Map<String, Any>
			val size		= params["size"] as Map<String, Any>
			// rotationAngle must already be a Float in the parsed map. A Double there makes this
			// cast throw ClassCastException, which is answered as an Exception response.
			val angle		= params["rotationAngle"] as Float
			val style		= params["style"] as Map<String, Any>
			val options		= params["options"] as Map<String, Any>?

			// 描画
			// draw
			val drawResult	= m_canvasController.drawRect(origin, size, angle, style, options, params["handleID"] as Long?)

			// 結果
			// result
			result = drawResponceSet(targetController, apiInfo, callbackContext, drawResult.first, drawResult.second, params)
		}
		catch(e : Exception)
		{
			Log.e(logTag, "Exception : ${e}")
			var message = e.toString()
			callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, message))
		}
		finally
		{
			Log.d(logTag, "end [${result}]")
		}
		return result
	}

	// =========================================
	// 円弧線描画
	// draw Arc
	private fun entrypoint_drawArc(action : String, data : JSONArray, callbackContext : CallbackContext) : Boolean
	{
		// Same flow for an arc, given by an origin, a radius, start and end angles and a style.
		val logTag		= Common_Utils.createLogHeader(s_ClassName, "ep_drawArc")
		var result		= false
		Log.d(logTag, "start - [${Thread.currentThread().getName()}] action[${action}]")
		var apiInfo		= VideoPlayer_Content.APIInfo.DrawArc

		try
		{
			if (action == "updateArc")
			{
				apiInfo = VideoPlayer_Content.APIInfo.UpdateArc
			}

			// コントローラーが作られているかチェック
			if (errorCheck_Init(apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の数が正しいかチェック
			if (errorCheck_DataLength(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の型が正しいかチェック
			if (errorCheck_DataType(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数を解析
			// Parse arguments
			val dataArg			= data.get(0) as JSONObject
			val (check, params)	= VideoPlayer_ArgumentCheck.argumentCheck(dataArg, apiInfo, callbackContext)

			if (check == false)
			{
				return false
			}

			val getParams_Target = params["target"] as String

			// ターゲットのコントローラーを取得
			// Get controller of target
			val targetController = errorCheck_GetTargetController(getParams_Target, apiInfo, callbackContext)
			if (targetController == null)
			{
				return false
			}

			// コントローラーの Viewの作成待ち
			// Wait for Controller View creation
			targetController.viewCreateWait()

			// コントローラーを取得
			// Get Controller
			val m_canvasController		= targetController.m_canvasController


			val origin		= params["origin"] as Map<String, Any>
			// radius, startAngle and endAngle are cast to Float, so argumentCheck has to deliver
			// Float values for all three.
			val radius		= params["radius"] as Float
			val startAngle	= params["startAngle"] as Float
			val endAngle	= params["endAngle"] as Float
			val style		= params["style"] as Map<String, Any>
			val options		= params["options"] as Map<String, Any>?

			// 描画
			// draw
			val drawResult	= m_canvasController.drawArc(origin, radius, startAngle, endAngle, style, options, params["handleID"] as Long?)

			// 結果
			// result
			result = drawResponceSet(targetController, apiInfo, callbackContext, drawResult.first, drawResult.second, params)
		}
		catch(e : Exception)
		{
			Log.e(logTag, "Exception : ${e}")
			var message = e.toString()
			callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, message))
		}
		finally
		{
			Log.d(logTag, "end [${result}]")
		}
		return result
	}

	// =========================================
	// 楕円線描画
	// draw Oval
	private fun entrypoint_drawOval(action : String, data : JSONArray, callbackContext : CallbackContext) : Boolean
	{
		// Same flow for an oval, with the same argument shape as drawRect.
		val logTag		= Common_Utils.createLogHeader(s_ClassName, "ep_drawOval")
		var result		= false
		Log.d(logTag, "start - [${Thread.currentThread().getName()}] action[${action}]")
		var apiInfo		= VideoPlayer_Content.APIInfo.DrawOval

		try
		{
			if (action == "updateOval")
			{
				apiInfo = VideoPlayer_Content.APIInfo.UpdateOval
			}

			// コントローラーが作られているかチェック
			if (errorCheck_Init(apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の数が正しいかチェック
			if (errorCheck_DataLength(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の型が正しいかチェック
			if (errorCheck_DataType(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数を解析
			// Parse arguments
			val dataArg			= data.get(0) as JSONObject
			val (check, params)	= VideoPlayer_ArgumentCheck.argumentCheck(dataArg, apiInfo, callbackContext)

			if (check == false)
			{
				return false
			}

			val getParams_Target = params["target"] as String

			// ターゲットのコントローラーを取得
			// Get controller of target
			val targetController = errorCheck_GetTargetController(getParams_Target, apiInfo, callbackContext)
			if (targetController == null)
			{
				return false
			}

			// コントローラーの Viewの作成待ち
			// Wait for Controller View creation
			targetController.viewCreateWait()

			// コントローラーを取得
			// Get Controller
			val m_canvasController		= targetController.m_canvasController


			val origin		= params["origin"] as Map<String, Any>
			val size		= params["size"] as Map<String, Any>
			val angle		= params["rotationAngle"] as Float
			val style		= params["style"] as Map<String, Any>
			val options		= params["options"] as Map<String, Any>?

			// 描画
			// draw
			val drawResult	= m_canvasController.drawOval(origin, size, angle, style, options, params["handleID"] as Long?)

			// 結果
			// result
			result = drawResponceSet(targetController, apiInfo, callbackContext, drawResult.first, drawResult.second, params)
		}
		catch(e : Exception)
		{
			Log.e(logTag, "Exception : ${e}")
			var message = e.toString()
			callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, message))
		}
		finally
		{
			Log.d(logTag, "end [${result}]")
		}
		return result
	}


    //--------------------------------------------------------------------
    // DrawPolygon API
    //--------------------------------------------------------------------
    private fun entrypoint_drawPolygon(action: String, data:JSONArray, callbackContext: CallbackContext): Boolean {
        // Draws or updates a polygon from a list of point maps; draw and update differ only in
        // APIInfo. Each failed step breaks out of do/while(false) with res still false, after the
        // check has answered.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_drawPolygon")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "] action[" + action + "]")
        var res = false

        var apiInfo = VideoPlayer_Content.APIInfo.DrawPolygon

        try {
            var m_actionName = action
            // APIのアクション名で、drawPolygon，updatePolygonを切り替え
            if(m_actionName == "updatePolygon"){
                apiInfo = VideoPlayer_Content.APIInfo.UpdatePolygon
            }

            do{
                // *** 初期化チェック
                if(!errorCheck_Init(apiInfo,callbackContext)){
                    break
                }

                // *** 引数の数チェック
                if(!errorCheck_DataLength(data,apiInfo,callbackContext)){
                    break
                }

                // *** 引数の形式チェック
                if(!errorCheck_DataType(data,apiInfo,callbackContext)){
                    break
                }

                // *** 引数の内容チェック
                val m_jsonData: JSONObject = data.get(0) as JSONObject
                var (chkRes, params) = VideoPlayer_ArgumentCheck.argumentCheck(m_jsonData, apiInfo, callbackContext)
                if(!chkRes){
                    break
                }

                // *** 対象TargetController取得
                val targetController = errorCheck_GetTargetController(params["target"] as String, apiInfo, callbackContext)
                if(targetController == null){
                    break
                }

                // ビューの生成完了までウエイト
                targetController.viewCreateWait()

                // *** CanvasControllerに描画の依頼
                val m_canvasController = targetController.m_canvasController
                // points is a list of maps, one per point; a non-list value throws into the catch.
                val m_points = params["points"] as List<Map<String, Any>>
                val m_style = params["style"] as Map<String, Any>
                val m_options = params["options"] as Map<String, Any>?
                val m_handleID = params["handleID"] as Long?

                val m_res = m_canvasController.drawPolygon(m_points,m_style,m_options,m_handleID)
                // drawResponceSet sends the reply and applies the touch and text options, and its
                // result becomes this method's.
                res = drawResponceSet(targetController,apiInfo,callbackContext,m_res.first,m_res.second,params)

            }while(false)

        } catch(e: Exception) {
            Log.e(logHeader, "Exception : $e")

            // Exception reply for this API; res stays false.
            val responsJssonString = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception,apiInfo,e.toString())
            callbackContext.error(responsJssonString)

        } finally {
            Log.d(logHeader, "end [" + res + "]")
        }
        return res
    }

    //--------------------------------------------------------------------
    // DrawPolygonalLine API
    //--------------------------------------------------------------------
    private fun entrypoint_drawPolygonalLine(action: String, data:JSONArray, callbackContext: CallbackContext): Boolean {
        // Same flow as drawPolygon, but the points go to drawPolygonalLine.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_drawPolygonalLine")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "] action[" + action + "]")
        var res = false

        var apiInfo = VideoPlayer_Content.APIInfo.DrawPolygonalLine

        try {
            var m_actionName = action
            // APIのアクション名で、drawPolygonalLine，updatePolygonalLineを切り替え
            if(m_actionName == "updatePolygonalLine"){
                apiInfo = VideoPlayer_Content.APIInfo.UpdatePolygonalLine
            }

            do{
                // *** 初期化チェック
                if(!errorCheck_Init(apiInfo,callbackContext)){
                    break
                }

                // *** 引数の数チェック
                if(!errorCheck_DataLength(data,apiInfo,callbackContext)){
                    break
                }

                // *** 引数の形式チェック
                if(!errorCheck_DataType(data,apiInfo,callbackContext)){
                    break
                }

                // *** 引数の内容チェック
                val m_jsonData: JSONObject = data.get(0) as JSONObject
                var (chkRes, params) = VideoPlayer_ArgumentCheck.argumentCheck(m_jsonData, apiInfo, callbackContext)
                if(!chkRes){
                    break
                }

                // *** 対象TargetController取得
                val targetController = errorCheck_GetTargetController(params["target"] as String, apiInfo, callbackContext)
                if(targetController == null){
                    break
                }

                // ビューの生成完了までウエイト
                targetController.viewCreateWait()

                // *** CanvasControllerに描画の依頼
                val m_canvasController = targetController.m_canvasController
                val m_points = params["points"] as List<Map<String, Any>>
                val m_style = params["style"] as Map<String, Any>
                val m_options = params["options"] as Map<String, Any>?
                val m_handleID = params["handleID"] as Long?

                val m_res = m_canvasController.drawPolygonalLine(m_points,m_style,m_options,m_handleID)

                res = drawResponceSet(targetController,apiInfo,callbackContext,m_res.first,m_res.second,params)

            }while(false)

        } catch(e: Exception) {
            Log.e(logHeader, "Exception : $e")

            val responsJssonString = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception,apiInfo,e.toString())
            callbackContext.error(responsJssonString)

        } finally {
            Log.d(logHeader, "end [" + res + "]")
        }
        return res
    }

    //--------------------------------------------------------------------
    // DrawImage API
    //--------------------------------------------------------------------
    private fun entrypoint_drawImage(action: String, data:JSONArray, callbackContext: CallbackContext): Boolean {
        // Draws or updates an image loaded from imagePath, with origin, size and a rotation angle
        // that must be a Float.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_drawImage")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "] action[" + action + "]")
        var res = false

        var apiInfo = VideoPlayer_Content.APIInfo.DrawImage

        try {
            var m_actionName = action
            // APIのアクション名で、drawImage，updateImageを切り替え
            if(m_actionName == "updateImage"){
                apiInfo = VideoPlayer_Content.APIInfo.UpdateImage
            }

            do{
                // *** 初期化チェック
                if(!errorCheck_Init(apiInfo,callbackContext)){
                    break
                }

                // *** 引数の数チェック
                if(!errorCheck_DataLength(data,apiInfo,callbackContext)){
                    break
                }

                // *** 引数の形式チェック
                if(!errorCheck_DataType(data,apiInfo,callbackContext)){
                    break
                }

                // *** 引数の内容チェック
                val m_jsonData: JSONObject = data.get(0) as JSONObject
                var (chkRes, params) = VideoPlayer_ArgumentCheck.argumentCheck(m_jsonData, apiInfo, callbackContext)
                if(!chkRes){
                    break
                }

                // *** 対象TargetController取得
                val targetController = errorCheck_GetTargetController(params["target"] as String, apiInfo, callbackContext)
                if(targetController == null){
                    break
                }

                // ビューの生成完了までウエイト
                targetController.viewCreateWait()

                // *** CanvasControllerに描画の依頼
                val m_canvasController = targetController.m_canvasController
                val m_imagePath = params["imagePath"] as String
                val m_origin = params["origin"] as Map<String, Any>
                val m_size = params["size"] as Map<String, Any>
                val m_rotationAngle = params["rotationAngle"] as Float
                val m_options = params["options"] as Map<String, Any>?
                val m_handleID = params["handleID"] as Long?

                val m_res = m_canvasController.drawImage(m_imagePath,m_origin,m_size,m_rotationAngle,m_options,m_handleID)

                res = drawResponceSet(targetController,apiInfo,callbackContext,m_res.first,m_res.second,params)

            }while(false)

        } catch(e: Exception) {
            Log.e(logHeader, "Exception : $e")

            val responsJssonString = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception,apiInfo,e.toString())
            callbackContext.error(responsJssonString)

        } finally {
            Log.d(logHeader, "end [" + res + "]")
        }
        return res
    }

    //--------------------------------------------------------------------
    // DrawBase64Image API
    //--------------------------------------------------------------------
    private fun entrypoint_drawBase64Image(action: String, data:JSONArray, callbackContext: CallbackContext): Boolean {
        // Same as drawImage, except that the picture arrives as base64ImageData text.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_drawBase64Image")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "] action[" + action + "]")
        var res = false

        var apiInfo = VideoPlayer_Content.APIInfo.DrawBase64Image

        try {
            var m_actionName = action
            // APIのアクション名で、drawBase64Image，updateBase64Imageを切り替え
            if(m_actionName == "updateBase64Image"){
                apiInfo = VideoPlayer_Content.APIInfo.UpdateBase64Image
            }

            do{
                // *** 初期化チェック
                if(!errorCheck_Init(apiInfo,callbackContext)){
                    break
                }

                // *** 引数の数チェック
                if(!errorCheck_DataLength(data,apiInfo,callbackContext)){
                    break
                }

                // *** 引数の形式チェック
                if(!errorCheck_DataType(data,apiInfo,callbackContext)){
                    break
                }

                // *** 引数の内容チェック
                val m_jsonData: JSONObject = data.get(0) as JSONObject
                var (chkRes, params) = VideoPlayer_ArgumentCheck.argumentCheck(m_jsonData, apiInfo, callbackContext)
                if(!chkRes){
                    break
                }

                // *** 対象TargetController取得
                val targetController = errorCheck_GetTargetController(params["target"] as String, apiInfo, callbackContext)
                if(targetController == null){
                    break
                }

                // ビューの生成完了までウエイト
                targetController.viewCreateWait()

                // *** CanvasControllerに描画の依頼
                val m_canvasController = targetController.m_canvasController
                val m_base64ImageData = params["base64ImageData"] as String
                val m_origin = params["origin"] as Map<String, Any>
                val m_size = params["size"] as Map<String, Any>
                val m_rotationAngle = params["rotationAngle"] as Float
                val m_options = params["options"] as Map<String, Any>?
                val m_handleID = params["handleID"] as Long?

                val m_res = m_canvasController.drawBase64Image(m_base64ImageData,m_origin,m_size,m_rotationAngle,m_options,m_handleID)

                res = drawResponceSet(targetController,apiInfo,callbackContext,m_res.first,m_res.second,params)

            }while(false)

        } catch(e: Exception) {
            Log.e(logHeader, "Exception : $e")

            val responsJssonString = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception,apiInfo,e.toString())
            callbackContext.error(responsJssonString)

        } finally {
            Log.d(logHeader, "end [" + res + "]")
        }
        return res
    }

    // [システム]  VideoPlayerAPIのEntryPoint

    /**
     * EntryPoint : 文字列描画
     */
    private fun entrypoint_drawText(
        action: String, data: JSONArray, callbackContext: CallbackContext
    ): Boolean
    {
        // Draws or updates text; the if expression picks UpdateText only for updateText.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_drawText")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "] action[" + action + "]")

        var result = false
        var apiInfo = APIInfo.DrawText
        try
        {
            apiInfo =
                if (action == "updateText")
                    APIInfo.UpdateText
                else
                    APIInfo.DrawText;

                // Each check answers before this method returns false.
                if (errorCheck_Init(apiInfo, callbackContext) != true) return result
            if (errorCheck_DataLength(data, apiInfo, callbackContext) != true) return result
            if (errorCheck_DataType(data, apiInfo, callbackContext) != true) return result

            // argumentチェック
            val (argResult, params) = VideoPlayer_ArgumentCheck.argumentCheck(
                data.get(0) as JSONObject,
                apiInfo, callbackContext
            )
            if (argResult != true) return result

            // 処理対象のController取得
            val dstController =
                errorCheck_GetTargetController(params["target"] as String, apiInfo, callbackContext)
                    ?: return result

            // ViewControllerの生成待ち
            dstController.viewCreateWait()

            // 処理実行
            val canvasController = dstController.m_canvasController
            // text, origin and style are asserted non-null with !!, so a missing key throws
            // NullPointerException and ends in the catch. options and handleID may be absent.
            val (ret, handleId) = canvasController.drawText(
                drawText_text = params["text"]!! as String,
                drawText_origin = params["origin"]!! as Map<String, Any>,
                drawText_style = params["style"]!! as Map<String, Any>,
                drawText_options = params["options"] as Map<String, Any>?,
                handleID = params["handleID"] as Long?
            )

            // 処理結果の返却
            result = drawResponceSet(dstController, apiInfo, callbackContext, ret, handleId, params)

        }
        catch (e: Exception)
        {
            Log.e(logHeader, "Exception : $e")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(ErrorCode.Exception, apiInfo, e.toString()));
            result = false;
        }
        finally
        {
            Log.d(logHeader, "end [" + result + "]")
        }
        return result
    }

    /**
     * EntryPoint : テキストボックス描画
     */
    private fun entrypoint_drawTextBox(
        action: String, data: JSONArray, callbackContext: CallbackContext
    ): Boolean
    {
        // Draws or updates a text box, choosing UpdateTextBox only for updateTextBox.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_drawTextBox")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "] action[" + action + "]")

        var result = false
        var apiInfo = APIInfo.DrawTextBox
        try
        {
            apiInfo =
                if (action == "updateTextBox")
                    APIInfo.UpdateTextBox
                else
                    APIInfo.DrawTextBox;

            if (errorCheck_Init(apiInfo, callbackContext) != true) return result
            if (errorCheck_DataLength(data, apiInfo, callbackContext) != true) return result
            if (errorCheck_DataType(data, apiInfo, callbackContext) != true) return result

            // argumentチェック
            val (argResult, params) = VideoPlayer_ArgumentCheck.argumentCheck(
                data.get(0) as JSONObject,
                apiInfo, callbackContext
            )
            if (argResult != true) return result

            // 処理対象のController取得
            val dstController =
                errorCheck_GetTargetController(params["target"] as String, apiInfo, callbackContext)
                    ?: return result

            // ViewControllerの生成待ち
            dstController.viewCreateWait()

            // 処理実行
            val canvasController = dstController.m_canvasController
            // Only text may be null here; origin, size, editable and the three style maps are
            // required.
            val (ret, handleId) = canvasController.drawTextBox(
                drawTextBox_text = params["text"] as String?,
                drawTextBox_origin = params["origin"]!! as Map<String, Any>,
                drawTextBox_size = params["size"]!! as Map<String, Any>,
                drawTextBox_editable = params["editable"]!! as Boolean,
                drawTextBox_textFontStyle = params["textFontStyle"]!! as Map<String, Any>,
                drawTextBox_textInputStyle = params["textInputStyle"]!! as Map<String, Any>,
                drawTextBox_textBoxStyle = params["textBoxStyle"]!! as Map<String, Any>,
                drawTextBox_options = params["options"] as Map<String, Any>?,
                handleID = params["handleID"] as Long?
            )

            // 処理結果の返却
            result = drawResponceSet(dstController, apiInfo, callbackContext, ret, handleId, params)
        }
        catch (e: Exception)
        {
            Log.e(logHeader, "Exception : $e")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(ErrorCode.Exception, apiInfo, e.toString()));
            result = false;
        }
        finally
        {
            Log.d(logHeader, "end [" + result + "]")
        }
        return result
    }

    /**
     * EntryPoint : シークバー描画
     */
    private fun entrypoint_drawSeekbar(
        action: String, data: JSONArray, callbackContext: CallbackContext
    ): Boolean
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_drawSeekbar")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "] action[" + action + "]")

        var result = false
        var apiInfo = APIInfo.DrawSeekbar
        try
        {
            apiInfo =
                if (action == "updateSeekbar")
                    APIInfo.UpdateSeekbar
                else
                    APIInfo.DrawSeekbar;

            if (errorCheck_Init(apiInfo, callbackContext) != true) return result
            if (errorCheck_DataLength(data, apiInfo, callbackContext) != true) return result
            if (errorCheck_DataType(data, apiInfo, callbackContext) != true) return result

            // argumentチェック
            val (argResult, params) = VideoPlayer_ArgumentCheck.argumentCheck(
                data.get(0) as JSONObject,
                apiInfo, callbackContext
            )
            if (argResult != true) return result

            // 処理対象のController取得
            val dstController =
                errorCheck_GetTargetController(params["target"] as String, apiInfo, callbackContext)
                    ?: return result

            // A camera player refuses the seekbar. Only a log line is written and no reply is
            // sent, so execute returns false and Cordova answers with an invalid-action result.
            if( dstController.m_playerType == TargetController.PlayerType.Camera)
            {
                result = false;
                Log.e(logHeader, "カメラモードでシークバーの配置はできません")
                return result;
            }

            // The seekbar is drawn on a Default-dispatcher coroutine, so this entry point returns
            // before the view is ready; the Cordova response for the draw comes from
            // drawResponceSet inside the coroutine.
            CoroutineScope(Dispatchers.Default).async {
                    // The helper waits for the view, draws the seekbar, starts its timer and
                    // answers through drawResponceSet.
                    drawSeekbar(dstController, params, booleanRef(result), this@VideoPlayer_CordovaEntryPoint, objectRef(apiInfo), callbackContext)
                }
            result = true

        }
        catch (e: Exception)
        {
            Log.e(logHeader, "Exception : $e")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(ErrorCode.Exception, apiInfo, e.toString()));
            result = false;
        }
        finally
        {
            Log.d(logHeader, "end [" + result + "]")
        }
        return result
    }

    /**
     * EntryPoint : タイムレンジ設定
     */
    private fun entrypoint_setPlayTimeRange(data: JSONArray, callbackContext: CallbackContext): Boolean 
    {
        // Registers the play time range for one player; a camera player is refused with only a log
        // line, as in drawSeekbar.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_setPlayTimeRange")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        var result = false
        var apiInfo = APIInfo.SetPlayTimeRange
        try
        {
            if (errorCheck_Init(apiInfo, callbackContext) != true) return result
            if (errorCheck_DataLength(data, apiInfo, callbackContext) != true) return result
            if (errorCheck_DataType(data, apiInfo, callbackContext) != true) return result

            // argumentチェック
            val (argResult, params) = VideoPlayer_ArgumentCheck.argumentCheck(
                data.get(0) as JSONObject,
                apiInfo, callbackContext
            )
            if (argResult != true) return result

            // 処理対象のController取得
            val dstController =
                errorCheck_GetTargetController(params["target"] as String, apiInfo, callbackContext)
                    ?: return result

            // playerTypeによる処理可否

            if( dstController.m_playerType == TargetController.PlayerType.Camera)
            {
                result = false;
                Log.e(logHeader, "カメラモードで時間制限はできません")
                return result;
            }

            // True is returned as soon as the coroutine is launched; the reply comes from it.
            result = true
            // タイムレンジは生成されていなくても登録・更新可能で、また非同期で呼ばれるので登録だけ実施
            CoroutineScope(Dispatchers.Default).async {
                    // The range is applied once the view has started, and the helper answers.
                    PlayTimeRangeAction(dstController, params, this@VideoPlayer_CordovaEntryPoint, objectRef(apiInfo), callbackContext).execute()
                }
        }
        catch (e: Exception)
        {
            Log.e(logHeader, "Exception : $e")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(ErrorCode.Exception, apiInfo, e.toString()));
            result = false;
        }
        finally
        {
            Log.d(logHeader, "end [" + result + "]")
        }
        return result
    }

    /**
     * Opens a kept-alive channel for player events of one video player. The entry is registered
     * before the listener, so that events sent through the CordovaEntrypointApiCallback find it. A
     * camera player is refused with only a log line.
     */
    private fun entrypoint_addPlayerEventListener(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val LogHeader = Common_Utils.createLogHeader(s_ClassName, "ep_addPlayerEventListener")
        Log.d(LogHeader, "start - [${Thread.currentThread().name}]")

        val apiInfo = VideoPlayer_Content.APIInfo.AddPlayerEventListener

        // 終了ログに出力する戻り値
        var ret = false
        try {
            if(!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            if(!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            if(!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }

            val parm = data.get(0) as JSONObject
            // The first value is true when the arguments passed the check.
            // On false this method returns without sending anything further.
            val (isValid, args) = VideoPlayer_ArgumentCheck.argumentCheck(parm, apiInfo, callbackContext)
            if(!isValid) {
                return false
            }

            val target = args["target"] as String
            val tc = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if(tc == null) {
                return false
            }
            if(tc.m_playerType == TargetController.PlayerType.Camera) {
                Log.e(LogHeader, "カメラモードでプレーヤイベント取得はできません")
                return false
            }

            // Delete replaces an earlier listener registration for this player without replying to
            // it.
            if(!addCallback(apiInfo, callbackContext, DuplicateBlockType.Delete, "${tc.m_id}_${apiInfo.action}")) {
                sendError(apiInfo, callbackContext)
                return false
            }

            // On success the first reply keeps the callback open. If the player refuses, sendError
            // answers, but ret is still set to true.
            if(tc.m_videoPlayer.addPlayerEventListener(CordovaEntrypointApiCallback(apiInfo, callbackContext))) {
                sendSuccess(apiInfo, callbackContext, true)
            }
            else {
                sendError(apiInfo, callbackContext)
            }
            ret = true
            return ret
        }
        catch(e: Exception) {
            Log.e(LogHeader, "Exception : ${e}")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))

            return false
        }
        finally {
            Log.d(LogHeader, "end [${ret}]")
        }
    }

    /**
     * Adds the events list of maps to one video player and answers once; camera players are
     * refused with only a log line.
     */
    private fun entrypoint_addPlayerEvent(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val LogHeader = Common_Utils.createLogHeader(s_ClassName, "ep_addPlayerEvent")
        Log.d(LogHeader, "start - [${Thread.currentThread().name}]")

        val apiInfo = VideoPlayer_Content.APIInfo.AddPlayerEvent

        // 終了ログに出力する戻り値
        var ret = false
        try {
            if(!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            if(!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            if(!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }

            val parm = data.get(0) as JSONObject
            val (isValid, args) = VideoPlayer_ArgumentCheck.argumentCheck(parm, apiInfo, callbackContext)
            if(!isValid) {
                return false
            }

            val target = args["target"] as String
            val tc = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if(tc == null) {
                return false
            }

            if(tc.m_playerType == TargetController.PlayerType.Camera) {
                Log.e(LogHeader, "カメラモードでプレーヤイベント取得はできません")
                return false
            }
            val videoPlayer = tc.m_videoPlayer

            val events = args["events"] as List<Map<String, Any>>
            // addPlayerEvent returns whether the events were accepted, and the reply is either a
            // single success or sendError.
            if(videoPlayer.addPlayerEvent(events)) {
                sendSuccess(apiInfo, callbackContext)
            }
            else {
                sendError(apiInfo, callbackContext)
            }
            ret = true
            return ret
        }
        catch(e: Exception) {
            Log.e(LogHeader, "Exception : ${e}")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))

            return false
        }
        finally {
            Log.d(LogHeader, "end [${ret}]")
        }
    }
    /**
     * Removes events by name, given as the strings in eventNames, with the same refusals as
     * addPlayerEvent.
     */
    private fun entrypoint_removePlayerEvent(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val LogHeader = Common_Utils.createLogHeader(s_ClassName, "ep_removePlayerEvent")
        Log.d(LogHeader, "start - [${Thread.currentThread().name}]")

        val apiInfo = VideoPlayer_Content.APIInfo.RemovePlayerEvent

        // 終了ログに出力する戻り値
        var ret = false
        try {
            if(!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            if(!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            if(!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }

            val parm = data.get(0) as JSONObject
            val (isValid, args) = VideoPlayer_ArgumentCheck.argumentCheck(parm, apiInfo, callbackContext)
            if(!isValid) {
                return false
            }

            val target = args["target"] as String
            val tc = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if(tc == null) {
                return false
            }

            if(tc.m_playerType == TargetController.PlayerType.Camera) {
                Log.e(LogHeader, "カメラモードでプレーヤイベント取得はできません")
                return false
            }
            val videoPlayer = tc.m_videoPlayer

            val eventNames = args["eventNames"] as List<String>
            // One reply either way; ret is true after either a success or a sendError.
            if(videoPlayer.removePlayerEvent(eventNames)) {
                sendSuccess(apiInfo, callbackContext)
            }
            else {
                sendError(apiInfo, callbackContext)
            }
            ret = true
            return ret
        }
        catch(e: Exception) {
            Log.e(LogHeader, "Exception : ${e}")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))

            return false
        }
        finally {
            Log.d(LogHeader, "end [${ret}]")
        }
    }

    /**
     * Clears one shape by handleID on the calling thread, after viewCreateWait has returned. The
     * reply carries the handle ID returned by the canvas controller.
     */
    private fun entrypoint_clearShape(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val LogHeader = Common_Utils.createLogHeader(s_ClassName, "ep_clearShape")
        Log.d(LogHeader, "start - [${Thread.currentThread().name}]")

        val apiInfo = VideoPlayer_Content.APIInfo.ClearShape

        // 終了ログに出力する戻り値
        var ret = false
        try {
            if(!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            if(!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            if(!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }

            val parm = data.get(0) as JSONObject
            val (isValid, args) = VideoPlayer_ArgumentCheck.argumentCheck(parm, apiInfo, callbackContext)
            if(!isValid) {
                return false
            }

            val target = args["target"] as String
            val tc = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if(tc == null) {
                return false
            }

            //---------------------------------------------------------------------------
            //画面が生成されるのを待つ
            tc.viewCreateWait()
            //---------------------------------------------------------------------------

            val controller = tc.m_canvasController
            // handleID must be a Long; the second value of the returned pair is sent back in the
            // reply.
            val handleID = args["handleID"] as Long
            val (result, id) = controller.clearShape(handleID)
            if(result) {
                callbackContext.success(
                    Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Success, apiInfo, null, Common_Utils.AddtionalCallback_String("handleID", "$id")))
            }
            else {
                sendError(apiInfo, callbackContext)
            }
            // ret is the canvas result, so a refused clear returns false after its sendError
            // reply.
            ret = result
            return ret
        }
        catch(e: Exception) {
            Log.e(LogHeader, "Exception : ${e}")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))

            return false
        }
        finally {
            Log.d(LogHeader, "end [${ret}]")
        }
    }
    /**
     * Validates target, starts clearAllShape on a background coroutine and returns true at once.
     */
    private fun entrypoint_clearAllShape(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val LogHeader = Common_Utils.createLogHeader(s_ClassName, "ep_clearAllShape")
        Log.d(LogHeader, "start - [${Thread.currentThread().name}]")

        val apiInfo = VideoPlayer_Content.APIInfo.ClearAllShape

        // 終了ログに出力する戻り値
        var ret = false
        try {
            if(!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            if(!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            if(!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }

            val parm = data.get(0) as JSONObject
            val (isValid, args) = VideoPlayer_ArgumentCheck.argumentCheck(parm, apiInfo, callbackContext)
            if(!isValid) {
                return false
            }

            val target = args["target"] as String
            val tc = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if(tc == null) {
                return false
            }

            // 結果はコルーチン内でコールバックに返す
            CoroutineScope(Dispatchers.Default).async {
                // The helper waits for the view, clears every shape and answers.
                clearAllShape(tc, callbackContext, objectRef(apiInfo), this@VideoPlayer_CordovaEntryPoint)
            }
            ret = true
            return ret
        }
        catch(e: Exception) {
            Log.e(LogHeader, "Exception : ${e}")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))

            return false
        }
        finally {
            Log.d(LogHeader, "end [${ret}]")
        }
    }


    /******************************************************************************
     * @brief Entry point processing : 
     *        For shape resize processing
     *          This processing is performed on the JS Api "scaleShape".
     * 
     * @param[in] Parameter: target  : Target ID
     * @param[in] Parameter: handleID : Shape ID
     * @param[in] Parameter: scale : New size of shape to set
     * 
     * @return boolean : True - Success / False - Failure
     * 
     ******************************************************************************/
    private fun entrypoint_scaleShape(data: JSONArray, callbackContext: CallbackContext) : Boolean {
        val loghdr = Common_Utils.createLogHeader(s_ClassName, "ep_scaleShape")
        Log.d(loghdr, "start - [" + Thread.currentThread().name + "]")
        var retFinal = false
        var ret : Boolean
        val apiInfo = VideoPlayer_Content.APIInfo.ScaleShape
        var argJson : JSONObject

        try{
            // Error check (Initialization check)
            ret = this.errorCheck_Init(apiInfo, callbackContext)
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Error check (Argument length check)
            ret = this.errorCheck_DataLength(data, apiInfo, callbackContext)
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Error check (Argument type check)
            ret = this.errorCheck_DataType(data, apiInfo, callbackContext)
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Argument check
            argJson = data[0] as JSONObject
            val argCheckResult: Pair<Boolean, Map<String, Any?>> =
                VideoPlayer_ArgumentCheck.argumentCheck(argJson, apiInfo, callbackContext)
            ret = argCheckResult.first
            if (!ret) {
                retFinal = false
                return retFinal
            }
            val parseResult = argCheckResult.second
            val target: String = parseResult["target"] as String
            val hCtrl = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if (hCtrl == null) {
                retFinal = false
                return retFinal
            }
            hCtrl.viewCreateWait()

            val canvasController = hCtrl.m_canvasController

            // API execution
                val id = parseResult["handleID"] as Long
                // scale must be a Float; a Double in the parsed map fails the cast and is answered
                // as an Exception.
                val scale = parseResult["scale"] as Float
                // scaleShape returns a pair of success flag and the handle ID to report.
                val resultAPI: Pair<Boolean, Long> = canvasController.scaleShape(id, scale)
                ret = resultAPI.first
                val dstId = resultAPI.second
                if (ret) {
                    // Create a response(success)
                    val AI = Common_Utils.AddtionalCallback_String(
                        "handleID",
                        dstId.toString()
                    )
                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            VideoPlayer_Content.ErrorCode.Success,
                            apiInfo,
                            null, AI
                        )
                    )
                }
                else {
                    // A refused scale answers sendError and returns false.
                    this.sendError(apiInfo, callbackContext)
                    retFinal = false
                    return retFinal
                }

            // Returns API success code
            retFinal = true
        } catch (e: Exception) {
            // Error handling (exception)
            Log.e(loghdr, "Exception : $e")
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo, e.toString()
                )
            )

            retFinal = false
            return retFinal
        } finally {
            Log.d(loghdr, "end [$retFinal]")
        }

        return retFinal
    }

    
    /******************************************************************************
     * @brief Entry point processing : 
     *        For shape relocation processing
     *          This processing is performed on the JS Api "moveShape".
     * 
     * @param[in] Parameter: target  : Target ID
     * @param[in] Parameter: handleID : Shape ID
     * @param[in] Parameter: to : New moving location
     * 
     * @return boolean : True - Success / False - Failure
     * 
     ******************************************************************************/
    private fun entrypoint_moveShape(data: JSONArray, callbackContext: CallbackContext) : Boolean {
        val loghdr = Common_Utils.createLogHeader(s_ClassName, "ep_moveShape")
        Log.d(loghdr, "start - [" + Thread.currentThread().name + "]")
        var retFinal = false
        var ret : Boolean
        val apiInfo = VideoPlayer_Content.APIInfo.MoveShape
        var argJson : JSONObject

        try {
            // Error check (Initialization check)
            ret = this.errorCheck_Init(apiInfo, callbackContext)
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Error check (Argument length check)
            ret = this.errorCheck_DataLength(data, apiInfo, callbackContext)
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Error check (Argument type check)
            ret = this.errorCheck_DataType(data, apiInfo, callbackContext)
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Argument check
            argJson = data[0] as JSONObject
            val argCheckResult: Pair<Boolean, Map<String, Any?>> =
                VideoPlayer_ArgumentCheck.argumentCheck(argJson, apiInfo, callbackContext)
            ret = argCheckResult.first
            if (!ret) {
                retFinal = false
                return retFinal
            }
            val parseResult = argCheckResult.second
            val target: String = parseResult["target"] as String
            val hCtrl = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if (hCtrl == null) {
                retFinal = false
                return retFinal
            }
            hCtrl.viewCreateWait()

            val canvasController = hCtrl.m_canvasController

            // API execution
                val id = parseResult["handleID"] as Long
                // to is a map giving the new location and is passed through unchanged; the success
                // reply echoes the handle ID.
                val to = parseResult["to"] as Map<String, Any>
                val resultAPI: Pair<Boolean, Long> = canvasController.moveShape(id, to)
                ret = resultAPI.first
                val dstId = resultAPI.second
                if (ret) {
                    // Create a response(success)
                    val AI = Common_Utils.AddtionalCallback_String(
                        "handleID",
                        dstId.toString()
                    )
                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            VideoPlayer_Content.ErrorCode.Success,
                            apiInfo,
                            null, AI
                        )
                    )
                } else {
                    // Error handling
                    this.sendError(apiInfo, callbackContext)
                    retFinal = false
                    return retFinal
                }

            // Returns API success code
            retFinal = true
        } catch (e: Exception) {
            // Error handling (exception)
            Log.e(loghdr, "Exception : $e")
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo, e.toString()
                )
            )

            retFinal = false
            return retFinal
        } finally {
            Log.d(loghdr, "end [$retFinal]")
        }

        return retFinal
    }

    
    /******************************************************************************
     * @brief Entry point processing : 
     *        For shape rotate processing
     *          This processing is performed on the JS Api "rotateShape".
     * 
     * @param[in] Parameter: target  : Target ID
     * @param[in] Parameter: handleID : Shape ID
     * @param[in] Parameter: rotationAngle : Rotation angle
     * 
     * @return boolean : True - Success / False - Failure
     * 
     ******************************************************************************/
    private fun entrypoint_rotateShape(data: JSONArray, callbackContext: CallbackContext) : Boolean {
        val loghdr = Common_Utils.createLogHeader(s_ClassName, "ep_rotateShape")
        Log.d(loghdr, "start - [" + Thread.currentThread().name + "]")
        var retFinal = false
        var ret : Boolean
        val apiInfo = VideoPlayer_Content.APIInfo.RotateShape
        var argJson : JSONObject

        try{
            // Error check (Initialization check)
            ret = this.errorCheck_Init(apiInfo, callbackContext)
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Error check (Argument length check)
            ret = this.errorCheck_DataLength(data, apiInfo, callbackContext)
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Error check (Argument type check)
            ret = this.errorCheck_DataType(data, apiInfo, callbackContext)
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Argument check
            argJson = data[0] as JSONObject
            val argCheckResult: Pair<Boolean, Map<String, Any?>> =
                VideoPlayer_ArgumentCheck.argumentCheck(argJson, apiInfo, callbackContext)
            ret = argCheckResult.first
            if (!ret) {
                retFinal = false
                return retFinal
            }
            val parseResult = argCheckResult.second
            val target: String = parseResult["target"] as String
            val hCtrl = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if (hCtrl == null) {
                retFinal = false
                return retFinal
            }
            hCtrl.viewCreateWait()

            val canvasController = hCtrl.m_canvasController

            // API execution
                val id = parseResult["handleID"] as Long
                // rotationAngle is cast to Float, like scale in scaleShape.
                val rotationAngle = parseResult["rotationAngle"] as Float
                val resultAPI: Pair<Boolean, Long> = canvasController.rotateShape(id, rotationAngle)
                ret = resultAPI.first
                val dstId = resultAPI.second
                if (ret) {
                    // Create a response(success)
                    val AI = Common_Utils.AddtionalCallback_String(
                        "handleID",
                        dstId.toString()
                    )
                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            VideoPlayer_Content.ErrorCode.Success,
                            apiInfo,
                            null, AI
                        )
                    )
                } else {
                    // Error handling
                    this.sendError(apiInfo, callbackContext)
                    retFinal = false
                    return retFinal
                }

            // Returns API success code
            retFinal = true
        } catch (e: Exception) {
            // Error handling (exception)
            Log.e(loghdr, "Exception : $e")
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo, e.toString()
                )
            )

            retFinal = false
            return retFinal
        } finally {
            Log.d(loghdr, "end [$retFinal]")
        }

        return retFinal
    }

    
    /******************************************************************************
     * @brief Entry point processing : 
     *        For Z Position changing processing
     *          This processing is performed on the JS Api "setZPosition".
     * 
     * @param[in] Parameter: target  : Target ID
     * @param[in] Parameter: handleID : Shape ID
     * @param[in] Parameter: zPosition : Value to set
     * 
     * @return boolean : True - Success / False - Failure
     * 
     ******************************************************************************/
    private fun entrypoint_setZPosition(data: JSONArray, callbackContext: CallbackContext) : Boolean {
        val loghdr = Common_Utils.createLogHeader(s_ClassName, "ep_setZPosition")
        Log.d(loghdr, "start - [" + Thread.currentThread().name + "]")
        var retFinal = false
        var ret : Boolean
        val apiInfo = VideoPlayer_Content.APIInfo.SetZPosition
        var argJson : JSONObject

        try{
            // Error check (Initialization check)
            ret = this.errorCheck_Init(apiInfo, callbackContext)
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Error check (Argument length check)
            ret = this.errorCheck_DataLength(data, apiInfo, callbackContext)
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Error check (Argument type check)
            ret = this.errorCheck_DataType(data, apiInfo, callbackContext)
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Argument check
            argJson = data[0] as JSONObject
            val argCheckResult: Pair<Boolean, Map<String, Any?>> =
                VideoPlayer_ArgumentCheck.argumentCheck(argJson, apiInfo, callbackContext)
            ret = argCheckResult.first
            if (!ret) {
                retFinal = false
                return retFinal
            }
            val parseResult = argCheckResult.second
            val target: String = parseResult["target"] as String
            val hCtrl = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if (hCtrl == null) {
                retFinal = false
                return retFinal
            }
            hCtrl.viewCreateWait()

            val canvasController = hCtrl.m_canvasController

            // API execution
                val id = parseResult["handleID"] as Long
                // zPosition must be an Int; a Long or Double value fails the cast.
                val zPosition = parseResult["zPosition"] as Int
                val resultAPI: Pair<Boolean, Long> = canvasController.setZPosition(id, zPosition)
                ret = resultAPI.first
                val dstId = resultAPI.second
                if (ret) {
                    // Create a response(success)
                    val AI = Common_Utils.AddtionalCallback_String(
                        "handleID",
                        dstId.toString()
                    )
                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            VideoPlayer_Content.ErrorCode.Success,
                            apiInfo,
                            null, AI
                        )
                    )
                } else {
                    // Error handling
                    this.sendError(apiInfo, callbackContext)
                    retFinal = false
                    return retFinal
                }

            // Returns API success code
            retFinal = true
        } catch (e: Exception) {
            // Error handling (exception)
            Log.e(loghdr, "Exception : $e")
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo, e.toString()
                )
            )

            retFinal = false
            return retFinal
        } finally {
            Log.d(loghdr, "end [$retFinal]")
        }

        return retFinal
    }


    // VideoPlayer.getImageFromNativePlayer
    private fun entrypoint_getImageFromNativePlayer(data: JSONArray, callbackContext: CallbackContext): Boolean{
        // Validates target and starts getImageFromNativePlayerAction. An exception inside that
        // coroutine is answered from there with an Exception response.
        var result = false
        val logTag = Common_Utils.createLogHeader(s_ClassName, "ep_getImageFromNativePlayer")
        Log.d(logTag, "start - [" + Thread.currentThread().name + "]")
        var apiInfo = VideoPlayer_Content.APIInfo.GetImageFromNativePlayer
        try {
            if(errorCheck_Init(apiInfo, callbackContext) == false) return false
            if(errorCheck_DataLength(data, apiInfo, callbackContext) == false) return false
            if(errorCheck_DataType(data, apiInfo, callbackContext) == false) return false

            // 引数チェック
            val (argumentCheckResult, argumentList) = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if(argumentCheckResult == false) return false
            // 引数チェック終了

            val target = argumentList.get("target") as String

            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: return false

            // The work itself runs in the background; this entry point only reports that it was started
            CoroutineScope(Dispatchers.Default).async {
                try {
                    getImageFromNativePlayerAction(controller, callbackContext, objectRef(apiInfo), booleanRef(result), argumentList, this@VideoPlayer_CordovaEntryPoint)
                } catch (e : Exception) {
                    callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
                    // This assignment runs inside the coroutine, possibly after the method has
                    // returned, so it does not change the value the method returned.
                    result = false
                }
            }
            result = true
        } catch (e : Exception) {
            Log.e(logTag, "Exception : " + e)
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
            result = false
        } finally {
            Log.d(logTag, "end [" + result + "]")
        }
        return result
    }

    // VideoPlayer.changeNativePlayerSize
    private fun entrypoint_changeNativePlayerSize(data: JSONArray, callbackContext: CallbackContext): Boolean{
        // Same pattern as getImageFromNativePlayer, with EntrypointChangeNativePlayerSize invoked
        // as a function object.
        var result = false
        val logTag = Common_Utils.createLogHeader(s_ClassName, "ep_changeNativePlayerSize")
        Log.d(logTag, "start - [" + Thread.currentThread().name + "]")
        var apiInfo = VideoPlayer_Content.APIInfo.ChangeNativePlayerSize
        try {
            if(errorCheck_Init(apiInfo, callbackContext) == false) return false
            if(errorCheck_DataLength(data, apiInfo, callbackContext) == false) return false
            if(errorCheck_DataType(data, apiInfo, callbackContext) == false) return false

            // 引数チェック
            val (argumentCheckResult, argumentList) = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if(argumentCheckResult == false) return false
            // 引数チェック終了

            val target = argumentList.get("target") as String

            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: return false

            CoroutineScope(Dispatchers.Default).async {
                try {
                    EntrypointChangeNativePlayerSize(controller, callbackContext, objectRef(apiInfo), booleanRef(result), argumentList, this@VideoPlayer_CordovaEntryPoint)()
                } catch (e : Exception) {
                    callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
                    result = false
                }
            }
            result = true
        } catch (e : Exception) {
            Log.e(logTag, "Exception : " + e)
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
            result = false
        } finally {
            Log.d(logTag, "end [" + result + "]")
        }
        return result
    }

    // VideoPlayer.changeNativePlayerDisplayPosition
    private fun entrypoint_changeNativePlayerDisplayPosition(data: JSONArray, callbackContext: CallbackContext): Boolean{
        // Same pattern, but the helper is given the APIInfo itself rather than a holder.
        var result = false
        val logTag = Common_Utils.createLogHeader(s_ClassName, "ep_changeNativePlayerDisplayPosition")
        Log.d(logTag, "start - [" + Thread.currentThread().name + "]")
        var apiInfo = VideoPlayer_Content.APIInfo.ChangeNativePlayerDisplayPosition
        try {
            if(errorCheck_Init(apiInfo, callbackContext) == false) return false
            if(errorCheck_DataLength(data, apiInfo, callbackContext) == false) return false
            if(errorCheck_DataType(data, apiInfo, callbackContext) == false) return false

            // 引数チェック
            val (argumentCheckResult, argumentList) = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if(argumentCheckResult == false) return false
            // 引数チェック終了

            val target = argumentList.get("target") as String

            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: return false

            CoroutineScope(Dispatchers.Default).async {
                try {
                    changeNativePlayerDisplayPosition(controller, callbackContext, apiInfo, booleanRef(result), argumentList, this@VideoPlayer_CordovaEntryPoint)
                } catch (e : Exception) {
                    callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
                    result = false
                }
            }
            result = true
        } catch (e : Exception) {
            Log.e(logTag, "Exception : " + e)
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
            result = false
        } finally {
            Log.d(logTag, "end [" + result + "]")
        }
        return result
    }

    // VideoPlayer.changeNativePlayerPosition
    private fun entrypoint_changeNativePlayerPosition(data: JSONArray, callbackContext: CallbackContext): Boolean{
        // Same pattern as changeNativePlayerDisplayPosition, calling changeNativePlayerPosition
        // with the parsed arguments.
        var result = false
        val logTag = Common_Utils.createLogHeader(s_ClassName, "ep_changeNativePlayerPosition")
        Log.d(logTag, "start - [" + Thread.currentThread().name + "]")
        var apiInfo = VideoPlayer_Content.APIInfo.ChangeNativePlayerPosition
        try {
            if(errorCheck_Init(apiInfo, callbackContext) == false) return false
            if(errorCheck_DataLength(data, apiInfo, callbackContext) == false) return false
            if(errorCheck_DataType(data, apiInfo, callbackContext) == false) return false

            // 引数チェック
            val (argumentCheckResult, argumentList) = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if(argumentCheckResult == false) return false
            // 引数チェック終了

            val target = argumentList.get("target") as String

            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: return false

            CoroutineScope(Dispatchers.Default).async {
                try {
                    changeNativePlayerPosition(controller, callbackContext, apiInfo, booleanRef(result), argumentList, this@VideoPlayer_CordovaEntryPoint)

                } catch (e : Exception) {
                    callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
                    result = false
                }
            }
            result = true
        } catch (e : Exception) {
            Log.e(logTag, "Exception : " + e)
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
            result = false
        } finally {
            Log.d(logTag, "end [" + result + "]")
        }
        return result
    }


    //-----------------------------------------------
    // Cordova EntryPoint
    //-----------------------------------------------
    private fun entrypoint_zoomNativePlayerDisplay(arg_ary: JSONArray, cbc: CallbackContext): Boolean {
        // Validates target and starts entrypointZoomNativePlayerDisplay with the parsed arguments.
        // Nothing here catches an exception thrown inside that coroutine.
        var retVal: Boolean = false
        val logHeader: String = Common_Utils.createLogHeader(s_ClassName, "ep_zoomNativePlayerDisplay")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.ZoomNativePlayerDisplay

        try {
            //-----------------------------------------------
            // Easy Error Check
            //-----------------------------------------------
            if (!errorCheck_Init(apiInfo, cbc)) return retVal
            if (!errorCheck_DataLength(arg_ary, apiInfo, cbc)) return retVal
            if (!errorCheck_DataType(arg_ary, apiInfo, cbc)) return retVal

            val paramAry: JSONObject = arg_ary[0] as JSONObject
            val ret: Pair<Boolean, Map<String, Any?>> = VideoPlayer_ArgumentCheck.argumentCheck(paramAry, apiInfo, cbc)
            if (!ret.first) return retVal
            val args:Map<String, Any?> = ret.second
            val target:String = args["target"] as String

            val controller = errorCheck_GetTargetController(target, apiInfo, cbc) ?: return retVal

            CoroutineScope(Dispatchers.Default).async {
                entrypointZoomNativePlayerDisplay(
                    args,
                    cbc,
                    controller,
                    apiInfo
                )
            }

            retVal = true
        }
        catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            cbc.error(Common_Utils.createCordovaCallbackResponce(
                VideoPlayer_Content.ErrorCode.Exception,
                apiInfo,
                e.toString()
            ))
            retVal = false
        }
        finally {
            Log.d(logHeader, "end [$retVal]")
        }
        return retVal

    }

    /**
     * EntryPointRotateNativePlayer is built with the arguments and run on a background coroutine;
     * this method returns true once it has started.
     */
    private fun entrypoint_rotateNativePlayer(arg_ary: JSONArray, cbc: CallbackContext): Boolean {
        var retVal: Boolean = false
        val logHeader: String = Common_Utils.createLogHeader(s_ClassName, "ep_rotateNativePlayer")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")


        var apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.RotateNativePlayer

        try {
            //-----------------------------------------------
            // Easy Error Check
            //-----------------------------------------------
            if (!errorCheck_Init(apiInfo, cbc)) return retVal
            if (!errorCheck_DataLength(arg_ary, apiInfo, cbc)) return retVal
            if (!errorCheck_DataType(arg_ary, apiInfo, cbc)) return retVal

            val paramAry: JSONObject = arg_ary[0] as JSONObject
            val ret: Pair<Boolean, Map<String, Any?>> = VideoPlayer_ArgumentCheck.argumentCheck(paramAry, apiInfo, cbc)
            if (!ret.first) return retVal
            val args:Map<String, Any?> = ret.second
            val target:String = args["target"] as String


            val controller = errorCheck_GetTargetController(target, apiInfo, cbc)?:return retVal

            CoroutineScope(Dispatchers.Default).async {
                EntryPointRotateNativePlayer(
                    controller,
                    cbc,
                    objectRef(apiInfo),
                    booleanRef(retVal),
                    args,
                    this@VideoPlayer_CordovaEntryPoint
                ).run()
            }

            retVal = true
        }
        catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            cbc.error(Common_Utils.createCordovaCallbackResponce(
                VideoPlayer_Content.ErrorCode.Exception,
                apiInfo,
                e.toString()
            ))
            retVal = false
        }
        finally {
            Log.d(logHeader, "end [$retVal]")
        }
        return retVal

    }

    /**
     * Starts recording on one player. The parsed map is cast to Map<String, Any>, a generic cast
     * that is not checked at run time, so null values pass through to the helper.
     */
    private fun entrypoint_startRecording(arg_ary: JSONArray, cbc: CallbackContext): Boolean {
        var retVal: Boolean = false
        val logHeader: String = Common_Utils.createLogHeader(s_ClassName, "ep_startRecording")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.StartRecording

        try {
            //-----------------------------------------------
            // Easy Error Check
            //-----------------------------------------------
            if (!errorCheck_Init(apiInfo, cbc)) return retVal
            if (!errorCheck_DataLength(arg_ary, apiInfo, cbc)) return retVal
            if (!errorCheck_DataType(arg_ary, apiInfo, cbc)) return retVal

            val paramAry: JSONObject = arg_ary[0] as JSONObject
            val ret: Pair<Boolean, Map<String, Any?>> = VideoPlayer_ArgumentCheck.argumentCheck(paramAry, apiInfo, cbc)
            if (!ret.first) return retVal
            val args:Map<String, Any?> = ret.second
            val target:String = args["target"] as String



            val controller = errorCheck_GetTargetController(target, apiInfo, cbc)?:return retVal

            CoroutineScope(Dispatchers.Default).async {
                EntrypointStartRecording(
                    controller,
                    cbc,
                    objectRef(apiInfo),
                    booleanRef(retVal),
                    this@VideoPlayer_CordovaEntryPoint,
                    args as Map<String, Any>
                )()
            }

            retVal = true
        }
        catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            cbc.error(Common_Utils.createCordovaCallbackResponce(
                VideoPlayer_Content.ErrorCode.Exception,
                apiInfo,
                e.toString()
            ))
            retVal = false
        }
        finally {
            Log.d(logHeader, "end [$retVal]")
        }
        return retVal

    }
    /**
     * Stops recording on one player; entrypointStopRecording receives the callback, the controller
     * and the APIInfo itself rather than holders.
     */
    private fun entrypoint_stopRecording(arg_ary: JSONArray, cbc: CallbackContext): Boolean {
        var retVal: Boolean = false
        val logHeader: String = Common_Utils.createLogHeader(s_ClassName, "ep_stopRecording")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")


        var apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.StopRecording

        try {
            //-----------------------------------------------
            // Easy Error Check
            //-----------------------------------------------
            if (!errorCheck_Init(apiInfo, cbc)) return retVal
            if (!errorCheck_DataLength(arg_ary, apiInfo, cbc)) return retVal
            if (!errorCheck_DataType(arg_ary, apiInfo, cbc)) return retVal

            val paramAry: JSONObject = arg_ary[0] as JSONObject
            val ret: Pair<Boolean, Map<String, Any?>> = VideoPlayer_ArgumentCheck.argumentCheck(paramAry, apiInfo, cbc)
            if (!ret.first) return retVal
            val args:Map<String, Any?> = ret.second
            val target:String = args["target"] as String


            val controller = errorCheck_GetTargetController(target, apiInfo, cbc)?:return retVal

            CoroutineScope(Dispatchers.Default).async {
                entrypointStopRecording(
                    cbc,
                    controller,
                    apiInfo
                )
            }

            retVal = true
        }
        catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            cbc.error(Common_Utils.createCordovaCallbackResponce(
                VideoPlayer_Content.ErrorCode.Exception,
                apiInfo,
                e.toString()
            ))
            retVal = false
        }
        finally {
            Log.d(logHeader, "end [$retVal]")
        }
        return retVal
    }


    /**
     * Starts RTMP streaming on one player. return@entrypoint_startRTMPStreaming acts the same as a
     * plain return from this function.
     */
    private fun entrypoint_startRTMPStreaming(data: JSONArray, callbackContext: CallbackContext) : Boolean {

        val s_LocationName = "ep_startRTMPStreaming"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, s_LocationName)
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        val apiInfo = VideoPlayer_Content.APIInfo.StartRTMPStreaming

        var ret = false
        try {
            if (errorCheck_Init(apiInfo, callbackContext) == false){
                return@entrypoint_startRTMPStreaming false
            }
            if (errorCheck_DataLength(data, apiInfo, callbackContext) == false){
                return@entrypoint_startRTMPStreaming false
            }
            if (errorCheck_DataType(data, apiInfo, callbackContext) == false){
                return@entrypoint_startRTMPStreaming false
            }

            // 引数チェック
            val check = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if (check.first == false){
                return@entrypoint_startRTMPStreaming false
            }
            val arguments = check.second
            val target = arguments["target"] as String

            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if (controller ==null){
                return@entrypoint_startRTMPStreaming false
            }

            CoroutineScope(Dispatchers.Default).async {
                // The helper reads "url", "key" and "options" and registers the callback that
                // the camera player answers through.
                EntrypointStartRTMPStreaming(controller, callbackContext, objectRef(apiInfo), booleanRef(ret), this@VideoPlayer_CordovaEntryPoint, arguments)()
            }
            ret = true
        }
        catch (e :Exception) {
            Log.e(logHeader, "Exception : $e")
            // The exception text is passed into the error response, sent on the current thread.

            val callbackResponce = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, "$e")
            callbackContext.error(callbackResponce)
            ret = false
        }
        finally {
            Log.d(logHeader, "end [$ret]")
        }
        return ret
    }


    /**
     * Stops RTMP streaming on one player, with the same checks and labelled returns as the start
     * call.
     */
    private fun entrypoint_stopRTMPStreaming(data: JSONArray, callbackContext: CallbackContext) : Boolean {

        val s_LocationName = "ep_stopRTMPStreaming"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, s_LocationName)
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        val apiInfo = VideoPlayer_Content.APIInfo.StopRTMPStreaming

        var ret = false
        try {
            if (errorCheck_Init(apiInfo, callbackContext) == false){
                return@entrypoint_stopRTMPStreaming false
            }
            if (errorCheck_DataLength(data, apiInfo, callbackContext) == false){
                return@entrypoint_stopRTMPStreaming false
            }
            if (errorCheck_DataType(data, apiInfo, callbackContext) == false){
                return@entrypoint_stopRTMPStreaming false
            }

            // 引数チェック
            val check = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if (check.first == false){
                return@entrypoint_stopRTMPStreaming false
            }
            val arguments = check.second
            val target = arguments["target"] as String

            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if (controller ==null){
                return@entrypoint_stopRTMPStreaming false
            }

            CoroutineScope(Dispatchers.Default).async {
                EntrypointStopRTMPStreaming(controller, callbackContext, objectRef(apiInfo), booleanRef(ret), this@VideoPlayer_CordovaEntryPoint)()
            }
            ret = true
        }
        catch (e :Exception) {
            Log.e(logHeader, "Exception : $e")
            val callbackResponce = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, "$e")
            callbackContext.error(callbackResponce)
            ret = false
        }
        finally {
            Log.d(logHeader, "end [$ret]")
        }
        return ret
    }


    /**
     * Serves createDrawingLayer and changeOptionDrawingLayer. changeOption becomes true only for
     * the latter and reaches SetDrawingLayerAction in a holder.
     */
    private fun entrypoint_setDrawingLayer(action: String, data: JSONArray, callbackContext: CallbackContext) : Boolean {

        val s_LocationName = "ep_setDrawingLayer"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, s_LocationName)
        Log.d(logHeader, "start - [${Thread.currentThread().name}] action[$action]")

        var changeOption = false
        var apiInfo = VideoPlayer_Content.APIInfo.CreateDrawingLayer
        if (action == "changeOptionDrawingLayer"){
            changeOption = true
            apiInfo = VideoPlayer_Content.APIInfo.ChangeOptionDrawingLayer
        }

        var ret = false
        try {
            if (errorCheck_Init(apiInfo, callbackContext) == false){
                return@entrypoint_setDrawingLayer false
            }
            if (errorCheck_DataLength(data, apiInfo, callbackContext) == false){
                return@entrypoint_setDrawingLayer false
            }
            if (errorCheck_DataType(data, apiInfo, callbackContext) == false){
                return@entrypoint_setDrawingLayer false
            }

            // 引数チェック
            val check = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if (check.first == false){
                return@entrypoint_setDrawingLayer false
            }
            val arguments = check.second
            val target = arguments["target"] as String

            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if (controller ==null){
                return@entrypoint_setDrawingLayer false
            }

            CoroutineScope(Dispatchers.Default).async {
                // "name" and "options" describe the layer; changeOption updates an existing one.
                SetDrawingLayerAction(controller, arguments, booleanRef(changeOption), callbackContext, objectRef(apiInfo), this@VideoPlayer_CordovaEntryPoint).execute()
            }
            ret = true
        }
        catch (e :Exception) {
            Log.e(logHeader, "Exception : $e")
            val callbackResponce = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, "$e")
            callbackContext.error(callbackResponce)
            ret = false
        }
        finally {
            Log.d(logHeader, "end [$ret]")
        }
        return ret
    }


    /**
     * Validates target and runs EntryPointRemoveDrawingLayer on a background coroutine; execute
     * ignores this method's result and returns true.
     */
    private fun entrypoint_removeDrawingLayer(data: JSONArray, callbackContext: CallbackContext) : Boolean {

        val s_LocationName = "ep_removeDrawingLayer"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, s_LocationName)
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        val apiInfo = VideoPlayer_Content.APIInfo.RemoveDrawingLayer

        var ret = false
        try {
            if (errorCheck_Init(apiInfo, callbackContext) == false){
                return@entrypoint_removeDrawingLayer false
            }
            if (errorCheck_DataLength(data, apiInfo, callbackContext) == false){
                return@entrypoint_removeDrawingLayer false
            }
            if (errorCheck_DataType(data, apiInfo, callbackContext) == false){
                return@entrypoint_removeDrawingLayer false
            }

            // 引数チェック
            val check = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if (check.first == false){
                return@entrypoint_removeDrawingLayer false
            }
            val arguments = check.second
            val target = arguments["target"] as String

            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if (controller ==null){
                return@entrypoint_removeDrawingLayer false
            }

            CoroutineScope(Dispatchers.Default).async {
                EntryPointRemoveDrawingLayer(controller, arguments, callbackContext, objectRef(apiInfo), this@VideoPlayer_CordovaEntryPoint).run()
            }
            ret = true
        }
        catch (e :Exception) {
            Log.e(logHeader, "Exception : $e")
            val callbackResponce = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, "$e")
            callbackContext.error(callbackResponce)
            ret = false
        }
        finally {
            Log.d(logHeader, "end [$ret]")
        }
        return ret
    }


    /**
     * Lists the device cameras on the calling thread. The argument must still be a single JSON
     * object, but its contents are neither checked nor read.
     */
    private fun entrypoint_getCameraInfo(data: JSONArray, callbackContext: CallbackContext) : Boolean {

        val s_LocationName = "ep_getCameraInfo"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, s_LocationName)
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        val apiInfo = VideoPlayer_Content.APIInfo.GetCameraInfo

        var ret = false
        try {
            if (errorCheck_Init(apiInfo, callbackContext) == false){
                return@entrypoint_getCameraInfo false
            }
            if (errorCheck_DataLength(data, apiInfo, callbackContext) == false){
                return@entrypoint_getCameraInfo false
            }
            if (errorCheck_DataType(data, apiInfo, callbackContext) == false){
                return@entrypoint_getCameraInfo false
            }

            // ret is set before the query, so a non-success code still returns true after its
            // error reply; only an exception leaves it false.
            ret = true
            // CameraPlayer.getCameraInfo takes the activity and returns a pair of error code and
            // camera list.
            val result = CameraPlayer.getCameraInfo(cordova.activity)
            val code = result.first
            val info = result.second

            // Success sends the list as info; any other code is sent as the error code with no
            // detail.
            if (code == VideoPlayer_Content.ErrorCode.Success){
                val callbackResponce = Common_Utils.createCordovaCallbackResponce(code, apiInfo, null, Common_Utils.AddtionalCallback_List("info", info))
                callbackContext.success(callbackResponce)
            }
            else{
                val callbackResponce = Common_Utils.createCordovaCallbackResponce(code, apiInfo, null)
                callbackContext.error(callbackResponce)
            }
        }
        catch (e :Exception) {
            Log.e(logHeader, "Exception : $e")
            val callbackResponce = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, "$e")
            callbackContext.error(callbackResponce)
            ret = false
        }
        finally {
            Log.d(logHeader, "end [$ret]")
        }
        return ret
    }


    /**
     * Reads the recording list from the FileService on the calling thread. Like getCameraInfo, it
     * checks the argument's shape but reads none of its content.
     */
    private fun entrypoint_getRecordingInfo(data: JSONArray, callbackContext: CallbackContext): Boolean{
        val l_HeaderMessage = Common_Utils.createLogHeader(s_ClassName,"ep_getRecordingInfo")
        Log.d(l_HeaderMessage,"start - [${Thread.currentThread().name}]")

        val l_APIInfo = VideoPlayer_Content.APIInfo.GetRecordingInfo

        var res = false

        try {
            //*** errorCheck_Common ***
            //**********************************************************************************************************
            if(!errorCheck_Init(l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataLength(data, l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataType(data, l_APIInfo, callbackContext)) return res
            //**********************************************************************************************************

            //サービスから録画情報を取得、サービスが無い場合はエラー
            m_fileService?.let { l_fileService ->

                val l_recordingInfoPair = l_fileService.getRecordingInfo()
                val l_ResultBool = l_recordingInfoPair.first
                val l_List = l_recordingInfoPair.second

                if(!l_ResultBool){
                    sendError(l_APIInfo, callbackContext)
                }
                else{
                    // The reply pairs the list with availableStorage, the
                    // Common_Utils.AvailableStorageMB value sent as a string.
                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            errorCode = VideoPlayer_Content.ErrorCode.Success,
                            apiInfo = l_APIInfo,
                            addDetail = null,
                            Common_Utils.AddtionalCallback_List(
                                                    "info",
                                                    l_List
                                                ),
                            Common_Utils.AddtionalCallback_String(
                                "availableStorage",
                                Common_Utils.AvailableStorageMB().toString()
                                )
                        )
                    )
                }
            } ?:
            //サービスが無い場合はエラー
            run{
                sendError(l_APIInfo, callbackContext)
            }
            // res is true whenever no exception occurred, including the paths that answered with
            // sendError.
            res = true
        }
        catch (ex: Exception) {
            val e: String = "Exception : $ex"
            Log.e(l_HeaderMessage,e)

            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    errorCode = VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo = l_APIInfo,
                    addDetail = ex.toString()
                )
            )
        }
        finally {
            Log.d(l_HeaderMessage,"end [$res]")
        }
        return res
    }


    /**
     * Removes the recordings whose paths are listed in filePath; the FileService answers later
     * through the CordovaEntrypointApiCallback.
     */
    private fun entrypoint_removeRecordingData(data: JSONArray, callbackContext: CallbackContext): Boolean{
        val l_HeaderMessage = Common_Utils.createLogHeader(s_ClassName,"ep_removeRecordingData")
        Log.d(l_HeaderMessage,"start - [${Thread.currentThread().name}]")

        val l_APIInfo = VideoPlayer_Content.APIInfo.RemoveRecordingData

        var res = false
        try {
//*** errorCheck_Common ***
//**********************************************************************************************************
            if(!errorCheck_Init(l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataLength(data, l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataType(data, l_APIInfo, callbackContext)) return res
//**********************************************************************************************************

//共通引数のチェック
//**********************************************************************************************************
            val l_arg:JSONObject = data.get(0) as JSONObject

            //型チェック 戻り値:(チェック結果, 引数格納Map)
            val l_resArg = VideoPlayer_ArgumentCheck.argumentCheck(l_arg, l_APIInfo, callbackContext)
            //共通引数エラーチェック
            if(!l_resArg.first) {
                return res
            }
//**********************************************************************************************************

            m_fileService?.let {
                    // Registered without a key, so the entry is found by APIInfo. With None, an
                    // earlier RemoveRecordingData entry stays, and later APIInfo lookups find the
                    // oldest one. return res inside let leaves the whole method.
                    if(!addCallback(l_APIInfo , callbackContext, DuplicateBlockType.None)){
                        return res
                    }

                    //各引数取得
                    val l_filePath  = l_resArg.second["filePath"] as List<String>

                    //remove実行
                    it.removeRecordingData(l_filePath, CordovaEntrypointApiCallback(l_APIInfo, callbackContext))

                } ?:
                //m_fileService が無いなら即エラー返却
                run {
                    sendError(l_APIInfo ,callbackContext)
                }
            res = true
        }
        catch (ex: Exception) {
            val e: String = "Exception : $ex"
            Log.e(l_HeaderMessage,e)
            // On an exception, the registered entry, if any, answers Exception and is removed. If
            // the exception came before addCallback, nothing answers the call.
            removeCallback(l_APIInfo, callbackContext,true , ex.toString())
        }
        finally {
            Log.d(l_HeaderMessage,"end [$res]")
        }
        return res
    }


    /**
     * Validates target and runs EntrypointChangeNativePlayerZPosition with the parsed map on a
     * background coroutine; execute returns true whatever this method returns.
     */
    private fun entrypoint_changeNativePlayerZPosition(data: JSONArray, callbackContext: CallbackContext): Boolean{
        val l_HeaderMessage = Common_Utils.createLogHeader(s_ClassName,"ep_changeNativePlayerZPosition")
        Log.d(l_HeaderMessage, "start - [${Thread.currentThread().name}]")

        val l_APIInfo = VideoPlayer_Content.APIInfo.ChangeNativePlayerZPosition

        var res = false
        try {
            //*** errorCheck_Common ***
            //**********************************************************************************************************
            if(!errorCheck_Init(l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataLength(data, l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataType(data, l_APIInfo, callbackContext)) return res
            //**********************************************************************************************************

            //共通引数のチェック
            //**********************************************************************************************************
            val l_arg: JSONObject = data.get(0) as JSONObject

            //型チェック 戻り値:(チェック結果, 引数格納Map)
            val l_resArg = VideoPlayer_ArgumentCheck.argumentCheck(l_arg, l_APIInfo, callbackContext)
            //共通引数エラーチェック
            if(!l_resArg.first) {
                return res
            }
            //各引数取得
            val l_Target  = l_resArg.second["target"] as String
            //**********************************************************************************************************

            //*** errorCheck_GetTargetController ***
            //**********************************************************************************************************
            val l_TargetController = errorCheck_GetTargetController(l_Target, l_APIInfo, callbackContext)
            // The elvis with run returns early when the lookup failed, so from here on the
            // compiler treats l_TargetController as non-null.
            l_TargetController ?: run {
                return res
            }
            //**********************************************************************************************************

            // Z位置の変更を別スレッドにて実行
            CoroutineScope(Dispatchers.Default).async {
                EntrypointChangeNativePlayerZPosition(l_TargetController,
                    l_resArg.second,
                    callbackContext,
                    objectRef(l_APIInfo),
                    this@VideoPlayer_CordovaEntryPoint)()
            }
            res = true

        } catch (ex: Exception) {
            val e: String = "Exception : $ex"

            Log.e(l_HeaderMessage,e)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    errorCode = VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo = l_APIInfo,
                    addDetail = ex.toString()
                )
            )
        } finally {
            Log.d(l_HeaderMessage,"end [$res]")
        }
        return res
    }


    /**
     * Applies style.backGroundColor to the deepest layer on the main thread, when one is given,
     * and answers at once without waiting for that work. A style without a colour is accepted and
     * does nothing.
     */
    private fun entrypoint_changeDeepestLayerStyle(data: JSONArray, callbackContext: CallbackContext): Boolean{
        val l_HeaderMessage = Common_Utils.createLogHeader(s_ClassName, "ep_changeDeepestLayerStyle")
        Log.d(l_HeaderMessage, "start - [${Thread.currentThread().name}]")

        val l_APIInfo = VideoPlayer_Content.APIInfo.ChangeDeepestLayerStyle

        var res = false
        try {
//*** errorCheck_Common ***
//**********************************************************************************************************
            if(!errorCheck_Init(l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataLength(data, l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataType(data, l_APIInfo, callbackContext)) return res
//**********************************************************************************************************

//共通引数のチェック
//**********************************************************************************************************
            val l_arg:JSONObject = data.get(0) as JSONObject

            //型チェック 戻り値:(チェック結果, 引数格納Map)
            val l_resArg = VideoPlayer_ArgumentCheck.argumentCheck(l_arg, l_APIInfo, callbackContext)
            //共通引数エラーチェック
            if(!l_resArg.first) {
                return res
            }

            //背景色の指定がある場合のみメインスレッドで反映
            (l_resArg.second["style"] as Map<*, *>?)?.let { style ->
                (style["backGroundColor"] as Map<*, *>?)?.let { l_Color ->
                    CoroutineScope(Dispatchers.Main).async {

                        // The colour map is passed on through an unchecked cast to Map<String,
                        // Any>.
                        changeDeepestLayerStyle(l_Color as Map<String, Any>)
                    }
                }
            }
            // Sent immediately on the calling thread, before the main-thread change has run, so
            // this success does not confirm that the colour was applied.
            callbackContext.success(
                Common_Utils.createCordovaCallbackResponce(
                    errorCode = VideoPlayer_Content.ErrorCode.Success,
                    apiInfo = l_APIInfo,
                    addDetail = null
                )
            )
            res = true
        } catch (ex: Exception) {
            val e: String = "Exception : $ex"

            Log.e(l_HeaderMessage,e)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    errorCode = VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo = l_APIInfo,
                    addDetail = ex.toString()
                )
            )
        }
        finally {
            Log.d(l_HeaderMessage,"end [$res]")
        }
        return res
    }


    /**
     * Passes the hitCheckArea list to ViewController.setWebViewHitCheckArea on the main thread and
     * answers from that coroutine with either success or sendError.
     */
    private fun entrypoint_setWebViewHitCheckArea(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val l_HeaderMessage =
            Common_Utils.createLogHeader(s_ClassName, "ep_setWebViewHitCheckArea")
        Log.d(l_HeaderMessage, "start - [${Thread.currentThread().name}]")

        val l_APIInfo =
            VideoPlayer_Content.APIInfo.SetWebViewHitCheckArea

        var res = false
        try {
            //*** errorCheck_Common ***
            //**********************************************************************************************************
            if (!errorCheck_Init(l_APIInfo, callbackContext)) return res
            if (!errorCheck_DataLength(data, l_APIInfo, callbackContext)) return res
            if (!errorCheck_DataType(data, l_APIInfo, callbackContext)) return res
            //**********************************************************************************************************

            //共通引数のチェック
            //**********************************************************************************************************
            val l_arg: JSONObject = data.get(0) as JSONObject

            //型チェック 戻り値:(チェック結果, 引数格納Map)
            val l_resArg = VideoPlayer_ArgumentCheck.argumentCheck(l_arg, l_APIInfo, callbackContext)
            //共通引数エラーチェック
            if (!l_resArg.first) {
                return res
            }
            //**********************************************************************************************************

            //メインスレッドでWebViewのヒットチェック領域を設定
            val l_HitCheckArea = l_resArg.second
            CoroutineScope(Dispatchers.Main).async {
                // webView.view is cast to SystemWebView, so a different web view engine makes the
                // cast throw inside the coroutine, where no catch of this method applies.
                if (ViewController.setWebViewHitCheckArea(
                        webView.view as SystemWebView,
                        l_HitCheckArea["hitCheckArea"] as List<*>
                        )
                ) {
                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            errorCode = VideoPlayer_Content.ErrorCode.Success,
                            apiInfo = l_APIInfo,
                            addDetail = null
                        )
                    )
                } else {
                    sendError(l_APIInfo, callbackContext)
                }
            }
            res = true
        } catch (ex: Exception) {
            val e: String = "Exception : $ex"

            Log.e(l_HeaderMessage, e)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    errorCode = VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo = l_APIInfo,
                    addDetail = ex.toString()
                )
            )
        } finally {
            Log.d(l_HeaderMessage, "end [$res]")
        }
        return res
    }

    //
    //  ターゲットトラッキング開始
    //
    private fun entrypoint_startTracking(data: JSONArray, callbackContext: CallbackContext): Boolean {
        // Starts tracking on one player. OpenCV availability is checked before anything else, even
        // initialization, and a failed check answers ResourceError.
        val sLocalFunctionName = "ep_startTracking"
        val sLogPrefix = Common_Utils.createLogHeader(s_ClassName, sLocalFunctionName)

        //
        //  DO START LOG
        //
        Log.d(sLogPrefix, "start - [" + Thread.currentThread().name + "]")
        var boolResult = false
        val api_info = VideoPlayer_Content.APIInfo.StartTracking

        try {
            if (Common_Utils.checkOpenCVAccessible() == false) {
                callbackContext.error(
                    Common_Utils.createCordovaCallbackResponce(
                        VideoPlayer_Content.ErrorCode.ResourceError,
                        api_info,
                        "runedge-cordova-plugin-resource-analysisプラグインが存在しません"
                    )
                )
                return boolResult
            }

            //
            //  初期エラーチェック
            //
            if (errorCheck_Init(api_info, callbackContext) == false) {
                return boolResult
            }

            //
            //  引数が1つか
            //
            if (errorCheck_DataLength(data, api_info, callbackContext) == false) {
                return boolResult
            }

            //
            //  引数はオブジェクトか
            //
            if (errorCheck_DataType(data, api_info, callbackContext) == false) {
                return boolResult
            }

            //  引数取得
            val oData: JSONObject = data.get(0) as JSONObject

            //  引数チェック
            val (success, values) = VideoPlayer_ArgumentCheck.argumentCheck(oData, api_info, callbackContext)
            if (success == false) {
                return boolResult
            }

            //  ターゲット番号取得
            val targetNumber = values["target"] as String

            //  ID検証
            val targetController = errorCheck_GetTargetController(targetNumber, api_info, callbackContext)
            if (targetController == null) {
                return boolResult
            }

            //
            //  コルーチンで開始
            //
            CoroutineScope(Dispatchers.Default).async {
                EntrypointStartTracking(
                    targetController,
                    this@VideoPlayer_CordovaEntryPoint,
                    objectRef(api_info),
                    callbackContext,
                    values
                )()
            }

            boolResult = true
        } catch (e: Exception) {
            Log.e(sLogPrefix, "Exception : " + e)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    api_info,
                    e.toString()
                )
            )
        } finally {
            //
            //  DO END LOG
            //
            Log.d(sLogPrefix, "end [$boolResult]")
        }
        return boolResult
    }

    //
    //  ターゲットトラッキング終了
    //
    private fun entrypoint_stopTracking(data: JSONArray, callbackContext: CallbackContext): Boolean {
        // Stops tracking on one player; unlike startTracking, it makes no OpenCV check.
        val sLocalFunctionName = "ep_stopTracking"
        val sLogPrefix = Common_Utils.createLogHeader(s_ClassName, sLocalFunctionName)

        //
        //  DO START LOG
        //
        Log.d(sLogPrefix, "start - [" + Thread.currentThread().name + "]")
        var boolResult = false

        val api_info = VideoPlayer_Content.APIInfo.StopTracking

        try {
            //
            //  初期エラーチェック
            //
            if (errorCheck_Init(api_info, callbackContext) == false) {
                return boolResult
            }

            //
            //  引数が1つか
            //
            if (errorCheck_DataLength(data, api_info, callbackContext) == false) {
                return boolResult
            }

            //
            //  引数はオブジェクトか
            //
            if (errorCheck_DataType(data, api_info, callbackContext) == false) {
                return boolResult
            }

            //  引数取得
            val oData: JSONObject = data.get(0) as JSONObject

            //  引数チェック
            val (success, values) = VideoPlayer_ArgumentCheck.argumentCheck(oData, api_info, callbackContext)
            if (success == false) {
                return boolResult
            }

            //  ターゲット番号取得
            val targetNumber = values["target"] as String

            //  ID検証
            val targetController = errorCheck_GetTargetController(targetNumber, api_info, callbackContext)
            if (targetController == null) {
                return boolResult
            }

            //  コルーチンで開始
            CoroutineScope(Dispatchers.Default).async {
                entrypointStopTracking(
                    callbackContext,
                    targetController,
                    api_info
                )
            }

            boolResult = true
        } catch (e: Exception) {
            Log.e(sLogPrefix, "Exception : " + e)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    api_info,
                    e.toString()
                )
            )
        } finally {
            //
            //  DO END LOG
            //
            Log.d(sLogPrefix, "end [$boolResult]")
        }
        return boolResult
    }

    //
    //  事前ダウンロード
    //
    private fun entrypoint_preload(data: JSONArray, callbackContext: CallbackContext): Boolean {
        // Downloads the items in elms1 in advance with the given signatures, and answers once the
        // FileService's Deferred completes.
        val sLocalFunctionName = "ep_preload"
        val sLogPrefix = Common_Utils.createLogHeader(s_ClassName, sLocalFunctionName)

        //
        //  DO START LOG
        //
        Log.d(sLogPrefix, "start - [" + Thread.currentThread().name + "]")

        var boolResult = false
        val api_info = VideoPlayer_Content.APIInfo.Preload

        try {
            //
            //  初期エラーチェック
            //
            if (errorCheck_Init(api_info, callbackContext) == false) {
                return boolResult
            }

            //
            //  引数が1つか
            //
            if (errorCheck_DataLength(data, api_info, callbackContext) == false) {
                return boolResult
            }

            //
            //  引数はオブジェクトか
            //
            if (errorCheck_DataType(data, api_info, callbackContext) == false) {
                return boolResult
            }

            //  引数取得
            val oData: JSONObject = data.get(0) as JSONObject

            //  引数チェック
            val (success, values) = VideoPlayer_ArgumentCheck.argumentCheck(oData, api_info, callbackContext)
            if (success == false) {
                return boolResult
            }

            // refresh_token is required here: a null value fails the String cast and ends in the
            // catch.
            FileService.setRefreshToken(values["refresh_token"] as String)

            //
            //  画像ダウンローダーで開始
            //

            CoroutineScope(Dispatchers.Default).async {
                // A null FileService or a null Deferred counts as failure (false), which then goes
                // through the same reachability test as a failed download.
                val res = m_fileService?.preload(values["elms1"] as List<Map<String, Any>>,  values["signature"] as List<Map<String, Any>>)?.await() ?: false
                // A failure becomes NetworkError only when Common_Utils reports no network;
                // otherwise it is the generic Internal error from sendError.
                if (res == true) {
                    sendSuccess(api_info, callbackContext)
                }
                else if (Common_Utils.isReachabil() == false) {
                    //
                    //  処理が失敗したが、ネットワークインタフェースがダウン
                    //
                    callbackContext.error(
                        Common_Utils.createCordovaCallbackResponce(
                        VideoPlayer_Content.ErrorCode.NetworkError,
                        api_info,
                        "" + api_info.japanese + " に失敗しました"
                        )
                    )
                }
                else {
                    sendError(api_info, callbackContext)
                }
            }

            boolResult = true
        } catch (e: Exception) {
            Log.e(sLogPrefix, "Exception : " + e)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    api_info,
                    e.toString()
                )
            )
        } finally {
            //
            //  DO END LOG
            //
            Log.d(sLogPrefix, "end [$boolResult]")
        }
        return boolResult
    }

    /**
     * Saves playlists for offline use under offline_id and answers after the FileService's
     * Deferred completes. refresh_token is required, as in preload.
     */
    private fun entrypoint_saveStorage(data: JSONArray, callbackContext: CallbackContext): Boolean {
        var res = false
        val logTag = Common_Utils.createLogHeader(s_ClassName, "ep_saveStorage")
        Log.d(logTag, "start - [${Thread.currentThread().name}]")
        val apiInfo = VideoPlayer_Content.APIInfo.SaveStorage
        try {
            if (!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            if (!errorCheck_DataType(data, apiInfo, callbackContext)){
                return false
            }

            val jsonData = data.get(0) as JSONObject
            val (argOK, argData) = VideoPlayer_ArgumentCheck.argumentCheck(jsonData, apiInfo, callbackContext)

            if (!argOK) {
                return false
            }

            // トークン
            FileService.setRefreshToken(argData["refresh_token"] as String)

            // 検証OK
            CoroutineScope(Dispatchers.Default).async {
                // A null FileService answers sendError and ends the coroutine.
                val respList = m_fileService?.saveStorage(
                    argData["list"] as List<Map<String, Any>>,
                    argData["offline_id"] as String,
                    argData["signature"] as List<Map<String, Any>>
                )
                if (respList == null) {
                    sendError(apiInfo, callbackContext)
                    return@async
                }

                // await suspends the coroutine until the save result arrives, without blocking the
                // calling thread.
                val (errCode, dlRespList) = respList.await()

                // On success, info maps each item ID to its size as a string: items a of 100 and b
                // of 250 give info a "100" and b "250". empty carries the AvailableStorageMB
                // value.
                if (errCode == ErrorCode.Success) {
                    val info = mutableMapOf<String, String>()
                    for (resp in dlRespList) {
                        info[resp.id] = resp.size.toString()
                    }
                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            errCode,
                            apiInfo,
                            null,
                            Common_Utils.AddtionalCallback_Object("info", info),
                            Common_Utils.AddtionalCallback_String("empty", Common_Utils.AvailableStorageMB().toString()),
                            Common_Utils.AddtionalCallback_String("offline_id", argData["offline_id"] as String)
                        )
                    )
                } else {
                    // 失敗
                    // ネットワーク接続の確認
                    var postErr = errCode
                    // A DownloadError while Common_Utils reports no network is reported as
                    // NetworkError, and other codes pass through. The failure list holds only IDs
                    // whose result is false: results a true and b false give play_list_id b.
                    if (errCode == ErrorCode.DownloadError && !Common_Utils.isReachabil()) {
                        postErr = ErrorCode.NetworkError
                    }
                    val failedList = mutableListOf<String>()
                    for (failed in dlRespList) {
                        if (!failed.result) {
                            failedList.add(failed.id)
                        }
                    }
                    callbackContext.error(
                        Common_Utils.createCordovaCallbackResponce(
                            postErr,
                            apiInfo,
                            "${apiInfo.japanese} に失敗しました",
                            Common_Utils.AddtionalCallback_List("play_list_id", failedList),
                            Common_Utils.AddtionalCallback_String("offline_id", argData["offline_id"] as String)
                        )
                    )
                }
            }

            res = true
        } catch (e: Exception) {
            Log.e(logTag, "Exception : $e")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(
                ErrorCode.Exception,
                apiInfo,
                e.toString()
            ))
        } finally {
            Log.d(logTag, "end [" + res + "]")
        }
        return res
    }

    /**
     * ネイティブ側削除機能
     *
     * @param data 引数
     * @param callbackContext JS側との通信用コンテキスト
     */
    private fun entrypoint_removeStorage(data: JSONArray, callbackContext: CallbackContext): Boolean {
        var res = false
        val logTag = Common_Utils.createLogHeader(s_ClassName, "ep_removeStorage")
        Log.d(logTag, "start - [${Thread.currentThread().name}]")
        val apiInfo = VideoPlayer_Content.APIInfo.RemoveStorage
        try {
            // 最初のエラーチェック
            if (!errorCheck_Init(apiInfo, callbackContext))
            {
                return false
            }

            // 引数の個数のチェック
            if (!errorCheck_DataLength(data, apiInfo, callbackContext))
            {
                return false
            }

            // 引数の型をチェックする
            if (!errorCheck_DataType(data, apiInfo, callbackContext)){
                return false
            }

            // 引数の内容のチェック
            val jsonData = data.get(0) as JSONObject
            val (argumentsOK, argData) = VideoPlayer_ArgumentCheck.argumentCheck(jsonData, apiInfo, callbackContext)
            if (!argumentsOK){
                return false
            }

            // The removal runs on a background coroutine; this method returns true once it has
            // started.
            CoroutineScope(Dispatchers.Default).async {
                val respList = m_fileService?.removeStorage(

                    argData["play_list_id"] as List<String>,
                    argData["offline_id"] as String
                )

                if (respList == null) {
                    sendError(apiInfo, callbackContext)
                    return@async
                }

                val (isSuccess, dlRemoveList) = respList.await()

                // On success every returned ID is listed as removed, whatever its own result flag.
                // On failure only the IDs with result false are listed, under an Internal error.
                if (isSuccess) {
                    val removedList = mutableListOf<String>()
                    for (resp in dlRemoveList) {
                        removedList.add(resp.id)
                    }
                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            ErrorCode.Success,
                            apiInfo,
                            null,
                            Common_Utils.AddtionalCallback_List("play_list_id", removedList),
                            Common_Utils.AddtionalCallback_String("offline_id", argData["offline_id"] as String)
                        )
                    )
                } else {
                    val failedList = mutableListOf<String>()
                    for (failed in dlRemoveList) {
                        if (!failed.result) {
                            failedList.add(failed.id)
                        }
                    }
                    callbackContext.error(
                        Common_Utils.createCordovaCallbackResponce(
                            ErrorCode.Internal,
                            apiInfo,
                            "${apiInfo.japanese} に失敗しました",
                            Common_Utils.AddtionalCallback_List("play_list_id", failedList),
                            Common_Utils.AddtionalCallback_String("offline_id", argData["offline_id"] as String)
                        )
                    )
                }
            }

            res = true
        } catch (e: Exception) {
            Log.e(logTag, "Exception : $e")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(
                ErrorCode.Exception,
                apiInfo,
                e.toString()
            ))
        } finally {
            Log.d(logTag, "end [" + res + "]")
        }
        return res
    }

    /////////////////////////////////////////////////////////////////////
    ///
    ///  API
    ///
    /////////////////////////////////////////////////////////////////////

    /////////////////////////////

    // getInfoOffline

    // 引数無し

    private fun entrypoint_getInfoOffline(callbackContext: CallbackContext): Boolean {
        // Lists the saved offline data on the calling thread: info maps each ID to its size as a
        // string, and empty carries the AvailableStorageMB value.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_getInfoOffline")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false
        val apiInfo = VideoPlayer_Content.APIInfo.GetInfoOffline
        try {

            // 共通エラーチェック
            if(!errorCheck_Init(apiInfo, callbackContext)) return false

            val uFileService = m_fileService
            if(uFileService == null){
                sendError(apiInfo, callbackContext)
            }
            else {

                // getInfoOffline returns a pair of success flag and entry list without suspending.
                val (rc, lstInfoOffline) = uFileService.getInfoOffline()

                if (!rc) {
                    sendError(apiInfo, callbackContext)
                } else {

                    val map = mutableMapOf<String, String>()

                    for(elm in lstInfoOffline) {
                        map.put(elm.id, elm.size.toString())
                    }

                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            VideoPlayer_Content.ErrorCode.Success,
                            apiInfo,
                            null,
                            Common_Utils.AddtionalCallback_Object("info", map),
                            Common_Utils.AddtionalCallback_String("empty", Common_Utils.AvailableStorageMB().toString())
                        )
                    )
                }

            }

            // true whenever no exception occurred, including a missing FileService or a failed
            // lookup that sendError answered.
            result = true

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    ex.toString()
                )
            )

        }
        finally {
            Log.d(logHead, "end [${result}]")

        }

        return result

    }

    // searchResultNotification

    // 引数無し

    private fun entrypoint_searchResultNotification(callbackContext: CallbackContext): Boolean {
        // apiInfo is declared inside the try block, so the catch cannot use it; an exception is
        // only logged.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_searchResultNotification")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false

        try {

            var apiInfo = VideoPlayer_Content.APIInfo.SearchResultNotification

            // 共通エラーチェック
            if(!errorCheck_Init(apiInfo, callbackContext)) return false

            val uFileService = m_fileService
            if(uFileService == null){
                sendError(apiInfo, callbackContext)
            }
            else {
                // The work runs on Dispatchers.Default after this method has returned, so true
                // here only means the job was launched; the reply to callbackContext comes later
                // from SearchResultNotificationSender. This catch covers only the launch, not the
                // work itself.
                CoroutineScope(Dispatchers.Default).async {
                    SearchResultNotificationSender(uFileService, this@VideoPlayer_CordovaEntryPoint, objectRef(apiInfo), callbackContext).execute()
                }
                result = true
            }

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

        }
        finally {
            Log.d(logHead, "end [${result}]")

        }

        return result

    }


    // canceltDownloadOffllne

    // 引数無し

    private fun entrypoint_cancelDownloadOffline(callbackContext: CallbackContext): Boolean {
        // Cancels offline downloads through the cancelDownloadOffline helper on a background
        // coroutine. An exception here is only logged and no reply is sent.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_cancelDownloadOffline")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false

        try {

            var apiInfo = VideoPlayer_Content.APIInfo.CancelDownloadOffline

            // 共通エラーチェック
            if(!errorCheck_Init(apiInfo, callbackContext)) return false

            val uFileService = m_fileService
            if(uFileService == null){
                sendError(apiInfo, callbackContext)
            }
            else {

                CoroutineScope(Dispatchers.Default).async {
                    cancelDownloadOffline(uFileService, objectRef(apiInfo), callbackContext)
                }
                result = true

            }

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

        }
        finally {
            Log.d(logHead, "end [${result}]")

        }

        return result

    }

    // canceltDownloadIdOffline

    private fun entrypoint_cancelDownloadIdOffline(callbackContext: CallbackContext, jsonObjects: JSONObject): Boolean {
        // Takes the first array element, already cast by execute. argumentCheck still validates
        // its content, but the array length is never checked, so extra elements are ignored.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_cancelDownloadIdOffline")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false

        try {

            var apiInfo = VideoPlayer_Content.APIInfo.CancelDownloadIdOffline

            // 共通エラーチェック
            if(!errorCheck_Init(apiInfo, callbackContext)) return false

            val (isValid, dicParam) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObjects, apiInfo, callbackContext)
            if( !isValid) return result

            val uFileService = m_fileService
            if(uFileService == null){
                sendError(apiInfo, callbackContext)
            }
            else {
                CoroutineScope(Dispatchers.Default).async {
                    cancelDownloadIdOffline(uFileService, dicParam, objectRef(apiInfo), callbackContext)
                }
                result = true

            }

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

        }
        finally {
            Log.d(logHead, "end [${result}]")

        }

        return result

    }

    // clearCache

    // 引数無し

    private fun entrypoint_clearCache(callbackContext: CallbackContext): Boolean {
        // Clears the cache through the clearCache helper. result is true whenever no exception
        // occurred, including when the FileService is missing and sendError answered.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_clearCache")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false

        var apiInfo = VideoPlayer_Content.APIInfo.ClearCache
        try {

            // 共通エラーチェック
            if(!errorCheck_Init(apiInfo, callbackContext)) return false

            val uFileService = m_fileService
            if(uFileService == null){
                sendError(apiInfo, callbackContext)
            }
            else {

                // clearCache replies on its own thread after this returns.
                CoroutineScope(Dispatchers.Default).async {
                    clearCache(  uFileService, callbackContext, objectRef(apiInfo) )
                }

            }

            result = true

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    ex.toString()
                )
            )

        }
        finally {
            Log.d(logHead, "end [${result}]")

        }

        return result

    }


    // getLog

    // 引数あり

    private fun entrypoint_getLog(callbackContext: CallbackContext, jsonObjects: JSONObject): Boolean {
        // The only entry point without errorCheck_Init, so logs can be fetched before init or
        // after a failed one. startTime, endTime and maxSize are optional Doubles read from
        // options and passed to GetLogCat.getString along with GetLogResultCallback.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_getLog")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false

        var apiInfo = VideoPlayer_Content.APIInfo.GetLog
        try {

            val (isValid, dicParam) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObjects, apiInfo, callbackContext)
            if( !isValid) return result

            GetLogCat.getString(
                (dicParam["options"] as Map<*, *>?)?.get("startTime") as Double?,
                (dicParam["options"] as Map<*, *>?)?.get("endTime") as Double?,
                (dicParam["options"] as Map<*, *>?)?.get("maxSize") as Double?,
                GetLogResultCallback( callbackContext, objectRef(apiInfo), this)
            )

            result = true

        }
        catch( ex : Exception) {
            // An exception is only logged: no reply is sent, and this method writes no end log.
            Log.e(logHead, "Exception : $ex")

        }

        return result

    }

    // CreateCacheTrash

    // 引数あり

    private fun entrypoint_createCacheTrash(callbackContext: CallbackContext, jsonObjects: JSONObject): Boolean {
        // size must be a Double in the parsed arguments; createCacheTrash runs on a background
        // coroutine with it.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_CreateCacheTrash")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false

        try {

            var apiInfo = VideoPlayer_Content.APIInfo.CreateCacheTrash

            // 共通エラーチェック
            if(!errorCheck_Init(apiInfo, callbackContext)) return false

            val (isValid, dicParam) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObjects, apiInfo, callbackContext)
            if( !isValid) return result

            val size = dicParam["size"] as Double
            val uFileService = m_fileService
            if(uFileService == null){
                sendError(apiInfo, callbackContext)
            }
            else {
                CoroutineScope(Dispatchers.Default).async {
                    createCacheTrash(uFileService, size, this@VideoPlayer_CordovaEntryPoint, objectRef(apiInfo), callbackContext)
                }
                result = true
            }

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

        }
        finally {
            Log.d(logHead, "end [${result}]")

        }

        return result

    }

    /**
     * Registry of callbacks that await a later reply. addCallback adds a CallbackParam holding the
     * callback, the APIInfo and an optional key. sendCallback and the removeCallback variants find
     * entries by key, by APIInfo, or by APIInfo plus the identical callback object, and remove
     * what they answer.
     */
    private val m_callbackList: MutableList<CallbackParam> = mutableListOf()

    // ログURL表示
    private fun entrypoint_logShowUrlInfo(callbackContext: CallbackContext): Boolean
    {
        // result starts true and is set false on each failure path; do/while(false) lets the init
        // failure break out to finally.
        var result = true
        val funcName = "ep_logShowUrlInfo"
        val logHeaderForMessage = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeaderForMessage, "start - [" + Thread.currentThread().name + "]")

        val apiInfo = VideoPlayer_Content.APIInfo.LogShowUrlInfo

        try {
            do {
                if (!errorCheck_Init(apiInfo, callbackContext))
                {
                    // この時点でのエラーチェック失敗では、即時終了
                    result = false
                    break
                }

                // The work runs on Dispatchers.Default and is not awaited, so true means only that
                // it was started. The helper answers callbackContext once the URL info is logged,
                // and exceptions thrown inside async are kept in the Deferred, not caught below.
                m_fileService?.let { fileService ->
                    CoroutineScope(Dispatchers.Default).async {
                        logShowUrlInfo(
                            fileService, this@VideoPlayer_CordovaEntryPoint, objectRef(apiInfo), callbackContext
                        )
                    }

                    result = true
                } ?: run {
                    // A missing FileService sets result false and answers sendError.
                    result = false
                    // FileService未生成時はエラーを返す
                    sendError(apiInfo, callbackContext)
                }
            } while (false)
        }
        catch (e: Exception) {
            result = false
            Log.e(logHeaderForMessage, "Exception : $e")
        }
        finally {
            Log.d(logHeaderForMessage, "end [$result]")
        }
        return result
    }

    // 実行中コールバック追加API(内部用)
    internal fun addCallback(
        apiInfo: VideoPlayer_Content.APIInfo,
        callback: CallbackContext,
        duplicateBlockType: DuplicateBlockType = DuplicateBlockType.Block,
        key: String? = null
    ): Boolean {
        // Registers a callback for a later reply. The lookup uses key when one is given, otherwise
        // APIInfo alone, which can also match an entry stored with a key. duplicateBlockType
        // decides what happens on a match, and the default Block refuses the new call.
        var result = false
        val funcName = "addCallback"
        val logHeaderForMessage = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeaderForMessage, "start - [" + Thread.currentThread().name + "] apiInfo[$apiInfo]")

        try {
            // 既に同じものがあるかチェック
            val existParam = if (key != null) {
                m_callbackList.firstOrNull { it.m_key == key }
            } else
            {
                m_callbackList.firstOrNull { it.m_apiInfo == apiInfo }
            }
            // Block answers the new callback with an Internal error, keeps the old entry and
            // returns false. Worked case with Delete: a second startPlayer for t1 finds the first
            // entry by the key t1_<action>, removes it silently and adds the second. From then on,
            // sendCallback no longer reaches the first JavaScript callback.
            existParam?.let { param ->
                when (duplicateBlockType) {
                    // 重複はKindに関わらずエラーにする。
                    DuplicateBlockType.Block -> {
                        // 既存の処理はいったん継続させ、無効を返す
                        callback.error(
                            Common_Utils.createCordovaCallbackResponce(
                                VideoPlayer_Content.ErrorCode.Internal,
                                apiInfo,
                                "処理受付済みキャンセル"
                            )
                        )

                        // 処理は終了
                        return false
                    }

                    // BeforeCancel tells the old callback it was replaced by sending an Internal
                    // error, then removes it and registers the new one.
                    DuplicateBlockType.BeforeCancel -> {
                        // 既存のコールバックはエラーを返して登録削除
                        param.m_callback.error(
                            Common_Utils.createCordovaCallbackResponce(
                                VideoPlayer_Content.ErrorCode.Internal,
                                apiInfo,
                                "重複による通知キャンセル"
                            )
                        )
                        m_callbackList.remove(param)
                    }

                    // Delete removes the old entry without any reply.
                    DuplicateBlockType.Delete -> {
                        // 既存のコールバックはエラーを返さず登録削除
                        m_callbackList.remove(param)
                    }

                    // None keeps the old entry, so two entries can share a key or APIInfo.
                    DuplicateBlockType.None -> {
                        // 何もしない
                    }
                }
            }
            // コールバックs追加
            m_callbackList.add(CallbackParam(callback, apiInfo, key))
            // true only once the new entry has been added; Block has already returned false, and
            // otherwise only an exception leaves this false.
            result = true

        } catch (e: Exception) {
            Log.e(logHeaderForMessage, "Exception : $e")
        } finally {
            Log.d(logHeaderForMessage, "end $apiInfo")
        }
        return result
    }

    internal fun removeCallback(
        apiInfo: VideoPlayer_Content.APIInfo,
        key: String? = null
    ): Boolean {
        // Silently removes the first entry that matches the key, or the APIInfo when key is null.
        // A missing entry is not an error and still returns true.
        var result = false
        val funcName = "removeCallback"
        val logHeaderForMessage = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeaderForMessage, "start - [" + Thread.currentThread().name + "] apiInfo[$apiInfo]")

        try
        {
            // 元々のコールバックが残っていたら削除する。
            val callbackParam = if (key != null)
            {
                m_callbackList.firstOrNull { it.m_key == key }
            } else
            {
                m_callbackList.firstOrNull { it.m_apiInfo == apiInfo }
            }
            callbackParam?.let { param ->
                // 既存のコールバック削除
                m_callbackList.remove(param)
            }
            result = true
        }
        catch (e: Exception)
        {
            Log.e(logHeaderForMessage, "Exception : $e")
        }
        finally
        {
            Log.d(logHeaderForMessage, "end $apiInfo")
        }

        return result
    }

    // コールバック呼び出しメソッド
    fun sendCallback(
        apiInfo: VideoPlayer_Content.APIInfo,
        callback: CallbackContext,
        errorCode: VideoPlayer_Content.ErrorCode,
        detail: String = "",
        repeat: Boolean = false,
        vararg values: Common_Utils.AddtionalCallback
    ): Boolean
    {
        // Answers the pending call registered for this APIInfo with this exact callback object,
        // compared by identity and not by key. If no such entry exists, nothing is sent and false
        // is returned, so a helper's reply after its entry was replaced or removed is dropped.
        var result = false
        val funcName = "sendCallback"
        val logHeaderForMessage = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeaderForMessage, "start - [" + Thread.currentThread().name + "] apiInfo[$apiInfo]")

        try
        {
            // 提示可能なコールバックがあるか検索
            val callBackParam = m_callbackList.firstOrNull() { it.m_apiInfo == apiInfo && it.m_callback === callback }
            // Success, SaveStorageError, SavePhotoError, Retry and Recovery go out on the success
            // channel; every other code goes out as an error and removes the entry. For example, a
            // Retry with repeat true reaches the JavaScript success handler and leaves the entry
            // in place for the next reply.
            callBackParam?.let { param ->

                // 成功系以外のコードはエラー通知してコールバックを削除する。
                // 成功系のコードは繰り返し指定時のみコールバックを保持する。
                if (errorCode != VideoPlayer_Content.ErrorCode.Success &&
                    errorCode != VideoPlayer_Content.ErrorCode.SaveStorageError &&
                    errorCode != VideoPlayer_Content.ErrorCode.SavePhotoError &&
                    errorCode != VideoPlayer_Content.ErrorCode.Retry &&
                    errorCode != VideoPlayer_Content.ErrorCode.Recovery
                )
                {
                    // エラーとして通知
                    param.m_callback.error(
                        Common_Utils.createCordovaCallbackResponce(
                            errorCode,
                            apiInfo,
                            detail,
                            *values
                        )
                    )

                    // 送信済みデータを削除
                    m_callbackList.remove(param)
                } else
                {
                    // 指定されていたら、現コールバックには再度通知設定を行う。
                    if (repeat)
                    {
                        // コールバックの繰り返し
                        val cordovaResponse = Common_Utils.createCordovaCallbackResponce(
                            errorCode,
                            apiInfo,
                            detail,
                            *values
                        )

                        // コールバックを保持したまま通知
                        val pluginResult = PluginResult(PluginResult.Status.OK, cordovaResponse)
                        // Repeated replies keep the Cordova callback alive and go out through
                        // sendPluginResultSync; the entry stays in m_callbackList.
                        pluginResult.keepCallback = true

                        param.m_callback.sendPluginResultSync(pluginResult)
                    }
                    else
                    {
                        // 一度の通知のみ
                        param.m_callback.success(
                            Common_Utils.createCordovaCallbackResponce(
                                errorCode,
                                apiInfo,
                                detail,
                                *values
                            )
                        )

                        // 送信済みデータを削除
                        m_callbackList.remove(param)
                    }
                }

                // 正常完了扱い
                result = true
            }
        } catch (e: Exception) {
            Log.e(logHeaderForMessage, "Exception : $e")
        } finally {
            Log.d(logHeaderForMessage, "end $apiInfo")
        }
        return result
    }

    // コールバックリムーブ、及び例外通知
    fun removeCallback(
        apiInfo: VideoPlayer_Content.APIInfo,
        callback: CallbackContext,
        isSendException: Boolean = false,
        errorString: String? = null
    ): Boolean
    {
        // Removes the entry for this APIInfo and this identical callback. With isSendException it
        // first answers that entry with an Exception error, using errorString as the detail and
        // the stored APIInfo. A missing entry means no reply, and the result is still true.
        var result = false
        val funcName = "removeCallback"
        val logHeaderForMessage = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeaderForMessage, "start - [" + Thread.currentThread().name + "] apiInfo[$apiInfo]")

        try
        {
            val callbackParam = m_callbackList.firstOrNull { it.m_apiInfo == apiInfo && it.m_callback === callback }
            callbackParam?.let { param ->

                // エラー発生時のみ即時通知して削除
                if (isSendException)
                {
                    param.m_callback.error(
                        Common_Utils.createCordovaCallbackResponce(
                            VideoPlayer_Content.ErrorCode.Exception,
                            param.m_apiInfo,
                            errorString
                        )
                    )
                }

                // 実行中リストから削除
                m_callbackList.remove(param)
            }

            // ここまで来たら無条件で正常
            result = true
        }
        catch (e: Exception)
        {
            Log.e(logHeaderForMessage, "Exception : $e")
        }
        finally
        {
            Log.d(logHeaderForMessage, "end $apiInfo")
        }

        return result
    }

    // 実行中コールバック削除API(検索キー使用)
    fun removeCallback(
        key: String
    ): Boolean {
        // Key-only removal without a reply, used by drawResponceSet when touch events are switched
        // off; only the first entry with that key is removed.
        var result = false
        val funcName = "removeCallback as Key"
        val logHeaderForMessage = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeaderForMessage, "start - [" + Thread.currentThread().name + "] key is $key")

        try {
            // 既存のコールバックは登録削除
            val callbackParam = m_callbackList.firstOrNull { it.m_key == key }
            callbackParam?.let { param ->
                m_callbackList.remove(param)
            }
            result = true

        } catch (e: Exception) {
            Log.e(logHeaderForMessage, "Exception : $e")
        } finally {
            Log.d(logHeaderForMessage, "end key is$key")
        }
        return result
    }

    // コールバック重複時処理タイプ
    enum class DuplicateBlockType {
        None,       // 重複チェックなし
        Block,      // 未実行エラーを返して処理を行わない（既存の処理は継続）
        BeforeCancel, // 既存をエラーにして、本来の処理を継続する
        Delete      // 既存のコールバックは解放して処理を継続する
    }

    /**
     * Adapter given to controllers, players and the FileService so they can answer a JavaScript
     * call later. onSuccess and onError both forward to sendCallback with the same arguments, so
     * errorCode alone decides whether JavaScript sees success or error. It holds the APIInfo and
     * callback that sendCallback uses to find the registered entry, and once that entry is gone
     * its calls send nothing.
     */
    inner class CordovaEntrypointApiCallback(override val apiInfo: VideoPlayer_Content.APIInfo, val callback: CallbackContext) : ApiCallbackInterface {

        override fun onSuccess(
            errorCode: VideoPlayer_Content.ErrorCode,
            detail: String,
            repeat: Boolean,
            vararg values: Common_Utils.AddtionalCallback
        )
        {
            sendCallback(apiInfo, callback, errorCode, detail, repeat, *values)
        }

        override fun onError(
            errorCode: VideoPlayer_Content.ErrorCode,
            detail: String,
            repeat: Boolean,
            vararg values: Common_Utils.AddtionalCallback
        )
        {
            sendCallback(apiInfo, callback, errorCode, detail, repeat, *values)
        }
    }

}
