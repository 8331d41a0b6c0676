/*
 * Handles the result of preloading recorded data and, on success, opens a live player for the
 * requested target. A permission failure and any other non-success code are each reported through
 * callbackContext.error, with PermissionError and DownloadError respectively. On success the
 * target's controller is reused or created and registered, and its ChangeMovie callback is
 * dropped. This call's callback is then registered, and initView builds the view from the params
 * geometry and play rates, passing description.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.FileService.FileService

internal class EntryPointPlayRecordingDataCallback(
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    private val entryPoint: VideoPlayer_CordovaEntryPoint,
    private val params: Map<String, Any?>,
    private val fs: FileService
) : (VideoPlayer_Content.ErrorCode, String?) -> Unit {
    override fun invoke(code: VideoPlayer_Content.ErrorCode, description: String?) {
        when {
            // Checked before the generic non-success branch so a permission failure keeps its own
            // code instead of being reported as DownloadError.
            code == VideoPlayer_Content.ErrorCode.PermissionError -> {
                // ファイルアクセス権限エラー
                callbackContext.error(
                    Common_Utils.createCordovaCallbackResponce(
                        VideoPlayer_Content.ErrorCode.PermissionError,
                        apiInfo.element,
                        "ファイルアクセス権限エラー"
                    )
                )
            }
            code != VideoPlayer_Content.ErrorCode.Success -> {
                // エラーコードが成功以外の場合は失敗とする
                callbackContext.error(
                    Common_Utils.createCordovaCallbackResponce(
                        VideoPlayer_Content.ErrorCode.DownloadError,
                        apiInfo.element,
                        "事前読み込み失敗"
                    )
                )
            }
            else -> {
                // These casts throw if target, originX, originY, width, height or the play rates
                // are missing or of another type, and description must be non-null here or the !!
                // below throws.
                val target = params["target"] as String

                // コントローラーからターゲットの取得　無ければターゲットを生成
                val targetController = entryPoint.getTargetController(target)?.apply{
                    // A reused controller gets entryPoint.m_fileService, whereas a newly created
                    // one gets the fs passed to this callback.
                    this.m_videoPlayer.setFileService(entryPoint.m_fileService)
                    this.m_cameraPlayer.setFileService(entryPoint.m_fileService)
                } ?: TargetController(
                    target,
                    entryPoint.cordova.activity.applicationContext,
                    entryPoint.cordova.activity,
                    entryPoint.webView,
                    entryPoint.cordova,
                    entryPoint
                ).apply{
                    this.m_videoPlayer.setFileService(fs)
                    this.m_cameraPlayer.setFileService(fs)
                    // Adding the new controller to m_targetControllerList lets later
                    // getTargetController calls with the same target find it.
                    entryPoint.m_targetControllerList.add(this)
                }
                // Callback keys join the controller id and the API action with an underscore, so
                // id "A" with action "x" gives "A_x" and each target keeps separate entries per
                // API.
                entryPoint.removeCallback(VideoPlayer_Content.APIInfo.ChangeMovie, targetController.m_id + "_" + VideoPlayer_Content.APIInfo.ChangeMovie.action)
                val add = entryPoint.addCallback(
                    apiInfo.element,
                    callbackContext,
                    VideoPlayer_CordovaEntryPoint.DuplicateBlockType.Delete,
                    targetController.m_id + "_" + apiInfo.element.action
                )
                // If registration fails the error is sent and initView is skipped, so no view is
                // built for this call.
                if (!add) {
                    entryPoint.sendError(apiInfo.element, callbackContext)
                    return
                }

                // 画面の初期化
                targetController.initView(
                    entryPoint.CordovaEntrypointApiCallback(apiInfo.element, callbackContext),
                    VideoPlayer.MovieState.Live,
                    description!!,
                    null,
                    params["originX"] as Double,
                    params["originY"] as Double,
                    params["width"] as Double,
                    params["height"] as Double,
                    0.0,
                    0.0,
                    params["slow_play_rate"] as Double,
                    params["fast_play_rate"] as Double,
                    params["options"] as Map<String, Any>?,
                    false,
                    false,
                )
            }
        }
    }
}
