/*
 * Performs the z-position change on the view controller and reports the outcome through the
 * callback context. A true result gets a success response with no extra payload. A false result
 * goes to the owner's error sender.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

class EntrypointChangeNativePlayerZPositionInner(
    private val targetController: TargetController,
    private val params: Map<String, Any?>,
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<APIInfo>,
    private val owner: VideoPlayer_CordovaEntryPoint
) {
    /**
     * Not a suspend function; here it runs inside the main-dispatcher coroutine started by
     * EntrypointChangeNativePlayerZPosition. "zPosition" must be an Int, or the cast throws before
     * any callback is sent.
     */
    operator fun invoke() {
        // "options" is optional and may be absent
        if(targetController.m_viewController
                .changeNativePlayerZPosition(params["zPosition"] as Int, params["options"] as Map<String, Any>?)){
            callbackContext.success(
                Common_Utils.createCordovaCallbackResponce(
                    ErrorCode.Success, apiInfo.element ,null)
            )
        }else{
            owner.sendError(apiInfo.element,callbackContext)
        }
    }
}
