/*
 * Draws a seekbar on the target's canvas from a parameter map, starts the seekbar timer and stores
 * the response outcome in the caller's result holder. The canvas controller returns a success flag
 * paired with a count, and both are passed to drawResponceSet.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

suspend fun drawSeekbar(
    targetController: TargetController,
    params: Map<String, Any?>,
    result: Ref.BooleanRef,
    entryPoint: VideoPlayer_CordovaEntryPoint,
    apiInfo: Ref.ObjectRef<APIInfo>,
    callbackContext: CallbackContext,

    ) {
    targetController.initViewStartWait()
    // origin and size are cast to non-null maps, so a missing key throws here, while the style,
    // options and handleID entries may be absent and arrive as null.
    val (resultBool, realCount) = targetController.m_canvasController.drawSeekbar(
        origin = params.get("origin") as Map<String, Any>,
        size = params.get("size") as Map<String, Any>,
        backgroundStyle = params.get("backgroundStyle") as Map<String, Any?>?,
        barStyle = params.get("barStyle") as Map<String, Any?>?,
        cursorStyle = params.get("cursorStyle") as Map<String, Any?>?,
        timeTextStyle = params.get("timeTextStyle") as Map<String, Any?>?,
        options = params.get("options") as Map<String, Any?>?,
        handleID = params.get("handleID") as Long?,
    )
    // The timer starts whether or not drawing succeeded.
    targetController.startSeekbarTimer()
    // result.element lets the caller read the response outcome after this suspending call returns.
    result.element = entryPoint.drawResponceSet(
        targetController,
        apiInfo.element,
        callbackContext,
        resultBool,
        realCount,
        params,
    )

}
