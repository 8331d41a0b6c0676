/*
 * Suspending setup for the camera view. It closes everything, builds and shows the main view,
 * releases the view wait lock, and attaches the camera player and canvas controller to the main
 * view. It then initializes both, links them, creates the default canvas layer and resizes. Each
 * failing step logs, reports ErrorCode.Internal through the callback and returns false. An
 * exception is only logged and returns false without calling onError. The result Ref is only read
 * for the final log line and is never written here.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlin.jvm.internal.Ref
import org.apache.cordova.engine.SystemWebView

/**
 * xTemp to hTemp size the main view, while x, y, w and h go to the camera player and canvas. When
 * optionsTemp is null, no zPosition, captureImageWidth or hit area is applied.
 */
suspend fun TargetController.initViewCameraCoroutine(
    callbackInterfaceTmp: ApiCallbackInterface, xTemp: Double, yTemp: Double, wTemp: Double,
    hTemp: Double, optionsTemp: Map<String, Any>?,
    x: Double, y: Double, w: Double, h: Double, result: Ref.BooleanRef
) : Boolean
{
    val s_log = Common_Utils.createLogHeader(TargetController.s_ClassName, "initView_in_initView")
    Log.d(s_log, "start - [" + Thread.currentThread().name + "]")

    // close(true) is awaited before anything is built, so a failed teardown stops setup before any
    // view exists.
    try {
        // すべてを破棄してから呼び出す
        if (false == close(true).await()) {
            Log.e(s_log, "close error")
            callbackInterfaceTmp.onError(
                VideoPlayer_Content.ErrorCode.Internal,
                (callbackInterfaceTmp.apiInfo.japanese + " に失敗しました")
            )
            return false
        }

        // メインのView、オプション系設定の反映
        if (m_viewController.createView(
                xTemp,
                yTemp,
                wTemp,
                hTemp,
                optionsTemp?.get("zPosition") as Int?,
                optionsTemp?.get("captureImageWidth") as Double?
            ) == false
        ) {
            // 画面初期化処理が失敗したとき
            Log.e(s_log, "m_viewController.createView error")
            callbackInterfaceTmp.onError(
                VideoPlayer_Content.ErrorCode.Internal,
                callbackInterfaceTmp.apiInfo.japanese + " に失敗しました"
            )
            return false
        }

        // 当たり判定設定
        optionsTemp?.get("webView_hitCheckArea")?.let {
            // Both casts, the web view to SystemWebView and the option to a list of maps, throw on
            // a mismatch, which the catch turns into false.
            ViewController.setWebViewHitCheckArea(
                m_webView.view as SystemWebView,
                it as List<HashMap<String?, Any?>>
            )
        }

        // View、Layerの表示
        m_viewController.show()

        // wait解除
        m_startViewWaitLock.unlock()

        // 親子関係の設定
        m_cameraPlayer.setParentView(m_viewController.getMainReactiveView())
        m_canvasController.setParentView(m_viewController.getMainReactiveView())

        // CameraPlayer初期化処理
        if (false == m_cameraPlayer.initView(callbackInterfaceTmp, x, y, w, h, optionsTemp).await()) {
            // This failure comes after show() and the wait-lock unlock, and this function does not
            // undo either before returning false.
            Log.e(s_log, "m_videoPlayer.initView error")
            callbackInterfaceTmp.onError(
                VideoPlayer_Content.ErrorCode.Internal,
                callbackInterfaceTmp.apiInfo.japanese + " に失敗しました"
            )
            return false
        }

        // CanvasController初期化処理
        if (false == m_canvasController.initView(x, y, w, h)) {
            Log.e(s_log, "m_canvasController.initView error")
            callbackInterfaceTmp.onError(
                VideoPlayer_Content.ErrorCode.Internal,
                callbackInterfaceTmp.apiInfo.japanese + " に失敗しました"
            )
            return false
        }

        // 変数の保持
        m_canvasController.setVideoPlayer(m_videoPlayer)
        // The links are set only after both initializations succeed, and before the default layer
        // is created.
        m_viewController.setCanvasController(m_canvasController)

        // デフォルトレイヤーの生成
        m_viewController.initLayer(
            VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME,
            VideoPlayer_Content.CANVASLAYER_DEFAULT_OPTION,
            false
        )

        // resize
        resizeAll()
    }catch (e: Exception) {
        Log.e(s_log, "Exception : " + e)
        return false
    }finally {
        // The finally block runs on every early return too, logging whatever value the caller left
        // in result.
        Log.d(s_log, "end [" + result.element + "]")
    }

    // Reached only when every step succeeded without throwing.
    return true
}
