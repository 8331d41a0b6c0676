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
 * Every entry point follows the same order: init, length and type checks, argument check,
 * controller lookup, then work on a background coroutine. A failed step returns false at once,
 * handing cbc to the check that failed.
 */
internal class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {
    companion object {
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    //-----------------------------------------------
    // Cordova EntryPoint
    //-----------------------------------------------
    private fun entrypoint_zoomNativePlayerDisplay(arg_ary: JSONArray, cbc: CallbackContext): Boolean {
        var retVal: Boolean = false
        val logHeader: String = Common_Utils.createLogHeader(s_ClassName, "ep_zoomNativePlayerDisplay")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.ZoomNativePlayerDisplay

        // Only exceptions thrown on this thread reach the catch, such as a failed cast on the
        // first element or on "target".
        try {
            //-----------------------------------------------
            // Easy Error Check
            //-----------------------------------------------
            if (!errorCheck_Init(apiInfo, cbc)) return retVal
            if (!errorCheck_DataLength(arg_ary, apiInfo, cbc)) return retVal
            if (!errorCheck_DataType(arg_ary, apiInfo, cbc)) return retVal

            // Throws ClassCastException if the first element is not a JSONObject. It is caught
            // below and reported as ErrorCode.Exception.
            val paramAry: JSONObject = arg_ary[0] as JSONObject
            val ret: Pair<Boolean, Map<String, Any>> = VideoPlayer_ArgumentCheck.argumentCheck(paramAry, apiInfo, cbc)
            if (!ret.first) return retVal
            val args:Map<String, Any> = ret.second
            // A missing or non-String "target" makes this cast throw, and it is handled by the
            // catch below.
            val target:String = args["target"] as String

            // A null controller ends the call with false.
            val controller = errorCheck_GetTargetController(target, apiInfo, cbc) ?: return retVal

            // A new scope on Dispatchers.Default per call, so the work leaves the calling thread.
            // The Deferred is dropped, so nothing waits for it, and an exception inside it is not
            // caught by the catch below.
            CoroutineScope(Dispatchers.Default).async {
                entrypointZoomNativePlayerDisplay(
                    controller,
                    cbc,
                    apiInfo,
                    retVal,
                    args,
                    this@VideoPlayer_CordovaEntryPoint
                )
            }

            // True only means the work was dispatched. The outcome is left to the coroutine, which
            // holds cbc.
            retVal = true
        }
        catch (e: java.lang.Exception) {
            Log.e(logHeader, "Exception : $e")
            cbc.error(Common_Utils.createCordovaCallbackResponce(
                VideoPlayer_Content.ErrorCode.Exception,
                apiInfo,
                e.toString()
            ))
            retVal = false
        }
        finally {
            // Runs on early returns too, so a failed check logs "end [false]".
            Log.d(logHeader, "end [$retVal]")
        }
        return retVal

    }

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
            val ret: Pair<Boolean, Map<String, Any>> = VideoPlayer_ArgumentCheck.argumentCheck(paramAry, apiInfo, cbc)
            if (!ret.first) return retVal
            val args:Map<String, Any> = ret.second
            val target:String = args["target"] as String


            val controller = errorCheck_GetTargetController(target, apiInfo, cbc)?:return retVal

            // Same dispatch as the zoom call. The Deferred is discarded and the false or true
            // below reflects only the dispatch.
            CoroutineScope(Dispatchers.Default).async {
                entrypointRotateNativePlayer(
                    controller,
                    cbc,
                    apiInfo,
                    retVal,
                    args,
                    this@VideoPlayer_CordovaEntryPoint
                )
            }

            retVal = true
        }
        catch (e: java.lang.Exception) {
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
            val ret: Pair<Boolean, Map<String, Any>> = VideoPlayer_ArgumentCheck.argumentCheck(paramAry, apiInfo, cbc)
            if (!ret.first) return retVal
            val args:Map<String, Any> = ret.second
            val target:String = args["target"] as String



            val controller = errorCheck_GetTargetController(target, apiInfo, cbc)?:return retVal

            // The argument order differs from zoom and rotate: the plugin reference comes before
            // args.
            CoroutineScope(Dispatchers.Default).async {
                entrypointStartRecording(
                    controller,
                    cbc,
                    apiInfo,
                    retVal,
                    this@VideoPlayer_CordovaEntryPoint,
                    args
                )
            }

            retVal = true
        }
        catch (e: java.lang.Exception) {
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
            val ret: Pair<Boolean, Map<String, Any>> = VideoPlayer_ArgumentCheck.argumentCheck(paramAry, apiInfo, cbc)
            if (!ret.first) return retVal
            val args:Map<String, Any> = ret.second
            val target:String = args["target"] as String


            val controller = errorCheck_GetTargetController(target, apiInfo, cbc)?:return retVal

            // Unlike the other entry points, args is parsed and checked but not passed on; only
            // target is used, to find the controller.
            CoroutineScope(Dispatchers.Default).async {
                entrypointStopRecording(
                    controller,
                    cbc,
                    apiInfo,
                    retVal,
                    this@VideoPlayer_CordovaEntryPoint
                )
            }

            retVal = true
        }
        catch (e: java.lang.Exception) {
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
}
