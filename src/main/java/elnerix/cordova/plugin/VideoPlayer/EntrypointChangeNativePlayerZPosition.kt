/*
 * Schedules a z-position change for the native player. It suspends in viewStartWait first, then
 * launches the inner handler on the main dispatcher and returns its Deferred without awaiting it,
 * so the caller decides whether to wait.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

class EntrypointChangeNativePlayerZPosition (
    private val targetController: TargetController,
    private val params: Map<String, Any?>,
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<APIInfo>,
    private val owner: VideoPlayer_CordovaEntryPoint
) {
    suspend operator fun invoke():Deferred<Unit> {
        // Waiting here stops the inner step from touching the view controller before viewStartWait
        // returns.
        targetController.viewStartWait()
        // A new scope is created on each call, so the launched job is not a child of the caller's
        // coroutine.
        return CoroutineScope(Dispatchers.Main).async {
            EntrypointChangeNativePlayerZPositionInner(targetController,params,callbackContext,apiInfo,owner)()
        }
    }
}
