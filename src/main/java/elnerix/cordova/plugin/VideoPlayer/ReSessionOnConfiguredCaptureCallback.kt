package elnerix.cordova.plugin.VideoPlayer

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import android.view.View
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Capture callback of the repeating request that CameraPlayerReSessionCallback starts on a new
 * session. The loading indicator stays up until the session delivers its first frame; that first
 * completed capture hides the indicator and its mask, and clears isFirstFrame so that later frames do
 * nothing.
 */
class ReSessionOnConfiguredCaptureCallback(
    private val isFirstFrame: Ref.BooleanRef,
    private val player: CameraPlayer,
    private val type: CameraPlayer.ReSessionType
) : CameraCaptureSession.CaptureCallback() {

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        if (!isFirstFrame.element) {
            return
        }
        isFirstFrame.element = false
        Log.d("onCaptureCompleted", "first frame - type [" + type.name + "]")
        // Views may only be changed on the main thread; capture results arrive on the background
        // handler.
        CoroutineScope(Dispatchers.Main).async {
            player.m_indicatorMask?.visibility = View.INVISIBLE
            player.m_indicator?.visibility = View.INVISIBLE
        }
    }
}
