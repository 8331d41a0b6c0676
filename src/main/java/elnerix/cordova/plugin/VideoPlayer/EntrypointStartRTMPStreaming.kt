/*
 * Starts RTMP streaming on the controller's camera player for a Cordova call. It first awaits
 * isPlayerStart, then registers the callback under the key m_id plus "_" plus the action with
 * Block duplicate handling. If either step fails, it sets result to false and returns without
 * streaming. Otherwise the url, key and options params go to startRTMPStreaming together with a
 * callback wrapper.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext

class EntrypointStartRTMPStreaming(
    private val targetController: TargetController,
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    private val result: Ref.BooleanRef,
    private val entryPoint: VideoPlayer_CordovaEntryPoint,
    private val params: Map<String, Any>
) {
    suspend operator fun invoke() {
        // onStart待ち
        val isStart = targetController.isPlayerStart(callbackContext, apiInfo.element)
        if (!isStart) {
            result.element = false
            return;
        }

        // レスポンスを常に返しコールバックの管理も行う
        if (!entryPoint.addCallback(
                apiInfo.element,
                callbackContext,
                VideoPlayer_CordovaEntryPoint.DuplicateBlockType.Block,
                targetController.m_id + "_" + apiInfo.element.action
            )
        ) {
            result.element = false
            return;
        }

        val player = targetController.m_cameraPlayer

        val callback = entryPoint.CordovaEntrypointApiCallback(apiInfo.element, callbackContext)
        // These unchecked casts throw if a param is missing or has another type.
        val url = params.get("url") as String
        val key = params.get("key") as String
        val options = params.get("options") as Map<String, Any>
        player.startRTMPStreaming(callback, url, key, options)
    }
}
