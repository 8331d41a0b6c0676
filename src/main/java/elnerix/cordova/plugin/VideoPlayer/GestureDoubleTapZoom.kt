/*
 * Asks the parent controller to zoom the display to the layout's current scale and position. The
 * offsets are first multiplied by m_ReverseStageScale.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlinx.coroutines.Deferred

class GestureDoubleTapZoom(private val controller: ViewController, private val layout: ViewController.CustomRelativeLayout) {
    operator  fun invoke(): Deferred<Boolean> {
        return controller.m_parent.ZoomDisplay(
            layout.m_viewScale,
            mapOf(
                "x" to layout.m_viewX * layout.m_ReverseStageScale,
                "y" to layout.m_viewY * layout.m_ReverseStageScale
            )
        )
    }
}
