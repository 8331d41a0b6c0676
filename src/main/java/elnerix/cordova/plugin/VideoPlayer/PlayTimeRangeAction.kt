/*
 * Waits for the target view to start, then applies the "start" and "end" times with optional
 * "options" and reports success or error, depending on the awaited boolean.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext

class PlayTimeRangeAction(
    private val targetController: TargetController,
    private val params: Map<String, Any?>,
    private val entryPoint: VideoPlayer_CordovaEntryPoint,
    private val apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    private val callbackContext: CallbackContext
) {
    suspend fun execute() {
        targetController.viewStartWait()
        // Both values must be present as Double, because a missing key or an Integer value makes
        // the cast throw.
        val start = params["start"] as Double
        val end = params["end"] as Double
        val options = params.get("options") as Map<String, Any>?
        if (targetController.setPlayTimeRange(start, end, options).await()) {
            entryPoint.sendSuccess(apiInfo.element, callbackContext)
        } else {
            entryPoint.sendError(apiInfo.element, callbackContext)
        }
    }
}
