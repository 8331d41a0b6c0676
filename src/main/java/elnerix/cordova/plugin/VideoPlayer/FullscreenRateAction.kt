/*
 * A button handler that pauses fullscreen playback, applies a rate derived from the shared frame
 * rate, then turns fade-out off.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref

class FullscreenRateAction(
    private val videoFrameRate: Ref.DoubleRef,
    private val targetController: TargetController,
    private val playPauseButton: CustomImageButton
) : Function1<CustomImageButton, Unit> {
    override fun invoke(button: CustomImageButton) {
        // 一時停止処理
        TargetController.setFullscreenPauseAction(playPauseButton, targetController)
        // フレームレートから再生レートを求めて適用する
        val rate = 1000 / videoFrameRate.element / 100
        // The rate is 1000 / frame rate / 100, computed as a Double; for example, 30 gives about
        // 0.333.
        targetController.m_videoPlayer.changeRatePlayer(rate, false, true)
        // フェードアウトを解除する
        TargetController.setFullscreenFadeoutOff(targetController)
    }
}
