package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

// Cordova entry points of the video player plugin. Each entry point validates its input,
// runs the work on a background scope and logs its start and end.
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {
    /**
     * The class name is combined with the function name to build each log header.
     */
    companion object {
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    /**
     * Stays null until it is set elsewhere. Only the url branch of getMovieDuration reads it.
     */
    private var m_fileService: FileService? = null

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
        // The early returns inside this try still run the finally, so the end log appears with ret
        // still false.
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
                // The order of these checks matters. The cast of data[0] below is reached only
                // after the length and type checks pass. A non-object there would throw and end as
                // the Exception error.
                return false
            }
            // argument check
            val checkResult = VideoPlayer_ArgumentCheck.argumentCheck(data[0] as JSONObject, apiInfo, callbackContext)
            if (!checkResult.first) {
                return false
            }
            // objArgs["target"] as String throws if the key is absent or null. That ends up in the
            // catch and is reported as ErrorCode.Exception.
            val objArgs: Map<String, Any?> = checkResult.second
            // - target
            val controller: TargetController = errorCheck_GetTargetController(objArgs["target"] as String, apiInfo, callbackContext) ?: return false
            // target controller thread start
            CoroutineScope(Dispatchers.Default).async {
                // The Deferred is discarded, so this method returns before the task runs. The task
                // reports its result through callbackContext, and anything it throws is never
                // caught by the catch below.
                GetPlayerCurrentTimeTask(targetController = controller, callbackContext = callbackContext, apiInfo = apiInfo)
            }
            // True means the request was accepted and a task was started, not that the player
            // answered.
            ret = true
        } catch (ex: Exception) {
            // exception log
            Log.e(logHeader, "Exception : $ex")
            // cordova error
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(ErrorCode.Exception, apiInfo, ex.toString()))
            // Only exceptions thrown on the calling thread land here, and they are answered with
            // callbackContext.error before false is returned.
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
                // objArgs is handed over as returned by the argument check. This method does not
                // change it after the task starts.
                SetPlayerCurrentTimeTask(targetController = controller, callbackContext = callbackContext, apiInfo = apiInfo, argument = objArgs)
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
                // The listener task keeps callbackContext after this method returns, since the
                // result is delivered later.
                AddPlayerCurrentTimeListenerTask(targetController = controller, callbackContext = callbackContext, apiInfo = apiInfo, argument = objArgs)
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
            // A non-null url takes precedence over target. Only when url is null is target read,
            // and then it must be a String.
            val objArgs: Map<String, Any?> = checkResult.second
            // target, url selector
            if (objArgs["url"] as String? != null) {
                // url

                // service thread start
                val fileService = m_fileService
                // With no file service set, the url branch sends its error here and returns false.
                // Otherwise the started task owns the callback.
                if (fileService == null || CoroutineScope(Dispatchers.Default).async { GetMovieDurationUrlTask(fileService = fileService, callbackContext = callbackContext, apiInfo = apiInfo, objArgs = objArgs) } == null) {
                    sendError(apiInfo, callbackContext)
                    return false
                }
            } else {
                // target

                // - target
                val controller: TargetController = errorCheck_GetTargetController(objArgs["target"] as String, apiInfo, callbackContext) ?: return false
                // target controller thread start
                CoroutineScope(Dispatchers.Default).async { GetMovieDurationTargetTask(targetController = controller, callbackContext = callbackContext, apiInfo = apiInfo) }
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
}
