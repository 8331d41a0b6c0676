package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each entry point returns true only after a success result has been sent to the callbackContext.
 */
public class VideoPlayer_CordovaEntryPoint: CordovaPlugin(){
    companion object{
        val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    /// コールバック登録時の重複キーの扱い ///
    enum class DuplicateBlockType {
        /**
         * This value is passed to addCallback. Only Delete is used in this file.
         */
        None,
        Block,
        BeforeCancel,
        Delete
    }

    /// EntryPoint ピンチアクション実行可能設定 ///
    private fun entrypoint_enableZoomNativePlayerDisplayWithPinchGesture(data: JSONArray, callbackContext: CallbackContext): Boolean{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_enableZoomNativePlayerDisplayWithPinchGesture")
        Log.d(logHeader, "start - [${Thread.currentThread().getName()}]")
        val apiInfo = VideoPlayer_Content.APIInfo.EnableZoomNativePlayerDisplayWithPinchGesture
        var isSuccess = false
        try {
            if(!errorCheck_Init(apiInfo, callbackContext)) return false
            if(!errorCheck_DataLength(data, apiInfo, callbackContext)) return false
            if(!errorCheck_DataType(data, apiInfo, callbackContext)) return false
            // This cast relies on the three preceding checks having passed. When they or
            // argumentCheck fail, this method returns false and sends nothing further itself.
            val argumentCheckResult = VideoPlayer_ArgumentCheck.argumentCheck(data.get(0) as JSONObject, apiInfo, callbackContext)
            if(!argumentCheckResult.first) return false
            val parsedArgument = argumentCheckResult.second
            
            val targetController = errorCheck_GetTargetController(parsedArgument["target"] as String, apiInfo, callbackContext) ?: return false
            
            if(!targetController.m_viewController.addZoomAction(parsedArgument["enable"] as Boolean, callbackContext, apiInfo)) {
                sendError(apiInfo, callbackContext)
                return false
            }
            
            // This branches on the controller's zoom state after addZoomAction, not on the
            // "enable" argument as the drag and double-tap entry points do.
            if( !targetController.m_viewController.isZoomEnable ) {
                sendSuccess(apiInfo, callbackContext)
            }
            else{
                val successResponce = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Success, apiInfo, null)
                val result = PluginResult(PluginResult.Status.OK, successResponce)
                // Keeping the callback open lets later zoom events reach JavaScript through this
                // same callbackContext. The disabled branch above sends a plain success instead.
                result.setKeepCallback(true)
                callbackContext.sendPluginResult(result)
            }
            isSuccess = true
        }
        catch(e: Exception){
            Log.e(logHeader, "Exception : ${e}")
            // Any exception, including a failed cast of a parsed argument, becomes an Exception
            // error response. The finally block then logs false.
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
            return false
        }
        finally{
            Log.d(logHeader, "end [${isSuccess}]")
        }
        
        return true
    }
    
    /// EntryPoint ドラッグアクション実行可能設定 ///
    private fun entrypoint_enableMoveNativePlayerDisplayWithDrag(data: JSONArray, callbackContext: CallbackContext): Boolean{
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
            
            if( parsedArgument["enable"] as Boolean == false ) {
                sendSuccess(apiInfo, callbackContext)
            }
            else{
                val successResponce = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Success, apiInfo, null,
                    Common_Utils.AddtionalCallback_Object("displayPosition", viewController.mainReactiveView?.displayPosition ?: mapOf("x" to "0.0", "y" to "0.0")))
                val result = PluginResult(PluginResult.Status.OK, successResponce)
                // Keeping the callback open lets later drag events reach JavaScript. The response
                // also carries the display position at the moment dragging is enabled.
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
            
            if( parsedArgument["enable"] as Boolean == false ) {
                sendSuccess(apiInfo, callbackContext)
            }
            else{
                val successResponce = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Success, apiInfo, null)
                val result = PluginResult(PluginResult.Status.OK, successResponce)
                // Keeping the callback open lets later double-tap events reach JavaScript through
                // this callbackContext.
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
            if( !result ) {
                sendError(apiInfo, callbackContext)
                return false
            }
            else{
                /// options ///
                var isInteractive = false
                // When "options" or "enableTouchEvent" is absent, this is null and the handle's
                // touch handler is left unchanged. A non-Boolean value throws and ends in the
                // catch below.
                var isEnableTouchEvent : Boolean? = params.get("options")?.let{ (it as Map<String, Any?>).get("enableTouchEvent") } as Boolean?
                if(isEnableTouchEvent != null){
                    if(isEnableTouchEvent == false){
                        targetController.m_canvasController.updateTouchEvent(handleID, null)
                        // This removes the callback stored under the bare handle ID as a string.
                        this.removeCallback(handleID.toString())
                    }
                    else{
                        isInteractive = true
                        // The key is built from the controller, the action and the handle, e.g.
                        // m_id "a", action "draw", handleID 5 gives "a_draw_5". A repeated
                        // registration on the same key is handled by the Delete rule.
                        if( !this.addCallback(apiInfo, callbackContext, VideoPlayer_CordovaEntryPoint.DuplicateBlockType.Delete, "${targetController.m_id}_${apiInfo.action}_${handleID}") ){
                            Log.e(logHeader, "touchevent callbackの登録に失敗しました")
                            return false
                        }
                        targetController.m_canvasController.updateTouchEvent(handleID, CordovaEntrypointApiCallback(apiInfo, callbackContext))
                    }
                }
                val isEnableTextChangeEvent : Boolean? = params.get("options")?.let{ (it as Map<String, Any?>).get("enableTextChangeEvent") } as Boolean?
                if( isEnableTextChangeEvent != null  && isEnableTextChangeEvent == true) {
                    // The "_textChange" suffix keeps this key apart from the touch-event key for
                    // the same handle.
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
                return true
            }
        }
        catch( e: Exception ){
            // On an exception, no result is sent to the callbackContext. Only false is returned to
            // the caller.
            Log.e(logHeader, "Exception : ${e}")
            return false
        }
        finally{
            // This logs the incoming result flag, not whether this method itself succeeded.
            Log.d(logHeader, "end [${result}]")
        }
    }
}
