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

// Plugin entry point. Dispatches incoming actions to their handlers, looks up
// target controllers, and keeps the bookkeeping for permission and
// activity-result callbacks.
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

    companion object {

        /**
         * The class name is used as the prefix in log headers built by createLogHeader.
         */
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.getName()

        private val TAG = "NativePlayer"

        /**
         * Companion properties are shared by every instance of this plugin class, not held per
         * instance.
         */
        private var bufCloudFrontPolicy = ""
        private var bufCloudFrontSignature = ""
        private var bufCloudFrontKeyPairId = ""
    }

    protected var m_fileService: FileService? = null
    private var m_init = false
    private var m_localServer: LocalServer? = null
    var m_useLocalCache = false
    /**
     * Controllers are looked up by m_id. Nothing here stops two controllers from sharing an id.
     */
    var m_targetControllerList: MutableList<TargetController> = mutableListOf<TargetController>()
    var m_LocalCacheUrl = String()

    private val m_callbackList : MutableList<CallbackParam> = mutableListOf<CallbackParam>()

    private var m_text: MutableList<String> = mutableListOf<String>()

    /**
     * The CordovaInterface parameter is not used. this.cordova is already assigned by Cordova
     * before initialize is called, so the activity is read from that field.
     */
    override fun initialize(cordova: CordovaInterface?, webView: CordovaWebView?) {
        Lifecycle_Util.Companion.setLifecycleCallback(this.cordova.activity)
    }

    @Throws(JSONException::class)
    override fun execute(action: String, data: JSONArray, callbackContext: CallbackContext): Boolean {

        val tag = Common_Utils.Companion.createLogHeader(s_ClassName, "execute")
        Log.d(tag, "start action[" + action + "]")

        // This starts as false so that a handler exception leaves false as the returned and logged
        // result.
        var ret = false

        // The callback id is taken before the try so that the error log can name the failing call.
        var callbackID = callbackContext.getCallbackId().toString()
        var errorInfo = VideoPlayer_Content.APIInfo.Error

        try {

            // Handlers that report their own result through callbackContext map to true. The
            // branches that wrap a call and then return true always report the action as handled,
            // whatever the call did.
            ret = when (action) {
                "init" -> this.entrypoint_init(data, callbackContext)
                "logShowUrlInfo" -> this.entrypoint_logShowUrlInfo(callbackContext)
                "createDrawingLayer" -> this.entrypoint_setDrawingLayer(action, data, callbackContext)
                "removeDrawingLayer" -> {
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
                    this.entrypoint_changeNativePlayerZPosition(data, callbackContext)
                    true
                }
                "changeDeepestLayerStyle" -> {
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
                    this.entrypoint_startTracking(data, callbackContext)
                    true
                }
                "stopTracking" -> {
                    this.entrypoint_stopTracking(data, callbackContext)
                    true
                }
                "startRTMPStreaming" -> this.entrypoint_startRTMPStreaming(data, callbackContext)
                "stopRTMPStreaming" -> this.entrypoint_stopRTMPStreaming(data, callbackContext)
                else -> {
                    // The message carries the unknown action name so the JavaScript side can see
                    // which call was not matched. Every error path uses the same APIInfo.Error
                    // value.
                    callbackContext.error(
                        Common_Utils.Companion.createCordovaCallbackResponce(
                            VideoPlayer_Content.ErrorCode.MissingAction,
                            errorInfo,
                            "対応する操作がありません[" + action + "]"
                        )
                    )
                    // Returning false from execute makes Cordova treat the action as not handled.
                    false
                }
            }

        } catch (ex: Exception) {

            // A throwing handler lands here, along with a data.get(0) on an empty array or a
            // non-object element. The exception text goes back to JavaScript under the Exception
            // error code, and ret stays false.
            callbackContext.error(
                Common_Utils.Companion.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    errorInfo,
                    ex.toString()
                )
            )

            Log.d(tag, "error action[" + action + "] id[" + callbackID + "] error[" + ex + "]")

        } finally {

            // This runs on success, on an unknown action and on an exception, so every start log
            // has a matching end log.
            Log.d(tag, "end action[" + action + "] result[" + ret + "]")
        }

        return ret

    }

    /**
     * Returns the first controller whose m_id equals target, or null when none matches. With
     * duplicate ids, only the earliest added controller is found.
     */
    fun getTargetController(target: String): TargetController? {

        var ret: TargetController? = null
        ret = m_targetControllerList.find { it.m_id == target }
        return ret

    }

    /**
     * Removes only the first controller with a matching id and does nothing when none matches. Any
     * later duplicates stay in the list.
     */
    fun deleteTargetController(target: String) {

        val targetController = getTargetController(target)
        if (targetController != null) {
            m_targetControllerList.remove(targetController)
        }

    }

    /**
     * Pairs a permission request code with the handler to call once the grant results arrive. As
     * an inner class, each instance holds a reference to this plugin.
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
     * Pending permission handlers. Entries are added by setPermissionCallback and removed after
     * their result is delivered.
     */
    var m_permissionCallbackInfos = mutableListOf<PermissionCallbackInfo>()
    var m_activityResultCallbackInfo = mutableListOf<ActivityResultCallbackInfo>()

    /**
     * Keeps at most one pending handler per request code. Returns false, and does not store the
     * new handler, when the code is already registered. The entry is dropped once its result has
     * been delivered, so the code can be reused afterwards.
     */
    fun setPermissionCallback(requestCode: Int, completionHandler: (requestCode: Int, grantResults: IntArray) -> Unit): Boolean {

        var ret = false

        // firstOrNull with a predicate is a linear scan, so the lookup cost grows with the number
        // of pending requests.
        if (m_permissionCallbackInfos.firstOrNull({ it.requestCode == requestCode }) == null) {
            m_permissionCallbackInfos.add(PermissionCallbackInfo(requestCode, completionHandler))
            ret = true
        }

        return ret

    }

    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {

        // Only the first entry whose request code matches is used. A result for a code with no
        // registered handler is ignored.
        var info = m_permissionCallbackInfos.firstOrNull({ it.requestCode == requestCode })
        if (info != null) {
            // Casting to a non-null IntArray throws if Cordova passes null grant results. The
            // handler runs before its entry is removed, so a handler that calls
            // setPermissionCallback with the same code gets false. A handler that throws leaves
            // its entry in place, which blocks that code from being registered again.
            info.completionHandler(requestCode, grantResults as IntArray)
            m_permissionCallbackInfos.remove(info)
        }

    }

    /**
     * Pairs an activity-result request code with its handler. The data intent may be null, as it
     * is in Activity.onActivityResult.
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

}
