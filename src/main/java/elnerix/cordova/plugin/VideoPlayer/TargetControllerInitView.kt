/*
 * Rebuilds the displayed view. It awaits close(true), creates and shows the main view from the
 * temp rectangle and options, then parents the video player and canvas to that view and
 * initialises both with the x/y/w/h rectangle. Finally it links the canvas to the player and the
 * view to the canvas, adds the default canvas layer and resizes everything. Each failed step calls
 * onError with ErrorCode.Internal, using the API's Japanese name plus a fixed suffix, and returns
 * false.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlin.jvm.internal.Ref
import org.apache.cordova.engine.SystemWebView

// result is shared with the caller and only reported in the end log here
internal suspend fun TargetController.initViewInner(
    callbackInterfaceTmp: ApiCallbackInterface,
    xTemp: Double,
    yTemp: Double,
    wTemp: Double,
    hTemp: Double,
    optionsTemp: Map<String, Any>?,
    x: Double,
    y: Double,
    w: Double,
    h: Double,
    result: Ref.BooleanRef,
): Boolean {
    val logHeader = Common_Utils.createLogHeader(TargetController.s_ClassName, "initView_in_initView")

    Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

    var flag = false

    try {
        if (!close(true).await()) {
            Log.e(logHeader, "close error")

            callbackInterfaceTmp.onError(VideoPlayer_Content.ErrorCode.Internal, callbackInterfaceTmp.apiInfo.japanese + " に失敗しました")

            return flag
        }

        // If zPosition is present but not an Int, or captureImageWidth is present but not a
        // Double, the cast throws. The catch below then returns false without calling onError.
        val tempInt: Int? = optionsTemp?.get("zPosition") as Int?
        val tempTargetWidth: Double? = optionsTemp?.get("captureImageWidth") as Double?

        if (!m_viewController.createView(xTemp, yTemp, wTemp, hTemp, tempInt, tempTargetWidth)) {
            Log.e(logHeader, "m_viewController.createView error")

            callbackInterfaceTmp.onError(VideoPlayer_Content.ErrorCode.Internal, callbackInterfaceTmp.apiInfo.japanese + " に失敗しました")

            return flag
        }

        // If webView_hitCheckArea is present, it must be a list of string-keyed maps. The element
        // type is not checked by this cast.
        val tempRects: Any? = optionsTemp?.get("webView_hitCheckArea")
        if (tempRects != null) {
            ViewController.setWebViewHitCheckArea(m_webView.view as SystemWebView, tempRects as List<Map<String, Any>>)
        }

        m_viewController.show()

        // Both the player and the canvas get the same main reactive view as parent before their
        // initView calls.
        m_videoPlayer.setParentView(m_viewController.getMainReactiveView())
        m_canvasController.setParentView(m_viewController.getMainReactiveView())

        if (!m_videoPlayer.initView(x, y, w, h)) {
            Log.e(logHeader, "m_videoPlayer.initView error")

            callbackInterfaceTmp.onError(VideoPlayer_Content.ErrorCode.Internal, callbackInterfaceTmp.apiInfo.japanese + " に失敗しました")

            return flag
        }

        if (!m_canvasController.initView(x, y, w, h)) {
            Log.e(logHeader, "m_canvasController.initView error")

            callbackInterfaceTmp.onError(VideoPlayer_Content.ErrorCode.Internal, callbackInterfaceTmp.apiInfo.japanese + " に失敗しました")

            return flag
        }

        m_canvasController.setVideoPlayer(m_videoPlayer)
        m_viewController.setCanvasController(m_canvasController)
        m_viewController.initLayer(
            VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME,
            VideoPlayer_Content.CANVASLAYER_DEFAULT_OPTION,
            false
        )
        resizeAll()

        flag = true
    } catch (exception: Exception) {
        Log.e(logHeader, "Exception : $exception")
    } finally {
        // This logs the caller's shared result, not this function's flag.
        Log.d(logHeader, "end [${result.element}]")
    }

    return flag
}
