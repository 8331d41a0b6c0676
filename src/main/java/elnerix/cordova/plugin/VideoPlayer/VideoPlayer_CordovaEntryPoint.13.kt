package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cordova entry points for the drawing APIs. Each method serves a draw action and its update
 * counterpart. Both run the same checks and differ only in the apiInfo used for checking and for
 * responses.
 */
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {
    private companion object {
        val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    //--------------------------------------------------------------------
    // DrawPolygon API
    //--------------------------------------------------------------------
    private fun entrypoint_drawPolygon(action: String, data:JSONArray, callbackContext: CallbackContext): Boolean {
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

            // The do/while(false) lets each failed check break straight to the single return with
            // res still false. Each check gets callbackContext, so it can report its own error
            // before the break.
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
                // Because of type erasure, this cast only checks that the value is a List.
                // Elements that are not maps fail later inside drawPolygon, which is still within
                // the try.
                val m_points = params["points"] as List<Map<String, Any>>
                val m_style = params["style"] as Map<String, Any>
                // The nullable casts turn an absent options or handleID into null without
                // throwing. A handleID stored as Int rather than Long still throws
                // ClassCastException.
                val m_options = params["options"] as Map<String, Any>?
                val m_handleID = params["handleID"] as Long?

                val m_res = m_canvasController.drawPolygon(m_points,m_style,m_options,m_handleID)
                // The canvas controller returns a pair. drawResponceSet builds the response from
                // that pair and params, and its result becomes this method's return value.
                res = drawResponceSet(targetController,apiInfo,callbackContext,m_res.first,m_res.second,params)

            }while(false)

        } catch(e: Exception) {
            Log.e(logHeader, "Exception : $e")

            // apiInfo is set before the try, so an exception after the switch is reported under
            // the update variant.
            val responsJssonString = Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception,apiInfo,e.toString())
            callbackContext.error(responsJssonString)

        } finally {
            // On the exception path res is still false, so the log and the return value both show
            // failure after the error callback has been sent.
            Log.d(logHeader, "end [" + res + "]")
        }
        return res
    }

    //--------------------------------------------------------------------
    // DrawPolygonalLine API
    //--------------------------------------------------------------------
    private fun entrypoint_drawPolygonalLine(action: String, data:JSONArray, callbackContext: CallbackContext): Boolean {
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
                // Same nullable-cast rule as drawPolygon. A missing key gives null, but a value of
                // the wrong type throws.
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
                // Non-null casts: a missing imagePath, origin or size throws and is reported
                // through the catch as an Exception error.
                val m_imagePath = params["imagePath"] as String
                val m_origin = params["origin"] as Map<String, Any>
                val m_size = params["size"] as Map<String, Any>
                // rotationAngle must already be a Float in params. A Double or Int from JSON, or a
                // missing value, throws ClassCastException here.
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
                // The base64 string goes to drawBase64Image as is. Any decoding happens there,
                // inside this try.
                val m_base64ImageData = params["base64ImageData"] as String
                val m_origin = params["origin"] as Map<String, Any>
                val m_size = params["size"] as Map<String, Any>
                // Same Float requirement as drawImage. Any other numeric type throws and is
                // reported through the catch.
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
}
