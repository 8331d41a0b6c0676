/*
 * Handles double taps on a video layout by resetting its zoom and offset to the controller's
 * preset double-tap values. It then starts a zoom request to the parent and reports the new state
 * to JavaScript through a Cordova callback. Long presses and single taps are deliberately ignored.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import org.apache.cordova.PluginResult
import org.apache.cordova.sendPluginResultSync

class CustomRelativeLayoutGestureListener(private val controller: ViewController, private val layout: ViewController.CustomRelativeLayout): GestureDetector.SimpleOnGestureListener() {
    /**
     * This does nothing, so a long press causes no action here.
     */
    override fun onLongPress(e: MotionEvent) {
        return
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {

        // The whole reset only runs if JavaScript has registered a double-tap callback. Without
        // one, the tap passes straight to the default handler.
        controller.m_doubleTapCallback?.let { callback ->
            Log.d("debug", "${layout.m_viewScale},${controller.m_doubleTap_scale}")
            Log.d("debug", "${layout.m_viewX},${controller.m_doubleTap_pos.x}")
            Log.d("debug", "${layout.m_viewY},${controller.m_doubleTap_pos.y}")

            // For camera players the preset scale goes to the camera, and the layout scale is left
            // unchanged. Other players store it in m_viewScale.
            if (controller.m_parent.m_playerType === TargetController.PlayerType.Camera) {
                controller.m_parent.scaleSetCamera(controller.m_doubleTap_scale.toFloat())
            } else {
                layout.m_viewScale = controller.m_doubleTap_scale
            }
            // The stored preset position is multiplied by m_stageScale here. GestureDoubleTapZoom
            // later multiplies the offsets by m_ReverseStageScale before sending them.
            layout.m_viewX = controller.m_doubleTap_pos.x * layout.m_stageScale
            layout.m_viewY = controller.m_doubleTap_pos.y * layout.m_stageScale
            // This is fire-and-forget: the Deferred is not awaited, so the callback below may be
            // sent before the zoom finishes.
            CoroutineScope(Dispatchers.Default).async {
                GestureDoubleTapZoom(controller, layout).invoke()
            }
            // The response carries the target id, the resulting layout scale, the display position
            // and the current camera zoom.
            val responce = Common_Utils.createCordovaCallbackResponce(
                VideoPlayer_Content.ErrorCode.Success,
                VideoPlayer_Content.APIInfo.EnableResetNativePlayerDisplayWithDoubleTap,
                "callListener",
                Common_Utils.AddtionalCallback_String("target", controller.m_id),
                Common_Utils.AddtionalCallback_String(
                    "scale",
                    layout.m_viewScale.toString()
                ),
                Common_Utils.AddtionalCallback_Object(
                    "displayPosition",
                    layout.getDisplayPosition()
                ),
                Common_Utils.AddtionalCallback_String(
                    "cameraZoom",
                    controller.m_parent.getCameraZoom().toString()
                )
            )
            // keepCallback stays true so the same JavaScript callback can receive later double-tap
            // events.
            val pluginResult = PluginResult(PluginResult.Status.OK, responce).apply {
                keepCallback = true
            }
            callback.sendPluginResultSync(pluginResult)
        }
        // The default result is returned whether or not the reset ran.
        return super.onDoubleTap(e)
    }

    /**
     * Returning false means single taps are not consumed here.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }
}
