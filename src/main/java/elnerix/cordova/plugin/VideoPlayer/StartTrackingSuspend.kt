package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun startTrackingSuspend(
    controller: TargetController,
    isPlayerStop: Boolean
): Boolean {
    val logHeader = Common_Utils.createLogHeader(TargetController.s_ClassName, "startTrackingSuspend")
    Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
    try {

        val trackingController = controller.m_trackingController

        // suspend is optional and matched by name only; close below is required.
        val methodSuspend = trackingController?.javaClass?.methods?.find {
            it.name == "suspend"
        }
        if (methodSuspend != null) {
            methodSuspend.invokeSuspend(trackingController)
        }

        if (isPlayerStop) {
            // Closed only once the tracker's suspend has returned: the tracking loop needs the
            // playing duplicate's next frame to end the run. Not awaited: the duplicate player
            // closes on the main thread alongside the teardown below.
            CoroutineScope(Dispatchers.Main).async {
                controller.m_videoPlayer.closePlayerDupulicate()
            }
        }

        if (trackingController == null) {
            return false
        }

        // If close is missing or throws, m_trackingController stays set.
        val methodClose = trackingController.javaClass.getMethod("close")
        methodClose.invoke(trackingController)

        controller.m_trackingController = null

    } catch (e: Exception) {
        Log.e(logHeader, "Exception : $e")
    } finally {
        Log.d(logHeader, "end [" + false + "]")
    }
    // Always false, whether teardown succeeded or not.
    return false
}
