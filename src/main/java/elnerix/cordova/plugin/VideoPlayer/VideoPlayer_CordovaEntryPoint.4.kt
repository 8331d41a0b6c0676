package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject
import elnerix.cordova.plugin.FileService.CloudFrontSigunature
import elnerix.cordova.plugin.FileService.FileService

// This file shows part 4 of 24 of the VideoPlayer_CordovaEntryPoint class. This part holds the
// changeMovie entry point, which validates the call, resolves the target movie and starts it.
// Members used here that are declared in other parts:
//   private fun errorCheck_Init(apiInfo: VideoPlayer_Content.APIInfo, callbackContext: CallbackContext): Boolean
//   private fun errorCheck_DataLength(data: JSONArray, apiInfo: VideoPlayer_Content.APIInfo, callbackContext: CallbackContext): Boolean
//   fun addCallback(apiInfo: VideoPlayer_Content.APIInfo, callback: CallbackContext, duplicateBlockType: DuplicateBlockType, key: String): Boolean
//   fun removeCallback(apiInfo: VideoPlayer_Content.APIInfo, key: String): Boolean
//   fun removeCallback(apiInfo: VideoPlayer_Content.APIInfo, callback: CallbackContext, isSendException: Boolean, errorString: String?): Boolean
//   fun removeCallback(key: String): Boolean
class VideoPlayer_CordovaEntryPoint: CordovaPlugin() {

    companion object {
        private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    // コールバックの重複防止用タイプ
    enum class DuplicateBlockType {
        None,
        Block,
        BeforeCancel,
        Delete,
    }

    // ファイルサービス
    private var m_fileService:FileService? = null

    /**EP_動画変更
     *
     */
    private fun entrypoint_changeMovie(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val log_header = Common_Utils.createLogHeader(s_ClassName, "ep_changeMovie")
        Log.d(log_header, "start - [${Thread.currentThread().name}]")

        // EP情報
        val apiInfo = VideoPlayer_Content.APIInfo.ChangeMovie

        // This records whether a movie source was dispatched. It is logged in the finally block
        // and decides the fallthrough error.
        var is_finish = false
        try {
            // 初期化がされているか
            if (!this.errorCheck_Init(apiInfo = apiInfo, callbackContext = callbackContext)) {
                // Each errorCheck helper sends its own error response, so only false is returned
                // here.
                return false
            }

            // データの個数制限
            if (!this.errorCheck_DataLength(data = data, apiInfo = apiInfo, callbackContext = callbackContext)) {
                return false
            }

            // データタイプチェック
            if (!this.errorCheck_DataType(data = data, apiInfo = apiInfo, callbackContext = callbackContext)) {
                return false
            }

            // 引数のJsonObject
            val target_json = data.get(0) as JSONObject

            // 引数チェック
            val (is_success, ans_map) = VideoPlayer_ArgumentCheck.argumentCheck(target_json, apiInfo, callbackContext)

            // 引数チェックに成功しているか
            if (!is_success) {
                return false
            }

            // ターゲットID
            val movie_target_id = ans_map["target"] as String
            // A null controller means the helper has already reported the error.
            val target_controller= this.errorCheck_GetTargetController(movie_target_id, apiInfo, callbackContext)
            if (target_controller == null) {
                return false
            }

            // カメラモード中は切り替え不可
            if (target_controller.m_playerType == TargetController.PlayerType.Camera) {
                Log.e(log_header, "カメラモード中の動画への切り替えはできません")
                callbackContext
                    .error(
                        Common_Utils.createCordovaCallbackResponce(
                            errorCode = VideoPlayer_Content.ErrorCode.Internal,
                            api = apiInfo,
                            message = "カメラモード中の動画への切り替えはできません"))
                return false
            }

            // 前回の視聴APIが残っている可能性があるので、停止する
            this.removeCallback(apiInfo = VideoPlayer_Content.APIInfo.StartPlayer, key = "${target_controller.m_id}_${VideoPlayer_Content.APIInfo.StartPlayer.action}")
            this.removeCallback(apiInfo = VideoPlayer_Content.APIInfo.OfflinePlayer, key = "${target_controller.m_id}_${VideoPlayer_Content.APIInfo.OfflinePlayer.action}")
            this.removeCallback(apiInfo = VideoPlayer_Content.APIInfo.StartRecording, key = "${target_controller.m_id}_${VideoPlayer_Content.APIInfo.StartRecording.action}")

            // コールバック追加
            if (!this.addCallback(apiInfo = apiInfo, callback = callbackContext, duplicateBlockType = DuplicateBlockType.Delete, key = "${target_controller.m_id}_${apiInfo.action}" )) {
                return false
            }

            // 動画のURL指定
            val movie_info = ans_map["movieInfo"] as Map<String, Any>

            // ファイルサービスの存在
            val file_service = this.m_fileService
            if (file_service == null) {
                // This check comes after addCallback, so the error goes out through sendCallback
                // with the callback already registered.
                this.sendCallback(apiInfo = apiInfo, callbackContext = callbackContext, errorCode = VideoPlayer_Content.ErrorCode.Internal, errorMessage = "ファイルサービスが登録されていません")
                return false
            }

            // 結果情報
            var url_string: String = ""
            // These defaults reach entrypoint_changeMovie_call unchanged in any branch that does
            // not overwrite them.
            var movieState = VideoPlayer.MovieState.Normal
            var strTime: Double = 0.0
            var end_timestamp: Double = 0.0
            var signature: CloudFrontSigunature? = null
            var volume: Double? = null
            var currentTime: Double? = null
            var framerate: Double? = null
            var isOldType = false
            var noSleepDuringPlay: Boolean? = null
            var timeout: Double? = null

            // オプションの設定
            val options = ans_map["options"] as Map<String, Any?>?
            if (options != null) {
                // 音量
                volume = options["volume"] as Double?

                // スタート時間
                currentTime = options["currentTime"] as Double?

                // 描画率
                framerate = options["framerate"] as Double?

                // プレイ中のsleep防止
                noSleepDuringPlay = options["noSleepDuringPlay"] as Boolean?

                // タイムアウト
                timeout = options["timeout"] as Double?
            }

            // 自動タイプかどうかをチェック
            var is_auto_type = false

            // 以下、動画URLが指定されている場合
            if (movie_info["movieURL"] != null || movie_info["playlistServerURL"] != null || movie_info["segmentServerURL"] != null) {
                // タイプの取得
                is_auto_type = (movie_info["movieType"] == VideoPlayer_Content.MovieType.AUTO.name)

                // URLチェック
                val url_check = Common_Utils.UrlCheck(
                    movie_info["movieURL"] as String?,
                    movie_info["playlistServerURL"] as String?,
                    movie_info["segmentServerURL"] as String?,
                    movie_info["movieType"] as String,
                    file_service.getLocalServerUrl())
                // A failed URL check returns at once; play_list_id and filePath are not tried as
                // fallbacks. strTime and end_timestamp are non-null casts, so a missing one throws
                // and ends in the catch block.
                if(url_check.result) {
                    // 結果を格納
                    url_string = url_check.targetUrl
                    signature = CloudFrontSigunature.create_toQueryURL(url_check.targetUrl)
                    // When the signature comes from the URL's own query, the query is dropped so
                    // it is not sent twice. For example, "a?b=1" becomes "a".
                    if (signature != null) url_string = url_string.split("?")[0]
                    movieState = url_check.movieState

                    // シグネチャーが無い場合取得
                    if (signature == null) {
                        val dic = movie_info["signature"]
                        signature = if (dic != null) CloudFrontSigunature.create_toArray(dic as List<*>) else null
                    }

                    // 再生開始位置の設定
                    strTime = (movie_info["strTime"] as Double)

                    // 再生停止位置の設定
                    end_timestamp = movie_info["end_timestamp"] as Double
                    this.entrypoint_changeMovie_call(
                        target_controller = target_controller,
                        callback = callbackContext,
                        origin_apiinfo = apiInfo,
                        urlString = url_string,
                        movieState = movieState,
                        signature = signature,
                        strTime = strTime,
                        end_timestamp = end_timestamp,
                        volume = volume,
                        currentTime = currentTime,
                        framerate = framerate,
                        noSleepDuringPlay = noSleepDuringPlay,
                        timeout = timeout,
                        isOldType = isOldType,
                        isAutoType = is_auto_type)
                    is_finish = true
                } else {
                    this.sendCallback(apiInfo = apiInfo, callbackContext = callbackContext, errorCode = VideoPlayer_Content.ErrorCode.Argument, errorMessage = "URLの指定が不正です")
                    return false
                }
            }

            // urlが無くて、オフラインの場合
            if (!is_finish) {
                // This is reached only when none of the three URL keys is present, so a URL always
                // takes precedence over an offline playlist.
                if (movie_info["play_list_id"] != null) {
                    val offline_info = file_service.getOfflineInfo(play_list_id = (movie_info["play_list_id"] as String))
                    if (!offline_info.result) {
                        callbackContext
                            .error(
                                Common_Utils.createCordovaCallbackResponce(
                                    errorCode = VideoPlayer_Content.ErrorCode.DownloadError,
                                    api = apiInfo,
                                    message =  "${apiInfo.japanese} に失敗しました"))
                        return false
                    }
                    movieState = VideoPlayer.MovieState.Offline
                    url_string = offline_info.url
                    strTime = offline_info.starttime
                    end_timestamp = offline_info.endtime
                    // version is parsed as a number, so "1" and "0.5" give true and "2" gives
                    // false. A non-numeric version throws and is reported as an Exception error.
                    isOldType = offline_info.version.toDouble() <= 1

                    // 動画の設定
                    this.entrypoint_changeMovie_call(
                        target_controller = target_controller,
                        callback = callbackContext,
                        origin_apiinfo = apiInfo,
                        urlString = url_string,
                        movieState = movieState,
                        signature = signature,
                        strTime = strTime,
                        end_timestamp = end_timestamp,
                        volume = volume,
                        currentTime = currentTime,
                        framerate = framerate,
                        noSleepDuringPlay = noSleepDuringPlay,
                        timeout = timeout,
                        isOldType = isOldType,
                        isAutoType = is_auto_type)
                    is_finish = true
                }
            }

            // ローカル・ファイルパス指定の場合
            if (!is_finish && movie_info["filePath"] != null) {
                // This branch completes asynchronously: is_finish is set and the method returns
                // true before the lookup ends, so success or failure reaches the caller only
                // through the closure. strTime and end_timestamp stay 0.0 and signature stays null
                // here.
                file_service.getOfflineInfo_withFilePath(file_path = (movie_info["filePath"] as String)) { errorCode, element ->
                    if (errorCode == VideoPlayer_Content.ErrorCode.Success && element != null) {
                        url_string = element
                        // A resolved local file is played as Live, not Offline.
                        movieState = VideoPlayer.MovieState.Live

                        // 動画の設定
                        this.entrypoint_changeMovie_call(
                            target_controller = target_controller,
                            callback = callbackContext,
                            origin_apiinfo = apiInfo,
                            urlString = url_string,
                            movieState = movieState,
                            signature = signature,
                            strTime = strTime,
                            end_timestamp = end_timestamp,
                            volume = volume,
                            currentTime = currentTime,
                            framerate = framerate,
                            noSleepDuringPlay = noSleepDuringPlay,
                            timeout = timeout,
                            isOldType = isOldType,
                            isAutoType = is_auto_type)
                    } else {
                        this.sendCallback(apiInfo = apiInfo, callbackContext = callbackContext, errorCode = errorCode)
                    }
                }
                is_finish = true
            }

            // Neither a URL, a play_list_id nor a filePath was given.
            if (!is_finish) {
                this.sendCallback(
                    apiInfo = apiInfo,
                    callbackContext = callbackContext,
                    errorCode = VideoPlayer_Content.ErrorCode.Argument,
                    errorMessage = "movieInfoのが不正です")
                return false
            }

            // The value is true whenever a source was dispatched. For the filePath branch, this
            // does not mean playback has started.
            return is_finish
        } catch (e: Exception) {
            Log.e(log_header, "Exception : $e")
            // Cast failures on movieInfo or options fields land here. The callback added above is
            // removed before the error is returned.
            this.removeCallback(apiInfo = apiInfo, callback = callbackContext)
            callbackContext
                .error(
                    Common_Utils.createCordovaCallbackResponce(
                        errorCode = VideoPlayer_Content.ErrorCode.Exception,
                        api = apiInfo,
                        message = e.toString()))
            return false
        } finally {
            Log.d(log_header, "end [$is_finish]")
        }
    }


}
