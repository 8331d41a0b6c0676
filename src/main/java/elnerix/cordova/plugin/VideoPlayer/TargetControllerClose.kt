/*
 * Closes the controller's components in a fixed order and returns true only if every close
 * succeeds. The video player closes first, then the camera player (awaited), then any tracking
 * controller. When playerOnly is false, it also stops the seekbar timer first and closes the
 * canvas and view controllers last. A failed close or an exception returns false at once, so later
 * components are not closed.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log

internal suspend fun TargetController.doClose(playerOnly: Boolean): Boolean {
    val logHeader = Common_Utils.createLogHeader(TargetController.s_ClassName, "close")

    Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

    var flag = false

    try {
        if (!playerOnly) stopSeekbarTimer()

        if (!m_videoPlayer.close()) {
            Log.e(logHeader, "m_videoPlayer.close error")

            return false
        }

        if (!m_cameraPlayer.close().await()) {
            Log.e(logHeader, "m_cameraPlayer.close error")

            return false
        }

        val trackingController = m_trackingController
        if (trackingController != null) {
            // The tracking controller's public no-argument close method is called by reflection,
            // and the field is cleared so that a repeated close skips it.
            trackingController.javaClass.getMethod("close").invoke(trackingController)
            m_trackingController = null
        }
        if (!playerOnly) {
            if (!m_canvasController.close()) {
                Log.e(logHeader, "m_canvasController.close error")

                return false
            }

            if (!m_viewController.close()) {
                Log.e(logHeader, "m_viewController.close error")

                return false
            }
        }

        flag = true
    } catch (exception: Exception) {
        Log.e(logHeader, "Exception : $exception")
        return false
    } finally {
        // On every early return flag is still false, so this logs end [false].
        Log.d(logHeader, "end [$flag]")
    }

    return flag
}
