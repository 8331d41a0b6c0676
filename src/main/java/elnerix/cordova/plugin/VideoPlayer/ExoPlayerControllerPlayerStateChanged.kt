/*
 * Handles a player state change. It refreshes the parent's frame rate from the current video
 * format, and if a seek was flagged, hides the seek indicator under m_mutexIsSeek and clears the
 * flag.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.view.View

class ExoPlayerControllerPlayerStateChanged(private val controller: ExoPlayerController) {

    suspend fun run() {
            val format = controller.exoPlayer?.videoFormat
            format?.also {
                controller.m_parentVideoPlayer.updateFramerate(it.frameRate)
            }

            if (false == controller.m_isSeek) {
                return
            }

            // Seek終了判定
            // ロック開始
            controller.m_mutexIsSeek.lock()
            controller.m_indicator?.also {
                it.visibility = View.INVISIBLE
            }
            controller.m_mutexIsSeek.unlock()

            controller.m_isSeek = false



    }
}
