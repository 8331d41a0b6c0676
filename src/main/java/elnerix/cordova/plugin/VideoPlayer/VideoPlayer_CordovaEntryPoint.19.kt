package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cordova plugin entry points for the video player. Each method answers through callbackContext
 * and returns true only when the request was accepted or answered normally, and false when a check
 * failed or an exception was caught.
 */
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

    companion object {
        /**
         * Used with each method's location name to build the log tag.
         */
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    private fun entrypoint_startRTMPStreaming(data: JSONArray, callbackContext: CallbackContext) : Boolean {

        val s_LocationName = "ep_startRTMPStreaming"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, s_LocationName)
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        val apiInfo = VideoPlayer_Content.APIInfo.StartRTMPStreaming

        var ret = false
        try {
            // The checks run in this order: init, data length, data type, then arguments. On
            // failure this method returns false and does not call callbackContext itself; each
            // check is given callbackContext for reporting.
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
            // A non-String "target" throws ClassCastException, which the catch reports as
            // ErrorCode.Exception.
            val target = arguments["target"] as String

            // A null controller means no controller matched target. The lookup is given
            // callbackContext, and this method just returns false.
            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if (controller ==null){
                return@entrypoint_startRTMPStreaming false
            }

            // The coroutine runs on Dispatchers.Default and the method returns true right after
            // starting it. The success or error callback arrives later from inside the coroutine,
            // so the catch below covers only the checks and the launch, not the streaming call.
            CoroutineScope(Dispatchers.Default).async {
                // The "option" value is cast as nullable, so a missing option reaches the
                // controller as null.
                val result = controller.startRTMPStreaming(arguments["url"] as String, arguments["option"] as HashMap<String, Any>?)
                if (result == VideoPlayer_Content.ErrorCode.Success){
                    val callbackResponce = Common_Utils.createCordovaCallbackResponce(result, apiInfo, null)
                    // Callbacks from the coroutine are posted to the activity's UI thread instead
                    // of being sent from the Default dispatcher thread.
                    cordova.activity.runOnUiThread { callbackContext.success(callbackResponce) }
                }
                else{
                    val callbackResponce = Common_Utils.createCordovaCallbackResponce(result, apiInfo, null)
                    cordova.activity.runOnUiThread { callbackContext.error(callbackResponce) }
                }
            }
            ret = true
        }
        catch (e :Exception) {
            Log.e(logHeader, "Exception : $e")
            // The exception text is passed into the error response. This error is sent on the
            // current thread, not through runOnUiThread.
            val callbackResponce = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, "$e")
            callbackContext.error(callbackResponce)
            ret = false
        }
        finally {
            // Logs the returned value on every path, including the early returns inside try.
            Log.d(logHeader, "end [$ret]")
        }
        return ret
    }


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
                val result = controller.stopRTMPStreaming()
                if (result == VideoPlayer_Content.ErrorCode.Success){
                    val callbackResponce = Common_Utils.createCordovaCallbackResponce(result, apiInfo, null)
                    cordova.activity.runOnUiThread { callbackContext.success(callbackResponce) }
                }
                else{
                    val callbackResponce = Common_Utils.createCordovaCallbackResponce(result, apiInfo, null)
                    cordova.activity.runOnUiThread { callbackContext.error(callbackResponce) }
                }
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


    private fun entrypoint_setDrawingLayer(action: String, data: JSONArray, callbackContext: CallbackContext) : Boolean {

        val s_LocationName = "ep_setDrawingLayer"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, s_LocationName)
        Log.d(logHeader, "start - [${Thread.currentThread().name}] action[$action]")

        var changeOption = false
        var apiInfo = VideoPlayer_Content.APIInfo.CreateDrawingLayer
        // Any action other than "changeOptionDrawingLayer" is handled as a create, using
        // CreateDrawingLayer for checks and responses.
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
                val result :VideoPlayer_Content.ErrorCode
                if (changeOption == true){
                    // Both branches cast "option" to non-null LayerOption. Inside the coroutine a
                    // wrong or missing value is not caught by the catch below.
                    result = controller.changeDrawingLayerOption(arguments["option"] as LayerOption)
                }
                else {
                    result = controller.setDrawingLayer(arguments["option"] as LayerOption)
                }
                if (result == VideoPlayer_Content.ErrorCode.Success){
                    val callbackResponce = Common_Utils.createCordovaCallbackResponce(result, apiInfo, null)
                    cordova.activity.runOnUiThread { callbackContext.success(callbackResponce) }
                }
                else{
                    val callbackResponce = Common_Utils.createCordovaCallbackResponce(result, apiInfo, null)
                    cordova.activity.runOnUiThread { callbackContext.error(callbackResponce) }
                }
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
                val result = controller.removeDrawingLayer()
                if (result == VideoPlayer_Content.ErrorCode.Success){
                    val callbackResponce = Common_Utils.createCordovaCallbackResponce(result, apiInfo, null)
                    cordova.activity.runOnUiThread { callbackContext.success(callbackResponce) }
                }
                else{
                    val callbackResponce = Common_Utils.createCordovaCallbackResponce(result, apiInfo, null)
                    cordova.activity.runOnUiThread { callbackContext.error(callbackResponce) }
                }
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

            // ret is set before the camera query, so a non-Success code still returns true after
            // sending an error callback. Only a caught exception turns it back to false.
            ret = true
            // Unlike the other entry points, this runs on the calling thread and answers directly,
            // with no coroutine and no runOnUiThread.
            val result = CameraPlayer.getCameraInfo(cordova.activity)
            val code = result.first
            val info = result.second

            if (code == VideoPlayer_Content.ErrorCode.Success){
                // On success the camera info is added to the response under the key "info".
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
}
