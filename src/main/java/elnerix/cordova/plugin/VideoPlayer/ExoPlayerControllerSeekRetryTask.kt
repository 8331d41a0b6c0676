/*
 * Timer task that retries a seek to time, in milliseconds, until the current window is seekable,
 * giving up after maxCount ticks. Each tick moves to the main thread. A successful seek sets
 * m_isSeek so the seek-indicator logic runs, and during reverse play it resets the reverse base to
 * the new position in seconds and to the current time.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class ExoPlayerControllerSeekRetryTask(private val controller:ExoPlayerController ,private val timer: Timer, private val time: Long): TimerTask() {
    var count = 0;
    val maxCount = 10;
    override fun run() {
        CoroutineScope(Dispatchers.Main).async {
            var seekCheck = false
            val player = controller.exoPlayer
            player?.also {
                if (true == it.isCurrentWindowSeekable) {
                    controller.m_isSeek = true
                    it.seekTo(time)
                    if (ExoPlayerController.ControlState.Work == controller.m_isReverse) {
                        // 逆再生の基準時刻を更新
                        controller.m_reversePlayCurrentTime = time / 1000.0
                        controller.m_reversePlayStartTime = Common_Utils.getDateNow()
                    }
                    seekCheck = true
                } else {
                    Log.d("seekcheck","isCurrentWindowSeekable false retry ${count}")
                }
            }
            count++
            if (maxCount <= count || seekCheck) {
                timer.cancel()
                controller.m_seekRetrytimer = null
            }
        }
    }
}
