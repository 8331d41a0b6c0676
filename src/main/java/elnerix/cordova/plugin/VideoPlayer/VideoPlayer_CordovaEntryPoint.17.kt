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
 * Cordova plugin whose entry points share one pattern: validate on the calling thread, then hand
 * the work to the target controller on a background coroutine.
 */
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

    companion object {
        /**
         * Fully qualified class name, used as the first part of every log header.
         */
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    // VideoPlayer.getImageFromNativePlayer
    private fun entrypoint_getImageFromNativePlayer(data: JSONArray, callbackContext: CallbackContext): Boolean{
        // Starts false so that every early return below is logged by the finally block as "end
        // [false]".
        var result = false
        val logTag = Common_Utils.createLogHeader(s_ClassName, "ep_getImageFromNativePlayer")
        Log.d(logTag, "start - [" + Thread.currentThread().name + "]")
        var apiInfo = VideoPlayer_Content.APIInfo.GetImageFromNativePlayer
        try {
            // The cast of data.get(0) to JSONObject below runs only after all three checks pass. A
            // failing check is given callbackContext, and the call ends here with false.
            if(errorCheck_Init(apiInfo, callbackContext) == false) return false
            if(errorCheck_DataLength(data, apiInfo, callbackContext) == false) return false
            if(errorCheck_DataType(data, apiInfo, callbackContext) == false) return false

            // 引数チェック
            val (argumentCheckResult, argumentList) = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if(argumentCheckResult == false) return false
            // 引数チェック終了

            val target = argumentList.get("target") as String

            // When no controller exists for the target, the call ends with false.
            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: return false

            // The work itself runs in the background; this entry point only reports that it was started
            CoroutineScope(Dispatchers.Default).async {
                try {
                    // An exception thrown here cannot reach the outer catch, because the entry
                    // point has usually returned by now. It is therefore reported to JavaScript
                    // from inside the coroutine.
                    controller.getImageFromNativePlayer(argumentList, callbackContext, apiInfo, this@VideoPlayer_CordovaEntryPoint)
                } catch (e : Exception) {
                    callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
                    result = false
                }
            }
            // True means the work was started, not that it succeeded. The controller's outcome
            // arrives through callbackContext.
            result = true
        } catch (e : Exception) {
            // Covers failed casts, such as a non-String "target", as well as exceptions from the
            // checks. Each becomes an ErrorCode.Exception response.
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
        var result = false
        val logTag = Common_Utils.createLogHeader(s_ClassName, "ep_changeNativePlayerSize")
        Log.d(logTag, "start - [" + Thread.currentThread().name + "]")
        var apiInfo = VideoPlayer_Content.APIInfo.ChangeNativePlayerSize
        try {
            // Same check order as getImageFromNativePlayer. The JSONObject cast below depends on
            // these checks passing.
            if(errorCheck_Init(apiInfo, callbackContext) == false) return false
            if(errorCheck_DataLength(data, apiInfo, callbackContext) == false) return false
            if(errorCheck_DataType(data, apiInfo, callbackContext) == false) return false

            // 引数チェック
            val (argumentCheckResult, argumentList) = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if(argumentCheckResult == false) return false
            // 引数チェック終了

            val target = argumentList.get("target") as String

            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: return false

            // Runs in the background like getImageFromNativePlayer, so exceptions inside are
            // reported from the coroutine.
            CoroutineScope(Dispatchers.Default).async {
                try {
                    controller.changeNativePlayerSize(argumentList, callbackContext, apiInfo, this@VideoPlayer_CordovaEntryPoint)
                } catch (e : Exception) {
                    callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
                    result = false
                }
            }
            // True only reports that the size change was started.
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
        var result = false
        val logTag = Common_Utils.createLogHeader(s_ClassName, "ep_changeNativePlayerDisplayPosition")
        Log.d(logTag, "start - [" + Thread.currentThread().name + "]")
        var apiInfo = VideoPlayer_Content.APIInfo.ChangeNativePlayerDisplayPosition
        try {
            // Same check order as getImageFromNativePlayer. The JSONObject cast below depends on
            // these checks passing.
            if(errorCheck_Init(apiInfo, callbackContext) == false) return false
            if(errorCheck_DataLength(data, apiInfo, callbackContext) == false) return false
            if(errorCheck_DataType(data, apiInfo, callbackContext) == false) return false

            // 引数チェック
            val (argumentCheckResult, argumentList) = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if(argumentCheckResult == false) return false
            // 引数チェック終了

            val target = argumentList.get("target") as String

            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: return false

            // Runs in the background like getImageFromNativePlayer, so exceptions inside are
            // reported from the coroutine.
            CoroutineScope(Dispatchers.Default).async {
                try {
                    controller.changeNativePlayerDisplayPosition(argumentList, callbackContext, apiInfo, this@VideoPlayer_CordovaEntryPoint)
                } catch (e : Exception) {
                    callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
                    result = false
                }
            }
            // True only reports that the position change was started.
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
        var result = false
        val logTag = Common_Utils.createLogHeader(s_ClassName, "ep_changeNativePlayerPosition")
        Log.d(logTag, "start - [" + Thread.currentThread().name + "]")
        var apiInfo = VideoPlayer_Content.APIInfo.ChangeNativePlayerPosition
        try {
            // Same check order as getImageFromNativePlayer. The JSONObject cast below depends on
            // these checks passing.
            if(errorCheck_Init(apiInfo, callbackContext) == false) return false
            if(errorCheck_DataLength(data, apiInfo, callbackContext) == false) return false
            if(errorCheck_DataType(data, apiInfo, callbackContext) == false) return false

            // 引数チェック
            val (argumentCheckResult, argumentList) = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if(argumentCheckResult == false) return false
            // 引数チェック終了

            val target = argumentList.get("target") as String

            val controller = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: return false

            // Runs in the background like getImageFromNativePlayer, so exceptions inside are
            // reported from the coroutine.
            CoroutineScope(Dispatchers.Default).async {
                try {
                    controller.changeNativePlayerPosition(argumentList, callbackContext, apiInfo, this@VideoPlayer_CordovaEntryPoint)
                } catch (e : Exception) {
                    callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
                    result = false
                }
            }
            // True only reports that the position change was started.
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

}
