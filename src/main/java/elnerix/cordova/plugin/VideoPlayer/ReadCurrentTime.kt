/*
 * Reads the current playback position from the player's controller, returning a success flag
 * paired with the time, and logs start and end unless noLog is set.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log

fun readCurrentTime(player: VideoPlayer, noLog: Boolean, isAbsolute: Boolean): Pair<Boolean, Double> {
    val functionName = "getCurrentTime"
    val logHeader =
        Common_Utils.createLogHeader(VideoPlayer.s_ClassName, functionName)
    if (noLog == false) {
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
    }
    // These defaults are returned when m_player is null or getCurrentTime throws, giving (false,
    // 0.0).
    var result: Boolean = false
    var time = 0.0
    try {
        val m_player = player.m_player
        if (null != m_player) {
            val currentTimeResult = m_player.getCurrentTime(isAbsolute)
            result = currentTimeResult.first
            time = currentTimeResult.second
        }
    } catch (e: Exception) {
        Log.e(logHeader, "Exception : " + e)
    } finally {
        if (false == noLog) {
            Log.d(logHeader, "end " + result)
        }
    }
    return Pair(result, time)
}
