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

/**
 * The checks use the explicit "== false" style, and these suppressions keep the IDE from flagging
 * it.
 */
@Suppress("RedundantSuspendModifier", "KotlinConstantConditions", "SimplifyBooleanWithConstants")
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {
    companion object {
        /** クラス名取得用 */
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    //
    //  プライベート変数
    //
    /// 画像動画、ダウンロード、キャッシュ機能
    private var m_fileService: FileService? = null

    protected fun getM_fileService(): FileService? {
        return m_fileService
    }

    //
    //  ターゲットトラッキング開始
    //
    private fun entrypoint_startTracking(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val sLocalFunctionName = "ep_startTracking"
        val sLogPrefix = Common_Utils.createLogHeader(s_ClassName, sLocalFunctionName)

        //
        //  DO START LOG
        //
        Log.d(sLogPrefix, "start - [" + Thread.currentThread().name + "]")
        // Stays false on every early return. Each check is given callbackContext so it can report
        // its own failure, so returning false here only ends the call.
        var boolResult = false
        val api_info = VideoPlayer_Content.APIInfo.StartTracking

        try {
            // Only tracking checks for OpenCV, and it does so before the init check. The caller
            // gets ResourceError even when init would also fail.
            if (Common_Utils.checkOpenCVAccessible() == false) {
                callbackContext.error(
                    Common_Utils.createCordovaCallbackResponce(
                        VideoPlayer_Content.ErrorCode.ResourceError,
                        api_info,
                        "runedge-cordova-plugin-resource-analysisプラグインが存在しません"
                    )
                )
                return boolResult
            }

            //
            //  初期エラーチェック
            //
            if (errorCheck_Init(api_info, callbackContext) == false) {
                return boolResult
            }

            //
            //  引数が1つか
            //
            if (errorCheck_DataLength(data, api_info, callbackContext) == false) {
                return boolResult
            }

            //
            //  引数はオブジェクトか
            //
            if (errorCheck_DataType(data, api_info, callbackContext) == false) {
                return boolResult
            }

            //  引数取得
            val oData: JSONObject = data.get(0) as JSONObject

            //  引数チェック
            val (success, values) = VideoPlayer_ArgumentCheck.argumentCheck(oData, api_info, callbackContext)
            if (success == false) {
                return boolResult
            }

            //  ターゲット番号取得
            val targetNumber = values["target"] as String

            //  ID検証
            val targetController = errorCheck_GetTargetController(targetNumber, api_info, callbackContext)
            if (targetController == null) {
                return boolResult
            }

            //
            //  コルーチンで開始
            //
            CoroutineScope(Dispatchers.Default).async {
                VideoPlayer_StartTracking().execute(
                    targetController,
                    this@VideoPlayer_CordovaEntryPoint,
                    api_info,
                    callbackContext,
                    values
                )
            }

            // Set only after the coroutine is launched, so the end log shows true even if the
            // background work later fails.
            boolResult = true
        } catch (e: Exception) {
            Log.e(sLogPrefix, "Exception : " + e)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    api_info,
                    e.toString()
                )
            )
        } finally {
            //
            //  DO END LOG
            //
            Log.d(sLogPrefix, "end [" + java.lang.String.valueOf(boolResult) + "]")
        }
        return boolResult
    }

    //
    //  ターゲットトラッキング終了
    //
    private fun entrypoint_stopTracking(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val sLocalFunctionName = "ep_stopTracking"
        val sLogPrefix = Common_Utils.createLogHeader(s_ClassName, sLocalFunctionName)

        //
        //  DO START LOG
        //
        Log.d(sLogPrefix, "start - [" + Thread.currentThread().name + "]")
        var boolResult = false

        val api_info = VideoPlayer_Content.APIInfo.StopTracking

        try {
            //
            //  初期エラーチェック
            //
            if (errorCheck_Init(api_info, callbackContext) == false) {
                return boolResult
            }

            //
            //  引数が1つか
            //
            if (errorCheck_DataLength(data, api_info, callbackContext) == false) {
                return boolResult
            }

            //
            //  引数はオブジェクトか
            //
            if (errorCheck_DataType(data, api_info, callbackContext) == false) {
                return boolResult
            }

            //  引数取得
            val oData: JSONObject = data.get(0) as JSONObject

            //  引数チェック
            val (success, values) = VideoPlayer_ArgumentCheck.argumentCheck(oData, api_info, callbackContext)
            if (success == false) {
                return boolResult
            }

            //  ターゲット番号取得
            val targetNumber = values["target"] as String

            //  ID検証
            val targetController = errorCheck_GetTargetController(targetNumber, api_info, callbackContext)
            if (targetController == null) {
                return boolResult
            }

            //  コルーチンで開始
            CoroutineScope(Dispatchers.Default).async {
                VideoPlayer_StopTracking().execute(
                    targetController,
                    this@VideoPlayer_CordovaEntryPoint,
                    api_info,
                    callbackContext
                )
            }

            boolResult = true
        } catch (e: Exception) {
            Log.e(sLogPrefix, "Exception : " + e)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    api_info,
                    e.toString()
                )
            )
        } finally {
            //
            //  DO END LOG
            //
            Log.d(sLogPrefix, "end [" + java.lang.String.valueOf(boolResult) + "]")
        }
        return boolResult
    }

    //
    //  事前ダウンロード
    //
    private fun entrypoint_preload(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val sLocalFunctionName = "ep_preload"
        val sLogPrefix = Common_Utils.createLogHeader(s_ClassName, sLocalFunctionName)

        //
        //  DO START LOG
        //
        Log.d(sLogPrefix, "start - [" + Thread.currentThread().name + "]")

        var boolResult = false
        val api_info = VideoPlayer_Content.APIInfo.Preload

        try {
            //
            //  初期エラーチェック
            //
            if (errorCheck_Init(api_info, callbackContext) == false) {
                return boolResult
            }

            //
            //  引数が1つか
            //
            if (errorCheck_DataLength(data, api_info, callbackContext) == false) {
                return boolResult
            }

            //
            //  引数はオブジェクトか
            //
            if (errorCheck_DataType(data, api_info, callbackContext) == false) {
                return boolResult
            }

            //  引数取得
            val oData: JSONObject = data.get(0) as JSONObject

            //  引数チェック
            val (success, values) = VideoPlayer_ArgumentCheck.argumentCheck(oData, api_info, callbackContext)
            if (success == false) {
                return boolResult
            }

            // The token is set on FileService itself, not on m_fileService. It must be set before
            // the preload coroutine starts so that the downloads can use it.
            FileService.setRefreshToken(values["refresh_token"] as String)

            //
            //  画像ダウンローダーで開始
            //

            CoroutineScope(Dispatchers.Default).async {
                // A null m_fileService or a null preload result falls back to false. The caller
                // then gets an error rather than no answer at all.
                val res = getM_fileService()?.preload(values["elms1"] as List<Map<String, Any>>,  values["signature"] as List<Map<String, Any>>)?.await() ?: false
                // Failures are split in two: NetworkError when the interface is unreachable, and
                // the generic error otherwise.
                if (res == true) {
                    sendSuccess(api_info, callbackContext)
                }
                else if (Common_Utils.isReachabil() == false) {
                    //
                    //  処理が失敗したが、ネットワークインタフェースがダウン
                    //
                    callbackContext.error(
                        Common_Utils.createCordovaCallbackResponce(
                        VideoPlayer_Content.ErrorCode.NetworkError,
                        api_info,
                        "" + api_info.japanese + " に失敗しました"
                        )
                    )
                }
                else {
                    sendError(api_info, callbackContext)
                }
            }

            boolResult = true
        } catch (e: Exception) {
            Log.e(sLogPrefix, "Exception : " + e)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    api_info,
                    e.toString()
                )
            )
        } finally {
            //
            //  DO END LOG
            //
            Log.d(sLogPrefix, "end [" + java.lang.String.valueOf(boolResult) + "]")
        }
        return boolResult
    }
}
