package elnerix.cordova.plugin.VideoPlayer

import android.content.Intent
import android.os.Build
import android.util.Log

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.LocalServer.LocalServer
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.AddtionalCallback_String
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.createCordovaCallbackResponce
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.createLogHeader
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

class VideoPlayer_CordovaEntryPoint: CordovaPlugin() {
    //============================================================
    // クラス/コンパニオン・オブジェクトのフィールド
    //============================================================
    // クラス名
    private val s_ClassName = this::class.java.name

    //============================================================
    // インスタンスのフィールド
    //============================================================

    // 初期化済フラグ
    private var m_init :Boolean = false

    // ローカルサーバー
    private var m_localServer :LocalServer? = null

    // ローカルファイルサービス
    private var m_fileService :FileService? = null

    // ローカルキャッシュ利用
    private var m_useLocalCache :Boolean = false

    // ローカルキャッシュURL
    private var m_LocalCacheUrl :String = ""

    //============================================================
    // Util
    //============================================================

    // @brief Activity result callback information
    inner class ActivityResultCallbackInfo(
        val requestCode: Int,
        val completionHandler: ((requestCode:Int, resultCode:Int, intent:Intent?) -> Unit)
    ) {
    }

    // Activity result callback information list
    var m_activityResultCallbackInfo: MutableList<ActivityResultCallbackInfo> = mutableListOf()

    /**
     * @brief Set Activity Result callback
     *
     * @param[in] intent : intent
     * @param[in] requestCode : request code
     * @param[in] completionHandler : completion handler
     *
     * @retval true  - Set the callback successfully.
     * @retval false - Failed to set the callback.
     */
    fun setActivityResultCallback(intent: Intent, requestCode: Int, completionHandler: ((requestCode:Int, resultCode:Int, intent:Intent?) -> Unit)): Boolean {
        // Only one pending callback per request code is allowed. A duplicate returns false and
        // starts no activity, so the first handler is never overwritten.
        when (m_activityResultCallbackInfo.firstOrNull { it.requestCode == requestCode }) {
            null -> {
                m_activityResultCallbackInfo.add(ActivityResultCallbackInfo(requestCode = requestCode, completionHandler = completionHandler))
                // The entry is added before the activity starts so that onActivityResult can
                // always find it.
                this.cordova.startActivityForResult(this, intent, requestCode)
                return true
            }
            else -> {
                // 既にActivity Resultに登録されていた場合
                return false
            }
        }
    }

    /**
     * @brief onActivityResult callback
     *
     * @param[in] requestCode : request code
     * @param[in] resultCode : result code
     * @param[in] intent : intent
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results whose request code has no entry are skipped here but are still passed to super
        // below.
        val w_activityResultCallbackInfo = m_activityResultCallbackInfo.firstOrNull { it.requestCode == requestCode }

        if (w_activityResultCallbackInfo != null) {
            w_activityResultCallbackInfo.completionHandler.invoke(requestCode, resultCode, intent)
            // The entry is removed after the handler runs, so the same request code can be
            // registered again. If the handler throws, the entry stays and later registrations
            // with that code return false.
            m_activityResultCallbackInfo.remove(w_activityResultCallbackInfo)
        }

        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * @brief Get localhost URL.
     * @return Localhost URL.
     */
    fun getLocalhostUrl(): String? {
        return try {
            val w_methodName = "getAddress"
            val w_methodClassName = "elnerix.cordova.plugin.LocalServer.LocalServer"
            // LocalServer.getAddress is called by reflection on m_localServer. Any exception,
            // including a missing method or a null server, yields null instead of propagating.
            Class.forName(w_methodClassName).getMethod(w_methodName).invoke(m_localServer) as String
        } catch (e: Exception) {
            null
        }
    }

    //============================================================
    //============================================================
    //
    //
    //
    //  Entrypoint
    //
    //
    //
    //============================================================
    //============================================================

    //============================================================
    // Common
    //============================================================

    /**
     * @brief ErrorCheck : 初期化
     *
     * @param[in] callbackContext : callback context
     *
     * @param[in] apiInfo : APIの情報
     *
     * @retval true - 呼び出し可能
     * @retval false - 呼び出し不可能
     */
    private fun errorCheck_Init(
        apiInfo: APIInfo,
        callbackContext: CallbackContext): Boolean {
        // Every API except init depends on this flag. It is set only at the end of a successful
        // entrypoint_init.
        if(m_init == false) {
            callbackContext.error(createCordovaCallbackResponce(ErrorCode.Internal, apiInfo, "未初期化"))
            return false
        }

        return true
    }

    /**
     * @brief ErrorCheck : 引数のデータの数
     *
     * @param[in] data : data
     * @param[in] callbackContext : callback context
     *
     * @param[in] apiInfo : APIの情報
     *
     * @retval true - エラーなし
     * @retval false - エラーあり
     */
    private fun errorCheck_DataLength(
        data: JSONArray,
        apiInfo: APIInfo,
        callbackContext: CallbackContext): Boolean {
        // Exactly one argument is required. Both zero and two or more arguments are rejected.
        if (data.length() == 1) {

        } else {
            callbackContext.error(createCordovaCallbackResponce(ErrorCode.Argument, apiInfo, "引数サイズエラー"))
            return false
        }

        return true
    }

    /**
     * @brief ErrorCheck : 引数のデータタイプ
     *
     * @param[in] data : data
     * @param[in] callbackContext : callback context
     *
     * @param[in] apiInfo : APIの情報
     *
     * @retval true - エラーなし
     * @retval false - エラーあり
     */
    private fun errorCheck_DataType(
        data: JSONArray,
        apiInfo: APIInfo,
        callbackContext: CallbackContext): Boolean {
        // get(0) is safe only because the length check has already passed.
        if (data.get(0) is JSONObject) {
            // ok
        } else {
            callbackContext.error(createCordovaCallbackResponce(
                ErrorCode.Argument,
                apiInfo,
                "引数型エラー JSONObjectではない"))

            return false
        }

        return true
    }

    /**
     * @brief ErrorCheck : TargetController取得
     *
     * @param[in] target : target
     * @param[in] callbackContext : callback context
     *
     * @retval TargetController? - 成功
     * @retval null - 失敗
     */
    private fun errorCheck_GetTargetController(
        target: String,
        apiInfo: APIInfo,
        callbackContext: CallbackContext,
        isSendCallback: Boolean = true): TargetController? {
        val w_targetController = getTargetController(target)
        // When isSendCallback is false, the caller gets null without any error being sent, and
        // must answer the callback itself.
        if (w_targetController == null) {
            // プレーヤが死んでいます
            if (isSendCallback) {
                callbackContext.error(createCordovaCallbackResponce(ErrorCode.Internal, apiInfo, "プレーヤがまだ起動していません"))
            }
        }

        return w_targetController
    }

    /**
     * @brief sendSuccess
     *
     * @param[in] apiInfo : APIの情報
     * @param[in] callbackContext : callback context
     * @param[in] repeat : is repeat callback.
     */
    private fun sendSuccess(
        apiInfo: APIInfo,
        callbackContext: CallbackContext,
        repeat: Boolean = false) {

        if (repeat == false) {
            callbackContext.success(createCordovaCallbackResponce(
                ErrorCode.Success,
                apiInfo,
                null
            ))
        } else {
            val w_pluginResult = PluginResult(PluginResult.Status.OK,
                createCordovaCallbackResponce(
                    ErrorCode.Success,
                    apiInfo,
                    null
                )
            )
            // keepCallback keeps the JavaScript callback registered, so later results can still be
            // delivered on it.
            w_pluginResult.keepCallback = true
            callbackContext.sendPluginResult(w_pluginResult)
        }
    }

    /**
     * @brief sendSuccess
     *
     * @param[in] jsonString : jsonString
     * @param[in] callbackContext : callback context
     * @param[in] repeat : is repeat callback.
     */
    private fun sendSuccess(
        jsonString: String,
        callbackContext: CallbackContext,
        repeat: Boolean = false) {

        // Same rule as above. With repeat true the callback stays open; otherwise success closes
        // it.
        if (repeat == true) {
            val pluginResult = PluginResult(PluginResult.Status.OK, jsonString)
            pluginResult.keepCallback = true
            callbackContext.sendPluginResult(pluginResult)
        } else {
            callbackContext.success(jsonString)
        }
    }

    /**
     * @brief sendError
     *
     * @param[in] apiInfo : APIの情報
     * @param[in] callbackContext : callback context
     */
    internal fun sendError(
        apiInfo: APIInfo,
        callbackContext: CallbackContext) {
        callbackContext.error(createCordovaCallbackResponce(
            ErrorCode.Internal,
            apiInfo,
            "${apiInfo.japanese} に失敗しました"
        ))
    }

    //============================================================
    // Entrypoint : 初期化
    //
    // args
    //   authAPI String
    //
    //============================================================

    /**
     * @brief Entrypoint : 初期化
     *
     * @param[in] data : data
     * @param[in] callbackContext : callback context
     *
     * @retval true - 成功
     * @retval false - 失敗
     */
    private fun entrypoint_init(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val funcLogHeader = createLogHeader(s_ClassName, "ep_init")
        var w_result = false

        Log.d(funcLogHeader, "start - [${Thread.currentThread().name}]")

        val apiInfo = APIInfo.Init

        try {
            //------------------------------------------------------------
            // システム情報取得
            //------------------------------------------------------------
            try {
                // Failures while collecting system info are only logged, so they never stop
                // initialization.
                Log.d(funcLogHeader, "system info : os version (api level) [${Build.VERSION.SDK_INT}]")
                Log.d(funcLogHeader, "system info : model name [${Build.MODEL}]")

                val w_packageManager = this.cordova.activity.applicationContext.packageManager
                Log.d(funcLogHeader, "system info : app name [${this.cordova.activity.applicationContext.applicationInfo.loadLabel(w_packageManager).toString()}]")
                Log.d(funcLogHeader, "system info : app version [${w_packageManager.getPackageInfo(this.cordova.activity.applicationContext.packageName, 0).versionName}]")
            } catch (e: Exception) {
                Log.e(funcLogHeader, "Exception : システム情報取得失敗 $e")
            }

            //------------------------------------------------------------
            // チェック
            //------------------------------------------------------------

            // 引数のデータの数
            if (errorCheck_DataLength(
                    data = data,
                    apiInfo = apiInfo,
                    callbackContext = callbackContext) == false)
                // The check has already sent the error callback, so this returns without sending
                // another.
                return w_result

            // 引数のデータタイプ
            if (errorCheck_DataType(
                    data = data,
                    apiInfo = apiInfo,
                    callbackContext = callbackContext) == false)
                return w_result

            //------------------------------------------------------------
            // 引数 抽出
            //------------------------------------------------------------
            val w_arg = data.get(0) as JSONObject

            //------------------------------------------------------------
            // 引数 チェック
            //------------------------------------------------------------
            val (w_argResult, w_argContent) = VideoPlayer_ArgumentCheck.argumentCheck(
                data = w_arg,
                apiInfo = apiInfo,
                callbackContext = callbackContext)
            // No further callback is sent here when the argument check fails.
            if (w_argResult == false) return w_result

            //------------------------------------------------------------
            // reInit対応
            //------------------------------------------------------------
            if (this.m_init == true) {
                Log.w(funcLogHeader, "localServer・fileService再初期化")
                this.m_init = false
            } else {
                // Common_Utilsにcontextとactivityを設定する
                Common_Utils.setActivity(activity = this.cordova.activity)
                // The Common_Utils activity, context and reachability are set up only on the first
                // init, not again on re-init.
                Common_Utils.setContext(context = this.cordova.activity.applicationContext)
                Common_Utils.startReachability()
            }

            //------------------------------------------------------------
            // FileService 作成/開始
            //------------------------------------------------------------
            val w_fileService = FileService(
                context = this.cordova.activity.applicationContext,
                recordingPlayer = null,
                webView = null,
                cordova = this.cordova,
                callbackContext = this@VideoPlayer_CordovaEntryPoint)
            // The file cache is cleared on every init, including re-init.
            w_fileService.cacheClear()
            FileService.setAuthApi(
                authAPI = w_argContent["authAPI"] as String)

            //------------------------------------------------------------
            // LocalServer 作成/開始
            //------------------------------------------------------------
            val w_localServer = LocalServer(
                context = this.cordova.activity.applicationContext,
                activity = this.cordova.activity)
            // The server gets its FileService before start. The FileService gets the server only
            // after start succeeds.
            w_localServer.setFileService(fileService = w_fileService)
            if (w_localServer.start() == false) {
                // 失敗
                callbackContext.error(createCordovaCallbackResponce(
                    ErrorCode.Internal,
                    apiInfo,
                    "ローカルサーバーの起動に失敗しました")
                )
                // On start failure the previous m_localServer and m_fileService are left assigned,
                // and m_init stays false.
                return w_result
            }
            w_fileService.setLocalServer(localServer = w_localServer)

            // ローカルキャッシュの状態を確認
            this.m_localServer = w_localServer
            this.m_fileService = w_fileService
            // A null address leaves m_useLocalCache and m_LocalCacheUrl at their previous values.
            this.getLocalhostUrl()?.let {
                it ->
                    this.m_useLocalCache = true
                    this.m_LocalCacheUrl = it
            }

            // ディスプレイ情報をセットする
            Common_Utils.setDisplayRatio(this.cordova.activity)

            //------------------------------------------------------------
            // 成功
            //------------------------------------------------------------
            this.m_init = true

            // The server's port is returned to JavaScript as "port" alongside the success code.
            callbackContext.success(
                createCordovaCallbackResponce(
                    ErrorCode.Success,
                    apiInfo,
                    null,
                    AddtionalCallback_String("port", w_localServer.m_port.toString())
                )
            )
            w_result = true
        } catch (e: Exception) {
            // Any exception from the steps above becomes an ErrorCode.Exception response, and the
            // result stays false.
            Log.e(funcLogHeader, "Exception : $e")
            callbackContext.error(
                createCordovaCallbackResponce(
                    ErrorCode.Exception,
                    apiInfo,
                    e.toString()
                )
            )
        } finally {
            // This runs on every path, including the early returns, so the end line always logs
            // the final result.
            Log.d(funcLogHeader, "end [$w_result]")
        }

        return w_result
    }
}
