/*
 * Makes one RTMP reconnection attempt and shows the mask and indicator only when isRetryStart is
 * set.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import android.view.View
import kotlin.jvm.internal.Ref
import elnerix.cordova.plugin.rtplibrary.rtmp.RtmpCamera2

suspend fun retryRtmpStep(
    player: CameraPlayer,
    isRetryStart: Ref.BooleanRef,
    headerString: String,
    rtmpCamera2: RtmpCamera2
): Boolean {
    if (isRetryStart.element) {
        player.m_indicatorMask?.visibility = View.VISIBLE
        player.m_indicator?.visibility = View.VISIBLE
    }

    Log.w(headerString, "RTMP接続リトライ ${player.m_RTMPRetryCount}回目")
    // The retry allowance is set to 10 before each attempt, and the Boolean returned by reTry
    // becomes the result.
    rtmpCamera2.setReTries(10)
    return rtmpCamera2.reTry(1000, "retry")
}
