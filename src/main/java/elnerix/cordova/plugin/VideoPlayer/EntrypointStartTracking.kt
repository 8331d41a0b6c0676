/*
 * Starts tracking for a Cordova call. It waits on viewStartWait and on the deferred from
 * startTrackingSuspend, then registers the callback keyed by m_id, "_" and the action with Delete
 * duplicate handling. After that it passes rectList, options and a callback wrapper to
 * startTracking. There is no result flag, so a failed registration only returns.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext

class EntrypointStartTracking(
    private val targetController: TargetController,
    private val entryPoint: VideoPlayer_CordovaEntryPoint,
    private val apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    private val callbackContext: CallbackContext,
    private val params: Map<String, Any>
) {
    suspend operator fun invoke() {
        targetController.viewStartWait()
        targetController.startTrackingSuspend().await()

        if (!entryPoint.addCallback(
                apiInfo.element,
                callbackContext,
                VideoPlayer_CordovaEntryPoint.DuplicateBlockType.Delete,
                targetController.m_id + "_" + apiInfo.element.action
            )
        ) {
            return
        }

        //startTracking
        targetController.startTracking(
            params.get("rectList") as List<Map<String, Any>>,
            params.get("options") as Map<String, Any>,
            entryPoint.CordovaEntrypointApiCallback(apiInfo.element, callbackContext)
        )
    }
}
