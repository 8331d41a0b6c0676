/*
 * Once the player has a parent view, this marks the texture view prepared, applies the aspect
 * ratio, then shows the video view.
 */
package elnerix.cordova.plugin.VideoPlayer

class ExoPlayerControllerAnalyticsVideoSizeChanged(private val controller: ExoPlayerController) {

    suspend fun run() {
        if (controller.m_parentVideoPlayer.getParentView() != null) {
            // aspect ratio適用
            controller.m_isTextureViewPrepare = true
            controller.setAspectSize()
            // player,texture view 表示タイミングに統一
            controller.showVideoView()
        }
    }
}
