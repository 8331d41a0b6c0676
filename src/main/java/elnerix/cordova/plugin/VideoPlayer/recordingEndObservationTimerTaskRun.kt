/*
 * Suspends recording; if that succeeds and the camera is in use, rebuilds the session as
 * ReSessionType.None, which sends no success event.
 */
package elnerix.cordova.plugin.VideoPlayer

suspend fun recordingEndObservationTimerTaskRun(player: CameraPlayer) {
    val result = player.suspendRecording(false, true).await()
    if (result.isSuspendSuccess) {
        if (player.m_useCamera) {
            player.reSession(CameraPlayer.ReSessionType.None)
        }
    }
}
