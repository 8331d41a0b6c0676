package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cordova plugin whose shape entry points all follow one sequence: initialization, argument
 * length, argument type and argument content checks, target controller lookup, then one canvas
 * controller call whose result goes back through the callback context.
 */
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {
    companion object {
        /**
         * Fully qualified class name, passed to Common_Utils.createLogHeader so every entry
         * point's log lines share one header prefix.
         */
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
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
        // Starts false and becomes true only after the success callback, so the end log in finally
        // reports false for every early return and for the exception path.
        var retFinal = false
        var ret : Boolean
        val apiInfo = VideoPlayer_Content.APIInfo.ScaleShape
        var resultJson : JSONObject

        // Each return inside this try still runs the finally block, so every exit writes exactly
        // one end log line.
        try{
            // Error check (Initialization check)
            ret = this.errorCheck_Init(apiInfo, callbackContext)
            // A failed check returns false here without this method calling success or error
            // itself; the callback context is handed to the check.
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
            // This type check must stay ahead of the cast of data[0] below, which throws
            // ClassCastException when the first element is not a JSONObject.
            if (!ret) {
                retFinal = false
                return retFinal
            }

            // Argument check
            resultJson = data[0] as JSONObject
            val argCheckResult: Pair<Boolean, Map<String, Any?>> =
                VideoPlayer_ArgumentCheck.argumentCheck(resultJson, apiInfo, callbackContext)
            // The parsed map is read only after this flag is true; target, handleID and scale are
            // taken from it below.
            ret = argCheckResult.first
            if (!ret) {
                retFinal = false
                return retFinal
            }
            val parseResult = argCheckResult.second
            val target: String = parseResult["target"] as String
            // A null result stops the method with false before any view or canvas access.
            val hCtrl = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if (hCtrl == null) {
                retFinal = false
                return retFinal
            }
            // Called before m_canvasController is read and used, so it must stay ahead of the
            // shape call.
            hCtrl.viewCreateWait()

            val canvasController = hCtrl.m_canvasController

            // API execution
                val id = parseResult["handleID"] as Long
                // These casts throw ClassCastException when the parsed value has another boxed
                // type, e.g. a Double for scale; the catch block then reports ErrorCode.Exception.
                val scale = parseResult["scale"] as Float
                val resultAPI: Pair<Boolean, Long> = canvasController.scaleShape(id, scale)
                ret = resultAPI.first
                // The response carries the handleID returned by scaleShape, not the one passed in,
                // as a decimal string: a returned 42 is sent as "42".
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
                    // The controller call reported failure; sendError answers with this API's
                    // error and the method returns false.
                    this.sendError(apiInfo, callbackContext)
                    retFinal = false
                    return retFinal
                }

            // Returns API success code
            retFinal = true
        } catch (e: Exception) {
            // Error handling (exception)
            Log.e(loghdr, "Exception : $e")
            // Catches every Exception from the steps above, including cast failures, and answers
            // through callbackContext.error with the exception text.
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
        // Same sequence as entrypoint_scaleShape; only the APIInfo, the parsed keys and the
        // controller call differ.
        val loghdr = Common_Utils.createLogHeader(s_ClassName, "ep_moveShape")
        Log.d(loghdr, "start - [" + Thread.currentThread().name + "]")
        var retFinal = false
        var ret : Boolean
        val apiInfo = VideoPlayer_Content.APIInfo.MoveShape
        var resultJson : JSONObject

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
            resultJson = data[0] as JSONObject
            val argCheckResult: Pair<Boolean, Map<String, Any?>> =
                VideoPlayer_ArgumentCheck.argumentCheck(resultJson, apiInfo, callbackContext)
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
            // As in scaleShape, this wait comes before any use of m_canvasController.
            hCtrl.viewCreateWait()

            val canvasController = hCtrl.m_canvasController

            // API execution
                val id = parseResult["handleID"] as Long
                // Only the Map part of this cast is checked at runtime; the String and Any type
                // arguments are erased, so a map with other key types passes here and fails only
                // where an entry is used.
                val to = parseResult["to"] as Map<String, Any>
                val resultAPI: Pair<Boolean, Long> = canvasController.moveShape(id, to)
                ret = resultAPI.first
                // As in scaleShape, the id returned by moveShape, not the input id, is sent back
                // as handleID.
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
        // Same sequence as entrypoint_scaleShape, with rotationAngle in place of scale.
        val loghdr = Common_Utils.createLogHeader(s_ClassName, "ep_rotateShape")
        Log.d(loghdr, "start - [" + Thread.currentThread().name + "]")
        var retFinal = false
        var ret : Boolean
        val apiInfo = VideoPlayer_Content.APIInfo.RotateShape
        var resultJson : JSONObject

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
            resultJson = data[0] as JSONObject
            val argCheckResult: Pair<Boolean, Map<String, Any?>> =
                VideoPlayer_ArgumentCheck.argumentCheck(resultJson, apiInfo, callbackContext)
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
                // A rotationAngle parsed as any boxed type other than Float throws
                // ClassCastException here and is reported through the catch block.
                val rotationAngle = parseResult["rotationAngle"] as Float
                val resultAPI: Pair<Boolean, Long> = canvasController.rotateShape(id, rotationAngle)
                ret = resultAPI.first
                // The id returned by rotateShape is the one sent back as handleID.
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
        // Same sequence as entrypoint_scaleShape, with zPosition in place of scale.
        val loghdr = Common_Utils.createLogHeader(s_ClassName, "ep_setZPosition")
        Log.d(loghdr, "start - [" + Thread.currentThread().name + "]")
        var retFinal = false
        var ret : Boolean
        val apiInfo = VideoPlayer_Content.APIInfo.SetZPosition
        var resultJson : JSONObject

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
            resultJson = data[0] as JSONObject
            val argCheckResult: Pair<Boolean, Map<String, Any?>> =
                VideoPlayer_ArgumentCheck.argumentCheck(resultJson, apiInfo, callbackContext)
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
                // zPosition must already be a boxed Int; a Long holding the same number, e.g. 3L,
                // still fails this cast and goes to the catch block.
                val zPosition = parseResult["zPosition"] as Int
                val resultAPI: Pair<Boolean, Long> = canvasController.setZPosition(id, zPosition)
                ret = resultAPI.first
                // The id returned by setZPosition is the one sent back as handleID.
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

}
