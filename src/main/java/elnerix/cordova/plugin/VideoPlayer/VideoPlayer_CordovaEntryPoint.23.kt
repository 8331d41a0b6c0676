package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONObject
import elnerix.cordova.plugin.FileService.FileService

class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

    companion object {
        // クラス名
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name

    }
    /**
     * While this is null, every file API answers through sendError instead of doing any work.
     */
    private var m_fileService : FileService? = null


    /////////////////////////////////////////////////////////////////////
    ///
    ///  API
    ///
    /////////////////////////////////////////////////////////////////////

    /////////////////////////////

    // getInfoOffline

    // 引数無し

    private fun entrypoint_getInfoOffline(callbackContext: CallbackContext): Boolean {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_getInfoOffline")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false
        val apiInfo = VideoPlayer_Content.APIInfo.GetInfoOffline
        try {

            // 共通エラーチェック
            if(!errorCheck_Init(apiInfo, callbackContext)) return false

            // Copied to a local val so the null check holds for the rest of the block; the var
            // property cannot be smart-cast.
            val uFileService = m_fileService
            if(uFileService == null){
                sendError(apiInfo, callbackContext)
            }
            else {

                // A false rc is answered with sendError, yet result still ends up true, because
                // the request was answered.
                val (rc, lstInfoOffline) = uFileService.getInfoOffline()

                if (!rc) {
                    sendError(apiInfo, callbackContext)
                } else {

                    val map = mutableMapOf<String, String>()

                    for(elm in lstInfoOffline) {
                        // Keyed by id, so a repeated id keeps only the last entry's size. Sizes
                        // are sent as strings.
                        map.put(elm.id, elm.size.toString())
                    }

                    callbackContext.success(
                        Common_Utils.createCordovaCallbackResponce(
                            VideoPlayer_Content.ErrorCode.Success,
                            apiInfo,
                            null,
                            Common_Utils.AddtionalCallback_Object("info", map),
                            Common_Utils.AddtionalCallback_String("empty", Common_Utils.AvailableStorageMB().toString())
                        )
                    )
                }

            }

            result = true

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    ex.toString()
                )
            )

        }
        finally {
            Log.d(logHead, "end [${result}]")

        }

        return result

    }

    // searchResultNotification

    // 引数無し

    private fun entrypoint_searchResultNotification(callbackContext: CallbackContext): Boolean {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_searchResultNotification")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false

        try {

            var apiInfo = VideoPlayer_Content.APIInfo.SearchResultNotification

            // 共通エラーチェック
            if(!errorCheck_Init(apiInfo, callbackContext)) return false

            val uFileService = m_fileService
            if(uFileService == null){
                sendError(apiInfo, callbackContext)
            }
            else {
                // The work runs on Dispatchers.Default after this method has returned, so true
                // here only means the job was launched; the reply to callbackContext comes later
                // from searchResultNotificationWork. This catch covers only the launch, not the
                // work itself.
                CoroutineScope(Dispatchers.Default).async {
                    // Inside the coroutine, plain this is the CoroutineScope, so the plugin is
                    // passed by its qualified this.
                    searchResultNotificationWork(uFileService, this@VideoPlayer_CordovaEntryPoint, apiInfo, callbackContext)
                }
                result = true
            }

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

        }
        finally {
            Log.d(logHead, "end [${result}]")

        }

        return result

    }


    // canceltDownloadOffllne

    // 引数無し

    private fun entrypoint_cancelDownloadOffline(callbackContext: CallbackContext): Boolean {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_cancelDownloadOffline")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false

        try {

            var apiInfo = VideoPlayer_Content.APIInfo.CancelDownloadOffline

            // 共通エラーチェック
            if(!errorCheck_Init(apiInfo, callbackContext)) return false

            val uFileService = m_fileService
            if(uFileService == null){
                sendError(apiInfo, callbackContext)
            }
            else {

                CoroutineScope(Dispatchers.Default).async {
                    cancelDownloadOfflineWork(uFileService, this@VideoPlayer_CordovaEntryPoint, apiInfo, callbackContext)
                }
                result = true

            }

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

        }
        finally {
            Log.d(logHead, "end [${result}]")

        }

        return result

    }

    // canceltDownloadIdOffline

    private fun entrypoint_cancelDownloadIdOffline(callbackContext: CallbackContext, jsonObjects: JSONObject): Boolean {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_cancelDownloadIdOffline")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false

        try {

            var apiInfo = VideoPlayer_Content.APIInfo.CancelDownloadIdOffline

            // 共通エラーチェック
            if(!errorCheck_Init(apiInfo, callbackContext)) return false

            val (bError, dicParam) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObjects, apiInfo, callbackContext)
            // A false first value means the arguments failed the check, and false is returned
            // without touching the file service.
            if( !bError) return result

            val uFileService = m_fileService
            if(uFileService == null){
                sendError(apiInfo, callbackContext)
            }
            else {
                CoroutineScope(Dispatchers.Default).async {
                    cancelDownloadIdOfflineWork(uFileService, dicParam, this@VideoPlayer_CordovaEntryPoint, apiInfo, callbackContext)
                }
                result = true

            }

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

        }
        finally {
            Log.d(logHead, "end [${result}]")

        }

        return result

    }

    // clearCache

    // 引数無し

    private fun entrypoint_clearCache(callbackContext: CallbackContext): Boolean {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_clearCache")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false

        var apiInfo = VideoPlayer_Content.APIInfo.ClearCache
        try {

            // 共通エラーチェック
            if(!errorCheck_Init(apiInfo, callbackContext)) return false

            val uFileService = m_fileService
            if(uFileService == null){
                sendError(apiInfo, callbackContext)
            }
            else {

                // clearCacheWork replies on its own thread after this returns.
                CoroutineScope(Dispatchers.Default).async {
                    clearCacheWork(  uFileService, callbackContext, apiInfo )
                }

            }

            // This is reached both after sendError and after the launch, so true means a reply was
            // sent or scheduled, not that the cache was cleared.
            result = true

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    ex.toString()
                )
            )

        }
        finally {
            Log.d(logHead, "end [${result}]")

        }

        return result

    }


    // getLog

    // 引数あり

    private fun entrypoint_getLog(callbackContext: CallbackContext, jsonObjects: JSONObject): Boolean {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_getLog")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false

        var apiInfo = VideoPlayer_Content.APIInfo.GetLog
        try {

            // This API skips errorCheck_Init and has no finally, so it runs before init and logs
            // no end line.
            val (bError, dicParam) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObjects, apiInfo, callbackContext)
            if( !bError) return result

            GetLogCat.getString(
                (dicParam["options"] as Map<*, *>?)?.get("startTime") as Double?,
                (dicParam["options"] as Map<*, *>?)?.get("endTime") as Double?,
                (dicParam["options"] as Map<*, *>?)?.get("maxSize") as Double?,
                VideoPlayer_Callback.getLogResultCallback( callbackContext, apiInfo, this)
            )

            result = true

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

        }

        return result

    }

    // CreateCacheTrash

    // 引数あり

    private fun entrypoint_createCacheTrash(callbackContext: CallbackContext, jsonObjects: JSONObject): Boolean {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ep_CreateCacheTrash")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result: Boolean = false

        try {

            var apiInfo = VideoPlayer_Content.APIInfo.CreateCacheTrash

            // 共通エラーチェック
            if(!errorCheck_Init(apiInfo, callbackContext)) return false

            val (bError, dicParam) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObjects, apiInfo, callbackContext)
            if( !bError) return result

            // A missing or non-Double size throws here. The catch only logs it and returns false,
            // and callbackContext gets no reply from this method.
            val size = dicParam["size"] as Double
            val uFileService = m_fileService
            if(uFileService == null){
                sendError(apiInfo, callbackContext)
            }
            else {
                CoroutineScope(Dispatchers.Default).async {
                    createCacheTrashWork(uFileService, size, this@VideoPlayer_CordovaEntryPoint, apiInfo, callbackContext)
                }
                result = true
            }

        }
        catch( ex : Exception) {
            Log.e(logHead, "Exception : $ex")

        }
        finally {
            Log.d(logHead, "end [${result}]")

        }

        return result

    }

    // Text
    var m_text: List<String> = mutableListOf<String>()
}
