/*
 * Turns the layout's current offset into a display-position request to the parent controller and
 * hands back the parent's Deferred result.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlinx.coroutines.Deferred

class ActionDragDisplayPosition(private val controller: ViewController,private val layout:ViewController.CustomRelativeLayout)
{
    operator fun invoke(): Deferred<Boolean> {
        // Each offset is multiplied by m_ReverseStageScale before sending, so the parent receives
        // it in that scaled form.
        return controller.m_parent.changeDisplayPosition(
            mapOf(
                "x" to layout.m_viewX * layout.m_ReverseStageScale,
                "y" to layout.m_viewY * layout.m_ReverseStageScale
            )
        )
    }
}
