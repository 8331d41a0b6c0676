/*
 * Waits for the view to start, then launches layer setup on the main dispatcher and returns the
 * Deferred without awaiting it. Success replies through callbackContext.success with a Success
 * code, and failure replies through sendError.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext

class SetDrawingLayerAction(
    private val targetController: TargetController,
    private val params: Map<String, Any?>,
    private val update: Ref.BooleanRef,
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    private val entryPoint: VideoPlayer_CordovaEntryPoint
) {
    /**
     * The caller must await or keep the returned Deferred, because an exception inside the block
     * surfaces only there.
     */
    suspend fun execute(): Deferred<Unit> {
        targetController.viewStartWait()
        // The layer is set up on the main thread once the view has started.
        return CoroutineScope(Dispatchers.Main).async {
            val viewController = targetController.m_viewController
            // update.element is read when the block runs on Main, not when execute is called, so a
            // change made in between is seen.
            if (viewController.initLayer(params["name"] as String, params["options"] as Map<String, String?>?, update.element)) {
                callbackContext.success(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Success, apiInfo.element, null))
            } else {
                entryPoint.sendError(apiInfo.element, callbackContext)
            }
        }
    }
}
