/*
 * Callback that starts fullscreen display by calling viewStart on whichever play state the shared
 * Ref holds when it runs.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref

// フルスクリーン表示の開始
internal class FullscreenViewStartAction(
    private val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>
) : Function0<Unit> {
    override fun invoke() {
        fullscreenPlayState.element.viewStart()
    }
}
