/*
 * Stops RTMP streaming for a Cordova call. After awaiting isPlayerStart, where false sets result
 * to false and returns, it awaits stopRTMPStreaming. A Success code sends success. Any other code
 * goes to callbackContext.error as a response built from that code and the API info.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext

class EntrypointStopRTMPStreaming(
    private val targetController: TargetController,
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    private val result: Ref.BooleanRef,
    private val entryPoint: VideoPlayer_CordovaEntryPoint
) {
    suspend operator fun invoke() {
        // onStart待ち
        val isStart = targetController.isPlayerStart(callbackContext, apiInfo.element)
        if (!isStart) {
            result.element = false
            return;
        }

        val error = targetController.m_cameraPlayer.stopRTMPStreaming().await()
        if (error == VideoPlayer_Content.ErrorCode.Success) {
            entryPoint.sendSuccess(apiInfo.element, callbackContext)
        } else {
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    error,
                    apiInfo.element,
                    null
                )
            )
        }
    }
}
