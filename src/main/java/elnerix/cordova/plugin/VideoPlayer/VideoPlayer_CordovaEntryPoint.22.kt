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
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

class VideoPlayer_CordovaEntryPoint: CordovaPlugin() {
    private var m_fileService: FileService? = null

    private fun entrypoint_saveStorage(data: JSONArray, callbackContext: CallbackContext): Boolean {
        var res = false
        val logTag = Common_Utils.createLogHeader(s_ClassName, "ep_saveStorage")
        Log.d(logTag, "start - [${Thread.currentThread().name}]")
        val apiInfo = VideoPlayer_Content.APIInfo.SaveStorage
        try {
            // On a failed check this method returns false without calling callbackContext itself;
            // the check receives the context.
            if (!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            if (!errorCheck_DataType(data, apiInfo, callbackContext)){
                return false
            }

            // The earlier type check is what makes this cast expected to succeed.
            val jsonData = data.get(0) as JSONObject
            val (argOK, argData) = VideoPlayer_ArgumentCheck.argumentCheck(jsonData, apiInfo, callbackContext)

            // argData is used with !! below, so it is assumed non-null whenever argOK is true.
            if (!argOK) {
                return false
            }

            // トークン
            FileService.setRefreshToken(argData!!["refresh_token"] as String)

            // 検証OK
            CoroutineScope(Dispatchers.Default).async {
                // Runs on Dispatchers.Default in a new scope, so the Cordova thread is not held
                // while the download runs.
                val respList = getM_fileService()?.saveStorage(
                    argData["list"] as List<Map<String, Any>>,
                    argData["offline_id"] as String,
                    argData["signature"] as List<Map<String, Any>>
                )
                // With no file service, an error is sent and the coroutine ends without awaiting
                // anything.
                if (respList == null) {
                    sendError(apiInfo, callbackContext)
                    return@async
                }

                // Suspends only this coroutine until saveStorage finishes.
                val (errCode, dlRespList) = respList.await()

                if (errCode == ErrorCode.Success) {
                    val info = mutableMapOf<String, String>()
                    for (resp in dlRespList) {
                        // Maps each id to its size as a string; if an id appears twice, the later
                        // entry wins.
                        info[resp.id] = resp.size.toString()
                    }
                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            errCode,
                            apiInfo,
                            null,
                            Common_Utils.AddtionalCallback_Object("info", info),
                            Common_Utils.AddtionalCallback_String("empty", Common_Utils.AvailableStorageMB().toString()),
                            Common_Utils.AddtionalCallback_String("offline_id", argData["offline_id"] as String)
                        )
                    )
                } else {
                    // 失敗
                    // ネットワーク接続の確認
                    var postErr = errCode
                    // A DownloadError is reported as NetworkError when the network is unreachable,
                    // so JS can tell connectivity loss from other failures.
                    if (errCode == ErrorCode.DownloadError && !Common_Utils.isReachabil()) {
                        postErr = ErrorCode.NetworkError
                    }
                    // Only the ids whose result is false are reported back as failed.
                    val failedList = mutableListOf<String>()
                    for (failed in dlRespList) {
                        if (!failed.result) {
                            failedList.add(failed.id)
                        }
                    }
                    callbackContext.error(
                        Common_Utils.createCordovaCallbackResponce(
                            postErr,
                            apiInfo,
                            "${apiInfo.japanese} に失敗しました",
                            Common_Utils.AddtionalCallback_List("play_list_id", failedList),
                            Common_Utils.AddtionalCallback_String("offline_id", argData!!["offline_id"] as String)
                        )
                    )
                }
            }

            // res becomes true once the coroutine is started, so true means the request was
            // accepted; the actual outcome reaches JS later through callbackContext.
            res = true
        } catch (e: Exception) {
            // This catch covers only the synchronous part; exceptions thrown inside the async
            // block do not reach it.
            Log.e(logTag, "Exception : $e")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(
                ErrorCode.Exception,
                apiInfo,
                e.toString()
            ))
        } finally {
            // Also runs on the early returns, so every call logs its start and end.
            Log.d(logTag, "end [" + res + "]")
        }
        return res
    }

    /**
     * ネイティブ側削除機能
     *
     * @param data 引数
     * @param callbackContext JS側との通信用コンテキスト
     */
    private fun entrypoint_removeStorage(data: JSONArray, callbackContext: CallbackContext): Boolean {
        var res = false
        val logTag = Common_Utils.createLogHeader(s_ClassName, "ep_removeStorage")
        Log.d(logTag, "start - [${Thread.currentThread().name}]")
        val apiInfo = VideoPlayer_Content.APIInfo.RemoveStorage
        try {
            // 最初のエラーチェック
            if (!errorCheck_Init(apiInfo, callbackContext))
            {
                return false
            }

            // 引数の個数のチェック
            if (!errorCheck_DataLength(data, apiInfo, callbackContext))
            {
                return false
            }

            // 引数の型をチェックする
            if (!errorCheck_DataType(data, apiInfo, callbackContext)){
                return false
            }

            // 引数の内容のチェック
            val jsonData = data.get(0) as JSONObject
            val (argumentsOK, argData) = VideoPlayer_ArgumentCheck.argumentCheck(jsonData, apiInfo, callbackContext)
            if (!argumentsOK){
                return false
            }

            CoroutineScope(Dispatchers.Default).async {
                val respList = getM_fileService()?.removeStorage(
                    argData!!["play_list_id"] as List<String>,
                    argData["offline_id"] as String
                )

                if (respList == null) {
                    sendError(apiInfo, callbackContext)
                    return@async
                }

                // The first value is a success flag rather than an error code.
                val (isSuccess, dlRemoveList) = respList.await()

                if (isSuccess) {
                    val removedList = mutableListOf<String>()
                    for (resp in dlRemoveList) {
                        removedList.add(resp.id)
                    }
                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            ErrorCode.Success,
                            apiInfo,
                            null,
                            Common_Utils.AddtionalCallback_List("play_list_id", removedList),
                            Common_Utils.AddtionalCallback_String("offline_id", argData["offline_id"] as String)
                        )
                    )
                } else {
                    // Unlike saveStorage, a failure is always reported as Internal, with no
                    // network check.
                    val failedList = mutableListOf<String>()
                    for (failed in dlRemoveList) {
                        if (!failed.result) {
                            failedList.add(failed.id)
                        }
                    }
                    // Only the failed ids are sent, together with the offline_id from the request.
                    callbackContext.error(
                        Common_Utils.createCordovaCallbackResponce(
                            ErrorCode.Internal,
                            apiInfo,
                            "${apiInfo.japanese} に失敗しました",
                            Common_Utils.AddtionalCallback_List("play_list_id", failedList),
                            Common_Utils.AddtionalCallback_String("offline_id", argData["offline_id"] as String)
                        )
                    )
                }
            }

            res = true
        } catch (e: Exception) {
            Log.e(logTag, "Exception : $e")
            callbackContext.error(Common_Utils.createCordovaCallbackResponce(
                ErrorCode.Exception,
                apiInfo,
                e.toString()
            ))
        } finally {
            Log.d(logTag, "end [" + res + "]")
        }
        return res
    }

    companion object {
        /**
         * Used as the class part of every log header.
         */
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
    }
}
