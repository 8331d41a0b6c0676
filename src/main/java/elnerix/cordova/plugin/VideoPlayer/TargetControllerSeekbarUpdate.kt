/*
 * Performs one seekbar refresh and returns silently unless the view is not waiting to start,
 * playback has started, no seek is in progress and both time queries succeed.
 */
package elnerix.cordova.plugin.VideoPlayer

internal suspend fun TargetController.updateSeekbarTick() {
    if (isViewStartWait()) {
        return
    }
    if (!m_videoPlayer.isStart()) {
        return
    }
    if (m_videoPlayer.isSeek()) {
        return
    }
    // The timestamp is taken before the awaited queries.
    val tempDate = Common_Utils.getDateNow()
    val (tempBool, tempCurrentTime) = m_videoPlayer.getCurrentTime(isAbsolute = false, noLog = true).await()
    if (!tempBool) {
        return
    }
    val (tempBool2, tempDuration) = m_videoPlayer.getMovieDuration(noLog = true).await()
    // A negative duration is treated as unknown and skips the update.
    if (!tempBool2 || tempDuration < 0) {
        return
    }
    m_canvasController.updateSeekbar(tempCurrentTime.toFloat(), tempDuration.toFloat(), tempDate)
}
