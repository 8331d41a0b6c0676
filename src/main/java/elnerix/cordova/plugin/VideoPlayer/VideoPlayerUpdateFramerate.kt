/*
 * Copies the URL info's framerate onto the player parameters, skipped if either is null.
 */
package elnerix.cordova.plugin.VideoPlayer

import elnerix.cordova.plugin.FileService.UrlInfo

internal fun VideoPlayer.Companion.updateFramerate(urlInfo: UrlInfo, player: VideoPlayer) {
    val frameRate = urlInfo.getFramerate()
    player.m_player?.m_parameter?.framerate = frameRate
}
