/*
 * Reads the movie duration from the player's controller, returning a success flag paired with the
 * duration, with the start and end logs suppressed by noLog.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log

fun readMovieDuration(player: VideoPlayer, noLog: Boolean): Pair<Boolean, Double> {
    val functionName = "getMovieDuration"
    val logHeader =
        Common_Utils.createLogHeader(VideoPlayer.s_ClassName, functionName)
    if (noLog == false) {
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
    }
    var result: Boolean = false
    var time = 0.0
    try {
        val m_player = player.m_player
        if (null != m_player) {
            // Unlike readCurrentTime, noLog is also passed on; a null m_player or an exception
            // leaves the result at (false, 0.0).
            val durationResult = m_player.getMovieDuration(noLog)
            result = durationResult.first
            time = durationResult.second
        }
    } catch (e: Exception) {
        Log.e(logHeader, "Exception : " + e)
    } finally {
        if (noLog == false) {
            Log.d(logHeader, "end " + result)
        }
    }
    return Pair(result, time)
}
