package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {
    companion object {
        /**
         * Used as the log tag prefix for every entry point.
         */
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    //重複登録を許可しないコールバックのタイプ
    enum class DuplicateBlockType {
        None,       // 特に処理なし(重複登録可能)
        Block,      // 他方が既に存在する場合は弾く
        BeforeCancel,   // 同じ種類のコールバックを保持する全てのコールバックをキャンセル
        Delete      // 同じ種類で名前も重複のあるコールバックを削除
    }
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

            // errorCheck_DataType has already run, so element 0 is expected to be a JSONObject.
            // Any other type would throw here and be answered with ErrorCode.Exception.
            val parm = data.get(0) as JSONObject
            // The first value is true when the arguments passed the check, despite the name error.
            // On false this method returns without sending anything further.
            val (error, args) = VideoPlayer_ArgumentCheck.argumentCheck(parm, apiInfo, callbackContext)
            if(!error) {
                return false
            }

            val target = args["target"] as String
            val tc = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if(tc == null) {
                return false
            }
            // Player events are refused for a camera target. This only writes a log entry and
            // returns false, with no reply on the callback.
            if(tc.m_playerType == TargetController.PlayerType.Camera) {
                Log.e(LogHeader, "カメラモードでプレーヤイベント取得はできません")
                return false
            }

            // The key is "<controller id>_<action>", so each target keeps one listener. With
            // Delete, registering again removes the earlier callback under the same key. Callbacks
            // for other targets are left alone.
            if(!addCallback(apiInfo, callbackContext, DuplicateBlockType.Delete, "${tc.m_id}_${apiInfo.action}")) {
                sendError(apiInfo, callbackContext)
                return false
            }

            // The listener callback wraps the same callbackContext, so player events are delivered
            // through the call that registered them.
            if(tc.m_videoPlayer.addPlayerEventListener(CordovaEntrypointApiCallback(apiInfo, callbackContext))) {
                sendSuccess(apiInfo, callbackContext, true)
            }
            else {
                sendError(apiInfo, callbackContext)
            }
            // ret is true once a reply has been sent, whether that reply was success or error.
            // False marks an early exit.
            ret = true
            return ret
        }
        catch(e: Exception) {
            Log.e(LogHeader, "Exception : ${e}")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))

            return false
        }
        finally {
            // This logs the final ret. On any early return or exception it is still false.
            Log.d(LogHeader, "end [${ret}]")
        }
    }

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
            val (error, args) = VideoPlayer_ArgumentCheck.argumentCheck(parm, apiInfo, callbackContext)
            if(!error) {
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

            // This is an unchecked cast to the shape produced by argumentCheck. A wrong element
            // type fails only later, when an element is used.
            val events = args["events"] as List<Map<String, Any>>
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
            val (error, args) = VideoPlayer_ArgumentCheck.argumentCheck(parm, apiInfo, callbackContext)
            if(!error) {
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
            val (error, args) = VideoPlayer_ArgumentCheck.argumentCheck(parm, apiInfo, callbackContext)
            if(!error) {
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
            // If handleID is not a Long, the cast throws ClassCastException, which the catch below
            // answers with ErrorCode.Exception.
            val handleID = args["handleID"] as Long
            val (result, id) = controller.clearShape(handleID)
            if(result) {
                callbackContext.success(
                    Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Success, apiInfo, null, Common_Utils.AddtionalCallback_String("handleID", "$id")))
            }
            else {
                sendError(apiInfo, callbackContext)
            }
            // Unlike the other entry points, the return value here follows the result of
            // clearShape, so an error reply also yields false.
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
            val (error, args) = VideoPlayer_ArgumentCheck.argumentCheck(parm, apiInfo, callbackContext)
            if(!error) {
                return false
            }

            val target = args["target"] as String
            val tc = errorCheck_GetTargetController(target, apiInfo, callbackContext)
            if(tc == null) {
                return false
            }

            // 結果はコルーチン内でコールバックに返す
            CoroutineScope(Dispatchers.Default).async {
                //---------------------------------------------------------------------------
                //画面が生成されるのを待つ
                tc.viewCreateWait()
                //---------------------------------------------------------------------------
                val controller = tc.m_canvasController
                val (result, array) = controller.clearAllShape()
                if(result) {
                    val list = mutableListOf<Common_Utils.AddtionalCallback_String>()
                    // Each cleared handle becomes its own "handleID" entry. Cleared handles 3 and
                    // 7 give two entries, "3" and "7". An empty array still reports Success, with
                    // no handleID entries.
                    array.forEach {
                        list.add(Common_Utils.AddtionalCallback_String("handleID", "$it"))
                    }
                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Success, apiInfo, null, *list.toTypedArray()))
                }
                else {
                    sendError(apiInfo, callbackContext)
                }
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
}
