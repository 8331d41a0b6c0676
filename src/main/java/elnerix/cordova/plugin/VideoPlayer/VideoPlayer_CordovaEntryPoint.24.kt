package elnerix.cordova.plugin.VideoPlayer

import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.apache.cordova.sendPluginResultSync
import elnerix.cordova.plugin.FileService.FileService

class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

    companion object {
        // クラス名を含むログメッセージ前文字列
        val s_ClassName: String = VideoPlayer_CordovaEntryPoint::class.java.name

        // Logcatのフィルタリング用TAG(呼び出し元のクラス名)
        protected val TAG: String = VideoPlayer_CordovaEntryPoint::class.java.simpleName

        var bufCloudFrontPolicy: String = ""
        var bufCloudFrontSignature: String = ""
        var bufCloudFrontKeyPairId: String = ""
    }

    private var m_fileService: FileService? = null
    /**
     * Every lookup takes the first match, so insertion order decides which entry a duplicate
     * check, send or remove acts on.
     */
    private val m_callbackList: MutableList<CallbackParam> = mutableListOf()

    // ログURL表示
    private fun entrypoint_logShowUrlInfo(callbackContext: CallbackContext): Boolean
    {
        var result = true
        val funcName = "ep_logShowUrlInfo"
        val logHeaderForMessage = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeaderForMessage, "start - [" + Thread.currentThread().name + "]")

        val apiInfo = VideoPlayer_Content.APIInfo.LogShowUrlInfo

        try {
            do {
                // If this check fails, the method returns false at once and no work is started.
                if (!errorCheck_Init(apiInfo, callbackContext))
                {
                    // この時点でのエラーチェック失敗では、即時終了
                    result = false
                    break
                }

                // The work runs on Dispatchers.Default and is not awaited, so true means only that
                // it was started. Its outcome reaches JavaScript through
                // CordovaEntrypointApiCallback, and exceptions thrown inside async are kept in the
                // Deferred, not caught below.
                m_fileService?.let { fileService ->
                    CoroutineScope(Dispatchers.Default).async {
                        fileService.logShowUrlInfo(
                            CordovaEntrypointApiCallback(apiInfo, callbackContext)
                        )
                    }

                    result = true
                } ?: run {
                    // With no FileService there is nothing to run, so JavaScript gets an error and
                    // the method returns false.
                    result = false
                    // FileService未生成時はエラーを返す
                    sendError(apiInfo, callbackContext)
                }
            } while (false)
        }
        catch (e: Exception) {
            result = false
            Log.e(logHeaderForMessage, "Exception : $e")
        }
        finally {
            Log.d(logHeaderForMessage, "end [$result]")
        }
        return result
    }

    // 実行中コールバック追加API(内部用)
    internal fun addCallback(
        apiInfo: VideoPlayer_Content.APIInfo,
        callback: CallbackContext,
        duplicateBlockType: DuplicateBlockType = DuplicateBlockType.Block,
        key: String? = null
    ): Boolean {
        var result = false
        val funcName = "addCallback"
        val logHeaderForMessage = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeaderForMessage, "start - [" + Thread.currentThread().name + "] apiInfo[$apiInfo]")

        try {
            // 既に同じものがあるかチェック
            val existParam = if (key != null) {
                m_callbackList.firstOrNull { it.m_key == key }
            } else
            {
                m_callbackList.firstOrNull { it.m_apiInfo == apiInfo }
            }
            existParam?.let { param ->
                when (duplicateBlockType) {
                    // 重複はKindに関わらずエラーにする。
                    DuplicateBlockType.Block -> {
                        // 既存の処理はいったん継続させ、無効を返す
                        callback.error(
                            Common_Utils.createCordovaCallbackResponce(
                                VideoPlayer_Content.ErrorCode.Internal,
                                apiInfo,
                                "処理受付済みキャンセル"
                            )
                        )

                        // 処理は終了
                        return false
                    }

                    // The old callback gets an error and is removed, then the new one is added
                    // below.
                    DuplicateBlockType.BeforeCancel -> {
                        // 既存のコールバックはエラーを返して登録削除
                        param.m_callback.error(
                            Common_Utils.createCordovaCallbackResponce(
                                VideoPlayer_Content.ErrorCode.Internal,
                                apiInfo,
                                "重複による通知キャンセル"
                            )
                        )
                        m_callbackList.remove(param)
                    }

                    // The old callback is dropped without any result, so its JavaScript side never
                    // hears back from it.
                    DuplicateBlockType.Delete -> {
                        // 既存のコールバックはエラーを返さず登録削除
                        m_callbackList.remove(param)
                    }

                    // Duplicates stack up, and lookups by apiInfo or key then always find the
                    // oldest entry first.
                    DuplicateBlockType.None -> {
                        // 何もしない
                    }
                }
            }
            // コールバックs追加
            m_callbackList.add(CallbackParam(callback, apiInfo, key))
            result = true

        } catch (e: Exception) {
            Log.e(logHeaderForMessage, "Exception : $e")
        } finally {
            Log.d(logHeaderForMessage, "end $apiInfo")
        }
        return result
    }

    internal fun removeCallback(
        apiInfo: VideoPlayer_Content.APIInfo,
        key: String? = null
    ): Boolean {
        var result = false
        val funcName = "removeCallback"
        val logHeaderForMessage = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeaderForMessage, "start - [" + Thread.currentThread().name + "] apiInfo[$apiInfo]")

        try
        {
            // 元々のコールバックが残っていたら削除する。
            val callbackParam = if (key != null)
            {
                m_callbackList.firstOrNull { it.m_key == key }
            } else
            {
                m_callbackList.firstOrNull { it.m_apiInfo == apiInfo }
            }
            // Only the first match is removed, and true is returned even when nothing matched.
            callbackParam?.let { param ->
                // 既存のコールバック削除
                m_callbackList.remove(param)
            }
            result = true
        }
        catch (e: Exception)
        {
            Log.e(logHeaderForMessage, "Exception : $e")
        }
        finally
        {
            Log.d(logHeaderForMessage, "end $apiInfo")
        }

        return result
    }

    // コールバック呼び出しメソッド
    fun sendCallback(
        apiInfo: VideoPlayer_Content.APIInfo,
        callback: CallbackContext,
        errorCode: VideoPlayer_Content.ErrorCode,
        detail: String = "",
        repeat: Boolean = false,
        vararg values: Common_Utils.AddtionalCallback
    ): Boolean
    {
        var result = false
        val funcName = "sendCallback"
        val logHeaderForMessage = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeaderForMessage, "start - [" + Thread.currentThread().name + "] apiInfo[$apiInfo]")

        try
        {
            // 提示可能なコールバックがあるか検索
            val callBackParam = m_callbackList.firstOrNull() { it.m_apiInfo == apiInfo && it.m_callback === callback }
            // Only Success, SaveStorageError, SavePhotoError, Retry and Recovery go out as
            // success. Every other code goes to error and removes the entry, whatever repeat says.
            callBackParam?.let { param ->

                // 成功系以外のコードはエラー通知してコールバックを削除する。
                // 成功系のコードは繰り返し指定時のみコールバックを保持する。
                if (errorCode != VideoPlayer_Content.ErrorCode.Success &&
                    errorCode != VideoPlayer_Content.ErrorCode.SaveStorageError &&
                    errorCode != VideoPlayer_Content.ErrorCode.SavePhotoError &&
                    errorCode != VideoPlayer_Content.ErrorCode.Retry &&
                    errorCode != VideoPlayer_Content.ErrorCode.Recovery
                )
                {
                    // エラーとして通知
                    param.m_callback.error(
                        Common_Utils.createCordovaCallbackResponce(
                            errorCode,
                            apiInfo,
                            detail,
                            *values
                        )
                    )

                    // 送信済みデータを削除
                    m_callbackList.remove(param)
                } else
                {
                    // 指定されていたら、現コールバックには再度通知設定を行う。
                    if (repeat)
                    {
                        // コールバックの繰り返し
                        val cordovaResponse = Common_Utils.createCordovaCallbackResponce(
                            errorCode,
                            apiInfo,
                            detail,
                            *values
                        )

                        // コールバックを保持したまま通知
                        val pluginResult = PluginResult(PluginResult.Status.OK, cordovaResponse)
                        // This keeps the JavaScript callback open for more results, and the entry
                        // stays in the list so later sendCallback calls with repeat can reach it
                        // again.
                        pluginResult.keepCallback = true

                        param.m_callback.sendPluginResultSync(pluginResult)
                    }
                    else
                    {
                        // 一度の通知のみ
                        param.m_callback.success(
                            Common_Utils.createCordovaCallbackResponce(
                                errorCode,
                                apiInfo,
                                detail,
                                *values
                            )
                        )

                        // 送信済みデータを削除
                        m_callbackList.remove(param)
                    }
                }

                // 正常完了扱い
                result = true
            }
        } catch (e: Exception) {
            Log.e(logHeaderForMessage, "Exception : $e")
        } finally {
            Log.d(logHeaderForMessage, "end $apiInfo")
        }
        return result
    }

    // コールバックリムーブ、及び例外通知
    fun removeCallback(
        apiInfo: VideoPlayer_Content.APIInfo,
        callback: CallbackContext,
        isSendException: Boolean = false,
        errorString: String? = null
    ): Boolean
    {
        var result = false
        val funcName = "removeCallback"
        val logHeaderForMessage = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeaderForMessage, "start - [" + Thread.currentThread().name + "] apiInfo[$apiInfo]")

        try
        {
            // With isSendException the entry's own apiInfo is reported with ErrorCode.Exception.
            // Without it the entry is removed silently. The result is true whether or not an entry
            // was found.
            val callbackParam = m_callbackList.firstOrNull { it.m_apiInfo == apiInfo && it.m_callback === callback }
            callbackParam?.let { param ->

                // エラー発生時のみ即時通知して削除
                if (isSendException)
                {
                    param.m_callback.error(
                        Common_Utils.createCordovaCallbackResponce(
                            VideoPlayer_Content.ErrorCode.Exception,
                            param.m_apiInfo,
                            errorString
                        )
                    )
                }

                // 実行中リストから削除
                m_callbackList.remove(param)
            }

            // ここまで来たら無条件で正常
            result = true
        }
        catch (e: Exception)
        {
            Log.e(logHeaderForMessage, "Exception : $e")
        }
        finally
        {
            Log.d(logHeaderForMessage, "end $apiInfo")
        }

        return result
    }

    // 実行中コールバック削除API(検索キー使用)
    fun removeCallback(
        key: String
    ): Boolean {
        var result = false
        val funcName = "removeCallback as Key"
        val logHeaderForMessage = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeaderForMessage, "start - [" + Thread.currentThread().name + "] key is $key")

        try {
            // 既存のコールバックは登録削除
            val callbackParam = m_callbackList.firstOrNull { it.m_key == key }
            callbackParam?.let { param ->
                m_callbackList.remove(param)
            }
            result = true

        } catch (e: Exception) {
            Log.e(logHeaderForMessage, "Exception : $e")
        } finally {
            Log.d(logHeaderForMessage, "end key is$key")
        }
        return result
    }

    // パーミッション要求時の保持用コールバック情報
    inner class PermissionCallbackInfo(
        val requestCode: Int,
        val completionHandler: ((Int, IntArray) -> Unit)
    )

    // アクティビティーリザルトコールバック情報
    inner class ActivityResultCallbackInfo(
        val requestCode: Int,
        val completionHandler: ((Int, Int, Intent?) -> Unit)
    )

    // コールバック重複時処理タイプ
    enum class DuplicateBlockType {
        /**
         * None skips the check, so several entries with the same apiInfo or key can exist
         * together.
         */
        None,       // 重複チェックなし
        Block,      // 未実行エラーを返して処理を行わない（既存の処理は継続）
        BeforeCancel, // 既存をエラーにして、本来の処理を継続する
        Delete      // 既存のコールバックは解放して処理を継続する
    }

    /**
     * Both onSuccess and onError call sendCallback, so the errorCode alone decides whether
     * JavaScript sees success or error.
     */
    inner class CordovaEntrypointApiCallback(private val apiInfo: VideoPlayer_Content.APIInfo, val callback: CallbackContext) : ApiCallbackInterface {

        override fun getApiInfo(): VideoPlayer_Content.APIInfo
        {
            return apiInfo
        }

        override fun onSuccess(
            errorCode: VideoPlayer_Content.ErrorCode,
            detail: String,
            repeat: Boolean,
            vararg values: Common_Utils.AddtionalCallback
        )
        {
            sendCallback(apiInfo, callback, errorCode, detail, repeat, *values)
        }

        override fun onError(
            errorCode: VideoPlayer_Content.ErrorCode,
            detail: String,
            repeat: Boolean,
            vararg values: Common_Utils.AddtionalCallback
        )
        {
            sendCallback(apiInfo, callback, errorCode, detail, repeat, *values)
        }
    }
}
