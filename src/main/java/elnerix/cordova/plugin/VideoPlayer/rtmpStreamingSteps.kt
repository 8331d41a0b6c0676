/*
 * Prepares the player for RTMP streaming by clearing the dropped-frame counters and sharing the
 * stream's video encoder, then rebuilds the session as RTMP.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.ImageFormat
import android.media.ImageReader
import elnerix.cordova.plugin.rtplibrary.rtmp.RtmpCamera2

suspend fun rtmpStreamingSteps(player: CameraPlayer, rtmpCamera2: RtmpCamera2): Boolean {
    rtmpCamera2.resetDroppedVideoFrames()
    rtmpCamera2.resetDroppedAudioFrames()
    player.setVideoEncoder(rtmpCamera2.videoEncoder)
    // An existing ImageReader is kept; a new one uses the player's buffer size in YUV_420_888 and
    // holds at most 4 images at once.
    player.m_ImageReader = player.m_ImageReader ?: ImageReader.newInstance(
        player.m_bufferSizeW,
        player.m_bufferSizeH,
        ImageFormat.YUV_420_888,
        4
    )

    return player.reSession(CameraPlayer.ReSessionType.RTMP)
}
