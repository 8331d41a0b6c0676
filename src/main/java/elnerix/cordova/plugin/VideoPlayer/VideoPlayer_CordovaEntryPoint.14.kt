package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

// [システム]  VideoPlayerAPIのEntryPoint
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

    companion object {
        /**
         * Used as the class part of every log header in this plugin.
         */
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.getName()
    }
    /**
     * EntryPoint : 文字列描画
     */
    private fun entrypoint_drawText(
        action: String, data: JSONArray, callbackContext: CallbackContext
    ): Boolean
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_drawText")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "] action[" + action + "]")

        var result = false
        // Set before the try so the catch always has an APIInfo to report, even if the action
        // mapping fails.
        var apiInfo = APIInfo.DrawText
        try
        {
            // Draw and update share this entry point; any action other than "updateText" is
            // treated as DrawText.
            apiInfo =
                if (action == "updateText")
                    APIInfo.UpdateText
                else
                    APIInfo.DrawText;

                // The checks run in order: init, data length, data type. Each receives
                // callbackContext, and a failed one ends the call with false.
                if (errorCheck_Init(apiInfo, callbackContext) != true) return result
            if (errorCheck_DataLength(data, apiInfo, callbackContext) != true) return result
            if (errorCheck_DataType(data, apiInfo, callbackContext) != true) return result

            // argumentチェック
            val (argResult, params) = VideoPlayer_ArgumentCheck.argumentCheck(
                data.get(0) as JSONObject,
                apiInfo, callbackContext
            )
            // argumentCheck fills params; the !! casts below expect it to have supplied text,
            // origin and style.
            if (argResult != true) return result

            // 処理対象のController取得
            val dstController =
                errorCheck_GetTargetController(params["target"] as String, apiInfo, callbackContext)
                    ?: return result

            // ViewControllerの生成待ち
            dstController.viewCreateWait()

            // 処理実行
            val canvasController = dstController.m_canvasController
            // handleID is optional and is passed as null when absent; the returned handleId goes
            // into the response.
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
            // Any exception, including a ClassCastException from the casts on params, is reported
            // as ErrorCode.Exception with the exception text.
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(ErrorCode.Exception, apiInfo, e.toString()));
            result = false;
        }
        finally
        {
            Log.d(logHeader, "end [" + result + "]")
        }
        // False on every failure path; otherwise the value returned by drawResponceSet.
        return result
    }

    /**
     * EntryPoint : テキストボックス描画
     */
    private fun entrypoint_drawTextBox(
        action: String, data: JSONArray, callbackContext: CallbackContext
    ): Boolean
    {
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
            // Unlike drawText, the text here may be null, while size, editable and the three style
            // maps must be present.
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

            // Camera players reject a seekbar; this only logs and returns false without calling
            // callbackContext.error.
            if( dstController.m_playerType == TargetController.PlayerType.Camera)
            {
                result = false;
                Log.e(logHeader, "カメラモードでシークバーの配置はできません")
                return result;
            }

            // The seekbar is drawn on a Default-dispatcher coroutine, so this entry point returns
            // before viewCreateWait finishes; the Cordova response for the draw comes from
            // drawResponceSet inside the coroutine.
            CoroutineScope(Dispatchers.Default).async {
                    // ViewControllerの生成待ち
                    val dstViewController = dstController.viewCreateWait()
                    // The !! throws inside the coroutine if m_playerView is still null after
                    // viewCreateWait.
                    dstController.m_playerInfo.m_playerView!!.isFocusableInTouchMode = true
                    // 処理実行
                    val seekbarController = dstController.m_canvasController.m_seekbarController
                    val (ret, handleId) = seekbarController.drawSeekbar(params["url"] as String,
                        params["origin"] as Map<String, Any>,
                        params["size"] as Map<String, Any>,
                        params["customStyle"] as Map<String, Any>?,
                        params["options"] as Map<String, Any>?,
                        params["handleID"] as Long?)

                    // This assignment happens after the entry point may already have returned, so
                    // it does not change the returned value.
                    result = drawResponceSet(
                        dstController,
                        apiInfo,
                        callbackContext,
                        ret,
                        handleId,
                        params
                    )
                }
            // True here only means the coroutine was launched; the draw outcome reaches JavaScript
            // through callbackContext.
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
                // Camera players reject a time range; as with the seekbar, only a log is written
                // and no error callback is sent.
                result = false;
                Log.e(logHeader, "カメラモードで時間制限はできません")
                return result;
            }

            // Nothing in this method calls callbackContext on success; true is returned as soon as
            // the registration coroutine is launched.
            result = true
            // タイムレンジは生成されていなくても登録・更新可能で、また非同期で呼ばれるので登録だけ実施
            CoroutineScope(Dispatchers.Default).async {
                    val timeRangeController = dstController.m_timeRangeController
                    timeRangeController.setPlayTimeRange(
                        params["start"] as Double,
                        params["end"] as Double,
                    );
                    // updatePlayerTimeRange runs only after the view is created, and then on the
                    // main thread.
                    dstController.viewCreateWait();
                    withContext(Dispatchers.Main)
                    {
                        timeRangeController.updatePlayerTimeRange()
                    }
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

}
