package elnerix.cordova.plugin.VideoPlayer

/**
 * Body of the RTMP end timer: stops the stream as timed out and, once it has stopped, rebuilds the
 * camera session without the streaming surface. Runs on the main dispatcher.
 */
suspend fun observeRTMPStreamingEnd(player: CameraPlayer) {
    val result = player.suspendRTMPStreaming(false, true, "").await()
    if (result.isStop) {
        // After a real stop, rebuilds the session as type None, which sends no success event.
        if (player.m_useCamera) {
            player.reSession(CameraPlayer.ReSessionType.None)
        }
    }
}
