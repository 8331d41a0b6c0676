/*
 * Rotates the target's native player view by the angle in params and reports the outcome. run
 * first checks through isPlayerStart that the player is up, then suspends on the Deferred from
 * rotate. Success echoes target back in the response, and failure goes through sendError.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext

internal class EntryPointRotateNativePlayer(
    private val targetController: TargetController,
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    private val result: Ref.BooleanRef,
    private val params: Map<String, Any?>,
    private val entryPoint: VideoPlayer_CordovaEntryPoint
) {
    suspend fun run() {
        //  ビュー起動待ち処理
        val ret = targetController.isPlayerStart(callbackContext, apiInfo.element)
        // result is set to false only on this early exit; a failed rotation leaves it unchanged.
        if (!ret) {
            // エラーが返却されているので戻る
            result.element = false
            return
        }

        // 回転処理
        val rotateResult = targetController.m_viewController.rotate(
            params["angle"] as Double
        ).await()

        // angle must be a Double and target a String in params, or the casts throw.
        if (rotateResult) {
            callbackContext.success(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Success,
                    apiInfo.element,null,
                    Common_Utils.AddtionalCallback_String("target", params["target"] as String)
                )
            )
        } else {
            entryPoint.sendError(apiInfo.element, callbackContext)
        }
    }
}
