/*
 * A no-argument callback that calls viewStop on whatever play state the shared Ref holds when it
 * is invoked.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref

class FullscreenViewStopAction(private val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>) :
    Function0<Unit> {
    override fun invoke() {
        fullscreenPlayState.element.viewStop()
    }
}
