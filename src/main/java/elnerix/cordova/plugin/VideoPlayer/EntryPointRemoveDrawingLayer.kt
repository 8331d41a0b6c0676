/*
 * Removes a named drawing layer from a target's view and reports the handle IDs that the removal
 * returns. run suspends until the view has started, then launches the removal on the main
 * dispatcher. It returns that Deferred without waiting, so the caller decides whether to await
 * completion.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CallbackContext

internal class EntryPointRemoveDrawingLayer(
    private val targetController: TargetController,
    private val params: Map<String, Any?>,
    private val callbackContext: CallbackContext,
    private val apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    private val entryPoint: VideoPlayer_CordovaEntryPoint
) {
    suspend fun run(): Deferred<Unit> {
        //  ビュー起動待ち処理
        targetController.viewStartWait()

        // ↓  UI combine処理　非同期で処理
        val deferred = CoroutineScope(Dispatchers.Main).async {

            // removeLayer yields a success flag and a list; the list is sent as handleIDs, and the
            // !! requires it to be non-null whenever the flag is true.
            val (ret, list) = targetController.m_viewController.removeLayer(params["name"] as String)

            if (ret) {
                // ドローイング要素削除成功
                callbackContext.success(
                    Common_Utils.createCordovaCallbackResponce(
                        VideoPlayer_Content.ErrorCode.Success,
                        apiInfo.element,
                        null,
                        Common_Utils.AddtionalCallback_List("handleIDs", list!!)
                    )
                )
            } else {
                // エラー
                entryPoint.sendError(apiInfo.element, callbackContext)
            }
        }
        // The Deferred comes from a fresh CoroutineScope(Dispatchers.Main) with no parent job, so
        // the removal still runs if the caller never awaits it.
        return deferred
    }
}
