package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject
import elnerix.cordova.plugin.FileService.FileService

/**
 * Cordova plugin entry point; it keeps one TargetController per target name and reuses it across
 * calls.
 */
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

    /** ファイルサービス */
    protected var m_fileService: FileService? = null

    /** ターゲットコントローラリスト */
    var m_targetControllerList: MutableList<TargetController> = mutableListOf()

    companion object {
        /** ログ用クラス名 */
        private val s_ClassName: String = VideoPlayer_CordovaEntryPoint::class.java.getName()
    }

    //region バント
    /**
     * 再生処理を開始します
     */
    private fun entrypoint_startPlayer(
        data: JSONArray,
        callbackContext: CallbackContext
    ): Boolean {

        val formatifName: String = Common_Utils.createLogHeader(s_ClassName, "ep_startPlayer")

        Log.d(formatifName, "start - [${Thread.currentThread().name}]")

        var ret: Boolean = false

        val apiInfo = VideoPlayer_Content.APIInfo.StartPlayer

        try {
            //前処理チェック
            if (!errorCheck_Init(apiInfo, callbackContext)) {

                ret = false
                return ret
            }
            //引数の数チェック
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)) {

                ret = false
                return ret
            }
            //引数のJSONデータチェック
            if (!errorCheck_DataType(data, apiInfo, callbackContext)) {

                ret = false
                return ret
            }
            // This cast relies on the data type check above; a non-object element throws here and
            // is answered by the catch block.
            val jsonData = data.get(0) as JSONObject
            //JSONデータ内の各引数のチェック
            var (isSuccess, result) = VideoPlayer_ArgumentCheck.argumentCheck(
                jsonData,
                apiInfo,
                callbackContext
            )
            if (!isSuccess) {

                ret = false
                return ret
            }
            // The target name selects the controller and is the key for reuse below.
            val target = result.get("target") as String
            //ターゲットコントローラーを取得
            val targetController = this.getTargetController(target)?.let {

                // An existing controller is given the current file service again, so a service
                // replaced after it was created is used on every start.
                it.m_videoPlayer.setFileService(m_fileService)
                it.m_cameraPlayer.setFileService(m_fileService)
                return@let it
            } ?: run {

                //ターゲットコントローラー追加処理
                val ret = TargetController(
                    result.get("target") as String,
                    this.cordova.getActivity().getApplicationContext(),
                    this.cordova.getActivity(),
                    webView,
                    cordova,
                    this
                ).let {

                    it.m_videoPlayer.setFileService(m_fileService)
                    it.m_cameraPlayer.setFileService(m_fileService)
                    // Stored so later calls with the same target reuse this controller instead of
                    // creating another.
                    m_targetControllerList.add(it)

                    return@let it
                }

                return@run ret
            }

            //ChangeMovieのコールバックを削除
            removeCallback(
                VideoPlayer_Content.APIInfo.ChangeMovie,
                "${targetController.m_id}_${VideoPlayer_Content.APIInfo.ChangeMovie.action}"
            )

            //コールバックの追加
            if (!addCallback(
                apiInfo,
                callbackContext,
                DuplicateBlockType.Delete,
                "${targetController.m_id}_${apiInfo.action}"
            )) {

                ret = false
                return ret
            }

            //リフレッシュトークンの設定
            result.get("refresh_token")?.let {

                // Runs only when a refresh token was given, and sets it through the FileService
                // class rather than through m_fileService.
                FileService.setRefreshToken(it as String)
            }

            val movieType = result.get("movieType") as String
            // Playback controls are enabled only for the AUTO movie type; every other type
            // disables them.
            val controllEnable = movieType == VideoPlayer_Content.MovieType.AUTO.name

            //URLの正否チェックを行う
            val urlCheck = Common_Utils.UrlCheck(
                result.get("movieURL") as String?,
                result.get("playlistServerURL") as String?,
                result.get("segmentServerURL") as String?,
                movieType,
                this.m_fileService?.localServerUrl
            )

            //URLが不正な場合
            if (!urlCheck.result) {

                this.sendCallback(
                    apiInfo,
                    callbackContext,
                    VideoPlayer_Content.ErrorCode.Argument,
                    "URLの指定が不正です"
                )
                ret = false
                return ret
            }

            //コールバックを作成
            val apiCallbackInterface = CordovaEntrypointApiCallback(apiInfo, callbackContext)
            //ビューの表示
            val movieState = urlCheck.movieState
            val targetUrl = urlCheck.targetUrl
            // Generic casts are unchecked at run time, so the element types of this list and the
            // options map are not verified here.
            val signature = result.get("signature") as MutableList<Double>?
            val originX = result.get("originX") as Double
            // Each Double cast throws if the value is missing or of another type, which ends in
            // the Exception error response below.
            val originY = result.get("originY") as Double
            val width = result.get("width") as Double
            val height = result.get("height") as Double
            val startTimeStamp = result.get("strTime") as Double
            val endTimeStamp = result.get("end_timestamp") as Double
            val slowPlayRate = result.get("slow_play_rate") as Double
            val fastPlayRate = result.get("fast_play_rate") as Double
            val options = result.get("options") as Map<String, Boolean?>?
            targetController.initView(
                apiCallbackInterface,
                movieState,
                targetUrl,
                signature,
                originX,
                originY,
                width,
                height,
                startTimeStamp,
                endTimeStamp,
                slowPlayRate,
                fastPlayRate,
                options,
                controllEnable = controllEnable
            )
            ret = true
        } catch(e: Exception) {
            Log.e(formatifName, "Exception : " + e)
            //抜ける前にコールバックの削除を行う
            this.removeCallback(apiInfo, callbackContext)
            // The error carries the exception text and goes straight to callbackContext, after its
            // registered callback was removed.
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    e.toString()
                )
            )
            ret = false
        } finally {

            // Runs on every exit, early returns included, so each call logs its final result.
            Log.d(formatifName, "end [${ret}]")
        }

        return ret
    }
    //endregion

    enum class DuplicateBlockType {

        //ブロックなし
        None,
        //ブロックのみ
        Block,
        //前のコールバックをキャンセル
        BeforeCancel,
        //前のコールバックを削除
        Delete
    }
}
