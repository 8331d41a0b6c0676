/*
 * Starts recording on the controller's camera player for a Cordova call. It awaits isPlayerStart,
 * then registers the callback under m_id, "_" and the action with Block duplicate handling. If
 * either step fails, it sets result to false and returns before recording. Otherwise the options
 * param goes to startRecording with a callback wrapper.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext

class EntrypointStartRecording(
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
        // A missing or non-map "options" param makes this cast throw.
        val options = params.get("options") as Map<String, Any>
        player.startRecording(callback, options)
    }
}
