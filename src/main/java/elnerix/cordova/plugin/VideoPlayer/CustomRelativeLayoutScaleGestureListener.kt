/*
 * Applies pinch gestures to a video layout, or forwards them to the camera for camera players. For
 * other players it changes m_viewScale within the zoom limits and moves the offset so the content
 * under the pinch focus stays put. It then starts a zoom request to the parent. Every enabled
 * pinch ends with a pinch callback to JavaScript.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.view.ScaleGestureDetector

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CustomRelativeLayoutScaleGestureListener(private val layout: ViewController.CustomRelativeLayout, private val controller: ViewController):
    ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        return super.onScaleBegin(detector)
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        super.onScaleEnd(detector)
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // While the layout is separated, pinches are consumed but change nothing.
        if (layout.m_isSeparation) {
            return true
        }
        detector?.let { d ->
            if (controller.m_pinchEnable) {
                // The pinch change is amplified by m_ReverseStageScale / 0.55. For example, with a
                // scaleFactor of 1.1 and a reverse scale of 1.1, the rate is 1 + 0.1 × 2 = 1.2.
                val tempScaleRate =
                    1.0f + (d.scaleFactor - 1.0f) * (layout.m_ReverseStageScale.toFloat() / 0.55f)

                if (controller.m_parent.m_playerType === TargetController.PlayerType.Camera) {
                    controller.m_parent.pinchToCamera(tempScaleRate)
                } else {
                    val prevScale = layout.m_viewScale
                    layout.m_viewScale *= tempScaleRate
                    // The scale is clamped before the offset maths, so the focus correction uses
                    // the clamped value.
                    if (layout.m_viewScale >= VideoPlayer_Content.MAX_ZOOMIN) {
                        layout.m_viewScale = VideoPlayer_Content.MAX_ZOOMIN
                    }
                    if (layout.m_viewScale <= VideoPlayer_Content.MAX_ZOOMOUT) {
                        layout.m_viewScale = VideoPlayer_Content.MAX_ZOOMOUT
                    }
                    // keep the pinch focus point fixed on screen while rescaling
                    var preViewTotalScaleX = (d.focusX + layout.m_viewX) / prevScale
                    var preViewTotalScaleY = (d.focusY + layout.m_viewY) / prevScale
                    preViewTotalScaleX *= layout.m_viewScale
                    preViewTotalScaleY *= layout.m_viewScale
                    layout.m_viewX = preViewTotalScaleX - d.focusX
                    layout.m_viewY = preViewTotalScaleY - d.focusY

                    // The zoom request is not awaited, so sendPinchCallback runs right away.
                    CoroutineScope(Dispatchers.Default).async {
                        GestureDoubleTapZoom(controller, layout).invoke()
                    }
                }
                layout.sendPinchCallback()
            }
        }
        // Returning true keeps the detector accumulating from this event, even when pinching is
        // disabled.
        return true
    }
}
