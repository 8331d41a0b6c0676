package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.engine.SystemWebView
import org.json.JSONArray
import org.json.JSONObject
import elnerix.cordova.plugin.FileService.FileService

/**
 * Cordova plugin entry points for the video player. Each entrypoint_ method runs the same checks
 * in a fixed order: errorCheck_Init, errorCheck_DataLength, errorCheck_DataType, then
 * VideoPlayer_ArgumentCheck. It returns false as soon as one of them rejects the call.
 */
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

    companion object {
        private val s_ClassName: String = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    private var m_fileService: FileService? = null

    /**
     * Passed to addCallback. None is the only value used in this file.
     */
    enum class DuplicateBlockType {
        None,
        Block,
        BeforeCancel,
        Delete
    }


    private fun entrypoint_getRecordingInfo(data: JSONArray, callbackContext: CallbackContext): Boolean{
        val l_HeaderMessage = Common_Utils.createLogHeader(s_ClassName,"ep_getRecordingInfo")
        Log.d(l_HeaderMessage,"start - [${Thread.currentThread().name}]")

        val l_APIInfo = VideoPlayer_Content.APIInfo.GetRecordingInfo

        var res = false

        try {
            //*** errorCheck_Common ***
            //**********************************************************************************************************
            if(!errorCheck_Init(l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataLength(data, l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataType(data, l_APIInfo, callbackContext)) return res
            //**********************************************************************************************************

            //サービスから録画情報を取得、サービスが無い場合はエラー
            m_fileService?.let { l_fileService ->

                val l_recordingInfoPair = l_fileService.getRecordingInfo()
                val l_ResultBool = l_recordingInfoPair.first
                val l_List = l_recordingInfoPair.second

                if(!l_ResultBool){
                    sendError(l_APIInfo, callbackContext)
                }
                else{
                    // The reply carries the recording list under "info" and AvailableStorageMB()
                    // under "availableStorage". The storage value is sent as a string, not as a
                    // number.
                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            errorCode = VideoPlayer_Content.ErrorCode.Success,
                            args = l_APIInfo,
                            errorString = null,
                            Common_Utils.AddtionalCallback_List(
                                                    "info",
                                                    l_List as List<MutableMap<String, String>>
                                                ) as Common_Utils.AddtionalCallback,
                            Common_Utils.AddtionalCallback_String(
                                "availableStorage",
                                Common_Utils.AvailableStorageMB().toString()
                                ) as Common_Utils.AddtionalCallback
                        )
                    )
                }
            } ?:
            //サービスが無い場合はエラー
            run{
                sendError(l_APIInfo, callbackContext)
            }
            // True means a reply was sent, not that the lookup succeeded. The missing-service and
            // failed-result paths also reach here after sendError.
            res = true
        }
        catch (ex: Exception) {
            val e: String = "Exception : $ex"
            Log.e(l_HeaderMessage,e)

            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    errorCode = VideoPlayer_Content.ErrorCode.Exception,
                    args = l_APIInfo,
                    errorString = ex.toString()
                )
            )
        }
        finally {
            // Runs on every exit, including the early returns inside the try, so the log always
            // shows the final res.
            Log.d(l_HeaderMessage,"end [$res]")
        }
        return res
    }


    private fun entrypoint_removeRecordingData(data: JSONArray, callbackContext: CallbackContext): Boolean{
        val l_HeaderMessage = Common_Utils.createLogHeader(s_ClassName,"ep_removeRecordingData")
        Log.d(l_HeaderMessage,"start - [${Thread.currentThread().name}]")

        val l_APIInfo = VideoPlayer_Content.APIInfo.RemoveRecordingData

        var res = false
        try {
//*** errorCheck_Common ***
//**********************************************************************************************************
            if(!errorCheck_Init(l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataLength(data, l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataType(data, l_APIInfo, callbackContext)) return res
//**********************************************************************************************************

//共通引数のチェック
//**********************************************************************************************************
            val l_arg:JSONObject = data.get(0) as JSONObject

            //型チェック 戻り値:(チェック結果, 引数格納Map)
            val l_resArg = VideoPlayer_ArgumentCheck.argumentCheck(l_arg, l_APIInfo, callbackContext)
            //共通引数エラーチェック
            if(!l_resArg.first) {
                return res
            }
//**********************************************************************************************************

            m_fileService?.let {
                    // Registers the callback before the removal starts. The removal result is
                    // delivered later through CordovaEntrypointApiCallback. If registration is
                    // refused, the method returns false.
                    if(!addCallback(l_APIInfo , callbackContext, DuplicateBlockType.None)){
                        return res
                    }

                    //各引数取得
                    val l_filePath  = l_resArg.second["filePath"] as List<String>

                    //remove実行
                    it.removeRecordingData(l_filePath, CordovaEntrypointApiCallback(l_APIInfo, callbackContext))

                } ?:
                //m_fileService が無いなら即エラー返却
                run {
                    sendError(l_APIInfo ,callbackContext)
                }
            // True only means the removal was started or the missing-service error was sent. The
            // outcome arrives asynchronously.
            res = true
        }
        catch (ex: Exception) {
            val e: String = "Exception : $ex"
            Log.e(l_HeaderMessage,e)
            // Unlike the other entry points, the exception reply goes through removeCallback
            // rather than callbackContext.error, paired with the registration made by addCallback.
            removeCallback(l_APIInfo, callbackContext,true , ex.toString())
        }
        finally {
            Log.d(l_HeaderMessage,"end [$res]")
        }
        return res
    }


    private fun entrypoint_changeNativePlayerZPosition(data: JSONArray, callbackContext: CallbackContext): Boolean{
        val l_HeaderMessage = Common_Utils.createLogHeader(s_ClassName,"ep_changeNativePlayerZPosition")
        Log.d(l_HeaderMessage, "start - [${Thread.currentThread().name}]")

        val l_APIInfo = VideoPlayer_Content.APIInfo.ChangeNativePlayerZPosition

        var res = false
        try {
            //*** errorCheck_Common ***
            //**********************************************************************************************************
            if(!errorCheck_Init(l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataLength(data, l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataType(data, l_APIInfo, callbackContext)) return res
            //**********************************************************************************************************

            //共通引数のチェック
            //**********************************************************************************************************
            val l_arg: JSONObject = data.get(0) as JSONObject

            //型チェック 戻り値:(チェック結果, 引数格納Map)
            val l_resArg = VideoPlayer_ArgumentCheck.argumentCheck(l_arg, l_APIInfo, callbackContext)
            //共通引数エラーチェック
            if(!l_resArg.first) {
                return res
            }
            //各引数取得
            val l_Target  = l_resArg.second["target"] as String
            //**********************************************************************************************************

            //*** errorCheck_GetTargetController ***
            //**********************************************************************************************************
            val l_TargetController = errorCheck_GetTargetController(l_Target, l_APIInfo, callbackContext)
            // A null controller ends the call with false before any job is started.
            l_TargetController ?: run {
                return res
            }
            //**********************************************************************************************************

            // Z位置の変更を別スレッドにて実行
            CoroutineScope(Dispatchers.Default).async {
                // The Deferred is discarded. An exception inside the job never reaches the catch
                // below, so the job must reply through callbackContext itself.
                changeNativePlayerZPositionJob(l_TargetController,
                    l_resArg.second,
                    callbackContext,
                    l_APIInfo,
                    this@VideoPlayer_CordovaEntryPoint)
            }
            // True only means the Z-position job was launched on Dispatchers.Default. The method
            // returns before the change happens.
            res = true

        } catch (ex: Exception) {
            val e: String = "Exception : $ex"

            Log.e(l_HeaderMessage,e)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    errorCode = VideoPlayer_Content.ErrorCode.Exception,
                    args = l_APIInfo,
                    errorString = ex.toString()
                )
            )
        } finally {
            Log.d(l_HeaderMessage,"end [$res]")
        }
        return res
    }


    private fun entrypoint_changeDeepestLayerStyle(data: JSONArray, callbackContext: CallbackContext): Boolean{
        val l_HeaderMessage = Common_Utils.createLogHeader(s_ClassName, "ep_changeDeepestLayerStyle")
        Log.d(l_HeaderMessage, "start - [${Thread.currentThread().name}]")

        val l_APIInfo = VideoPlayer_Content.APIInfo.ChangeDeepestLayerStyle

        var res = false
        try {
//*** errorCheck_Common ***
//**********************************************************************************************************
            if(!errorCheck_Init(l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataLength(data, l_APIInfo, callbackContext)) return res
            if(!errorCheck_DataType(data, l_APIInfo, callbackContext)) return res
//**********************************************************************************************************

//共通引数のチェック
//**********************************************************************************************************
            val l_arg:JSONObject = data.get(0) as JSONObject

            //型チェック 戻り値:(チェック結果, 引数格納Map)
            val l_resArg = VideoPlayer_ArgumentCheck.argumentCheck(l_arg, l_APIInfo, callbackContext)
            //共通引数エラーチェック
            if(!l_resArg.first) {
                return res
            }

            //背景色の指定がある場合のみメインスレッドで反映
            (l_resArg.second["style"] as Map<*, *>?)?.let { style ->
                (style["backGroundColor"] as Map<*, *>?)?.let { l_Color ->
                    CoroutineScope(Dispatchers.Main).async {

                        // Runs on the main thread because it changes view state. It is not
                        // awaited.
                        changeDeepestLayerStyleJob(l_Color, this@VideoPlayer_CordovaEntryPoint)
                    }
                }
            }
            // Success is sent without waiting for the colour job. It does not confirm the colour
            // was applied, and errors inside the job are not reported here.
            callbackContext.success(
                Common_Utils.createCordovaCallbackResponce(
                    errorCode = VideoPlayer_Content.ErrorCode.Success,
                    args = l_APIInfo,
                    errorString = null
                )
            )
            res = true
        } catch (ex: Exception) {
            val e: String = "Exception : $ex"

            Log.e(l_HeaderMessage,e)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    errorCode = VideoPlayer_Content.ErrorCode.Exception,
                    args = l_APIInfo,
                    errorString = ex.toString()
                )
            )
        }
        finally {
            Log.d(l_HeaderMessage,"end [$res]")
        }
        return res
    }


    private fun entrypoint_setWebViewHitCheckArea(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val l_HeaderMessage =
            Common_Utils.createLogHeader(s_ClassName, "ep_setWebViewHitCheckArea")
        Log.d(l_HeaderMessage, "start - [${Thread.currentThread().name}]")

        val l_APIInfo =
            VideoPlayer_Content.APIInfo.SetWebViewHitCheckArea

        var res = false
        try {
            //*** errorCheck_Common ***
            //**********************************************************************************************************
            if (!errorCheck_Init(l_APIInfo, callbackContext)) return res
            if (!errorCheck_DataLength(data, l_APIInfo, callbackContext)) return res
            if (!errorCheck_DataType(data, l_APIInfo, callbackContext)) return res
            //**********************************************************************************************************

            //共通引数のチェック
            //**********************************************************************************************************
            val l_arg: JSONObject = data.get(0) as JSONObject

            //型チェック 戻り値:(チェック結果, 引数格納Map)
            val l_resArg = VideoPlayer_ArgumentCheck.argumentCheck(l_arg, l_APIInfo, callbackContext)
            //共通引数エラーチェック
            if (!l_resArg.first) {
                return res
            }
            //**********************************************************************************************************

            //メインスレッドでWebViewのヒットチェック領域を設定
            val l_APIInfo = l_APIInfo
            val l_CallbackContext = callbackContext
            val l_HitCheckArea = l_resArg.second
            // Dispatchers.Main is used because webView.view is touched here. Exceptions thrown
            // inside this block, such as a failed cast of the view or of "hitCheckArea", bypass
            // the catch below.
            CoroutineScope(Dispatchers.Main).async {
                if (ViewController.setWebViewHitCheckArea(
                        webView.view as SystemWebView,
                        l_HitCheckArea["hitCheckArea"] as List<*>
                        )
                ) {
                    l_CallbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            errorCode = VideoPlayer_Content.ErrorCode.Success,
                            args = l_APIInfo,
                            errorString = null
                        )
                    )
                } else {
                    // A false result from setWebViewHitCheckArea is reported through sendError.
                    l_CallbackContext.let { sendError(l_APIInfo, it) }
                }
            }
            // True only means the main-thread work was scheduled.
            res = true
        } catch (ex: Exception) {
            val e: String = "Exception : $ex"

            Log.e(l_HeaderMessage, e)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    errorCode = VideoPlayer_Content.ErrorCode.Exception,
                    args = l_APIInfo,
                    errorString = ex.toString()
                )
            )
        } finally {
            Log.d(l_HeaderMessage, "end [$res]")
        }
        return res
    }
}
