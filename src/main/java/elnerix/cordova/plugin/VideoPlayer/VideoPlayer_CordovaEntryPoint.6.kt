package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cordova plugin that validates each API call, finds or creates the TargetController for the
 * "target" id, and forwards the work to it.
 */
class VideoPlayer_CordovaEntryPoint: CordovaPlugin() {

    companion object {
        // クラス名
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    // TargetControllerのリスト
    var m_targetControllerList: MutableList<TargetController> = mutableListOf()

    // APIのコールバックのCORDOVAへの返し方
    enum class DuplicateBlockType{
        // Passed to addCallback to decide how a second request with the same key is handled; the
        // entrypoints here all pass Delete.
        None,
        Block,
        BeforeCancel
        ,Delete
    }

    /**
     * Puts the target's player into fullscreen; the result reaches JavaScript later through the
     * registered callback, not through the return value.
     */
    private fun entrypoint_fullscreenNativePlayer(data:JSONArray, callbackContext:CallbackContext): Boolean{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_fullscreenNativePlayer")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var retVal = false

        val apiInfo = VideoPlayer_Content.APIInfo.FullscreenPlayer
        try{

            // 共通エラーチェック処理(初期化チェック)
            if (!errorCheck_Init(apiInfo, callbackContext)){
                // Each errorCheck_ helper reports the error to callbackContext itself, so a failed
                // check only has to return.
                return retVal
            }

            // 共通エラーチェック処理(引数長のチェック)
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)){
                return retVal
            }

            // 共通エラーチェック処理(引数型のチェック)
            if (!errorCheck_DataType(data, apiInfo, callbackContext)){
                return retVal
            }

            // 引数のチェック
            val jsonObject = data[0] as JSONObject
            val argumentCheck = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject, apiInfo, callbackContext)

            // argumentCheck has already sent the error to JavaScript when it returns false.
            if (!argumentCheck.first) return false
            val argumentMap = argumentCheck.second

            // IDに対するコントローラーを取得
            val targetController = errorCheck_GetTargetController(argumentMap["target"] as String, apiInfo, callbackContext) ?: return false

            // Camera mode is rejected before a callback is registered, so nothing has to be
            // removed here.
            if (targetController.m_playerType==TargetController.PlayerType.Camera){
                val errorMessage = "カメラモード中フルスクリーン化はできません"
                Log.e(logHeader, errorMessage)
                callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Internal, apiInfo, errorMessage))
                return false
            }

            // コールバック追加
            if (!addCallback(apiInfo, callbackContext, DuplicateBlockType.Delete, "${targetController.m_id}_${apiInfo.action}")){
                return retVal
            }
            val callback = CordovaEntrypointApiCallback(apiInfo, callbackContext)

            // APIを実行
            CoroutineScope(Dispatchers.Main).launch {
                Common_Utils.hideNavigationBar(this@VideoPlayer_CordovaEntryPoint.cordova.activity)
                Common_Utils.changeOrientation(Common_Utils.OrientationType.LANDSCAPE,this@VideoPlayer_CordovaEntryPoint.cordova.activity)
                targetController.setFullscreen(callback, argumentMap)
            }

            // True means the work was started; the fullscreen result is reported later.
            retVal = true
        } catch (e: Exception){
            Log.e(logHeader, "Exception : ${e}")
            // Removes the callback added above so a failed call does not leave it pending.
            removeCallback(apiInfo, callbackContext)
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo,e.toString()))
            return false
        } finally {
            Log.d(logHeader, "end [${retVal}]")
        }
        return retVal
    }

    /**
     * Creates or reuses the controller for "target" and starts its camera view at the given origin
     * and size.
     */
    private fun entrypoint_initCameraDevice(data:JSONArray, callbackContext:CallbackContext): Boolean{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_initCameraDevice")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var retVal = false

        val apiInfo = VideoPlayer_Content.APIInfo.InitCameraDevice
        try {
            // 共通エラーチェック処理(初期化チェック)
            if (!errorCheck_Init(apiInfo, callbackContext)){
                return retVal
            }

            // 共通エラーチェック処理(引数長のチェック)
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)){
                return retVal
            }

            // 共通エラーチェック処理(引数型のチェック)
            if (!errorCheck_DataType(data, apiInfo, callbackContext)){
                return retVal
            }

            // 引数のチェック
            val jsonObject = data[0] as JSONObject
            val argumentCheck = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject, apiInfo, callbackContext)

            if (!argumentCheck.first) return false
            val argumentMap = argumentCheck.second


            // 既に該当のIDのコントローラーがあるか判定
            val targetController = getTargetController(argumentMap["target"] as String)?.apply{
                // 有効なコントローラーがあった場合、ファイルサービスを設定
                this.m_videoPlayer.setFileService(m_fileService)
                this.m_cameraPlayer.setFileService(m_fileService)
            }

            val targetControllerNew = targetController ?: TargetController(
                argumentMap["target"] as String,           // 対象ID
                this.cordova.activity.applicationContext,   // アプリケーションコンテキスト
                this.cordova.activity as Activity,          // アクティビティ
                this.webView,
                this.cordova,                               // CORDOVAコンテキスト
                this
            ).apply {
                // コントローラーが存在しない場合は新しく作成
                this.m_videoPlayer.setFileService(m_fileService)
                this.m_cameraPlayer.setFileService(m_fileService)
                // Only a newly created controller is added to the list.
                m_targetControllerList.add(this)
            }

            // コールバック追加
            if (!addCallback(apiInfo, callbackContext, DuplicateBlockType.Delete, "${targetControllerNew.m_id}_${apiInfo.action}")){
                return retVal
            }

            // A missing x, y, width or height makes the !! below throw, which the catch turns into
            // an error and callback removal.
            val origin = argumentMap["origin"] as Map<String,Double>
            val size = argumentMap["size"] as Map<String,Double>
            val callback = CordovaEntrypointApiCallback(apiInfo, callbackContext)
            targetControllerNew.initView_Camera(
                callback,
                origin["x"]!!,
                origin["y"]!!,
                size["width"]!!,
                size["height"]!!,
                (argumentMap["options"] as Map<String,Boolean>),
            )

            retVal = true

        } catch (e: Exception){
            Log.e(logHeader, "Exception : ${e}")
            removeCallback(apiInfo, callbackContext)
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo,e.toString()))
            return false
        } finally {
            Log.d(logHeader, "end [${retVal}]")
        }
        return retVal
    }

    /**
     * Moves or resizes the camera view; no callback is registered and the call returns before the
     * change runs.
     */
    private fun entrypoint_changeOptionCameraDevice(data:JSONArray, callbackContext:CallbackContext): Boolean{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "ep_changeOptionCameraDevice")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var retVal = false
        var apiInfo = VideoPlayer_Content.APIInfo.ChangeOptionCameraDevice
        try {
            // 共通エラーチェック処理(初期化チェック)
            if (!errorCheck_Init(apiInfo, callbackContext)){
                return retVal
            }

            // 共通エラーチェック処理(引数長のチェック)
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)){
                return retVal
            }

            // 共通エラーチェック処理(引数型のチェック)
            if (!errorCheck_DataType(data, apiInfo, callbackContext)){
                return retVal
            }

            // 引数のチェック
            val jsonObject = data[0] as JSONObject
            val argumentCheck = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject, apiInfo, callbackContext)

            if (!argumentCheck.first) return false
            val argumentMap = argumentCheck.second

            // 共通エラーチェック処理(コントローラーの取得)
            val targetController = errorCheck_GetTargetController(argumentMap["target"] as String, apiInfo, callbackContext) ?: return false

            // 切替を別スレッドで実行
            CoroutineScope(Dispatchers.Default).async {
                // Changes are applied only when position or size differs from the web view's;
                // options alone trigger nothing. Width and height are compared after truncation,
                // so 320.7 matches a width of 320.
                if ((targetController.m_cameraPlayer.m_webView.x != (argumentMap["origin"] as Map<String,Double>)["x"]!!.toFloat() ||
                    targetController.m_cameraPlayer.m_webView.y != (argumentMap["origin"] as Map<String,Double>)["y"]!!.toFloat()) ||
                    (targetController.m_cameraPlayer.m_webView.layoutParams.width != (argumentMap["size"] as Map<String, Double>)["width"]!!.toInt() ||
                            targetController.m_cameraPlayer.m_webView.layoutParams.height != (argumentMap["size"] as Map<String, Double>)["height"]!!.toInt())){
                    targetController.changeOptionCameraDevice(
                        (argumentMap["origin"] as Map<String,Double>)["x"]!!,
                        (argumentMap["origin"] as Map<String,Double>)["y"]!!,
                        (argumentMap["size"] as Map<String,Double>)["width"]!!,
                        (argumentMap["size"] as Map<String,Double>)["height"]!!,
                        (argumentMap["options"] as Map<String,Boolean>)
                    )
                }
            }

            // The async result is not awaited, so exceptions inside it never reach the catch
            // below.
            retVal = true

        } catch (e: Exception){
            Log.e(logHeader, "Exception : ${e}")
            removeCallback(apiInfo, callbackContext)
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo,e.toString()))
            return false
        } finally {
            Log.d(logHeader, "end [${retVal}]")
        }
        return retVal
    }

}
