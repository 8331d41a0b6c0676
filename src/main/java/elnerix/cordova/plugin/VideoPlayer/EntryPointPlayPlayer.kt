/*
 * Starts playback for one target by checking through isPlayerStart that the player view is up,
 * then awaiting playPlayer on the video player. A successful start sends no Cordova reply here;
 * only a failed start answers the callback, through sendError.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext

internal class EntryPointPlayPlayer(
    private val targetController: TargetController,
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    private val result: Ref.BooleanRef,
    private val entryPoint: VideoPlayer_CordovaEntryPoint
) {
    suspend fun run() {
        //  ビュー起動待ち処理
        val ret = targetController.isPlayerStart(callbackContext, apiInfo.element)
        if (!ret) {
            // エラーが返却されているので戻る
            result.element = false
            return
        }

        // 再生開始処理
        val apiResult = targetController.m_videoPlayer.playPlayer().await()

        if (!apiResult) {
            entryPoint.sendError(apiInfo.element, callbackContext)
        }
    }
}
