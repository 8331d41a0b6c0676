/*
 * Shows the seek indicator while a seek is flagged, reading m_isSeek under m_mutexIsSeek, the same
 * lock the state-change handler uses when it hides the indicator.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.view.View

class ExoPlayerControllerSeekRun(private val controller: ExoPlayerController) {
    suspend fun run() {
            // Seek開始判定
            controller.m_mutexIsSeek.lock()
            if (true == controller.m_isSeek) {
                // === SEEK中の処理 ( インジケーター表示 )
                controller.m_indicator?.also {
                    it.visibility = View.VISIBLE
                }
            }
            controller.m_mutexIsSeek.unlock()

    }
}
