/*
 * Handles a stop-tracking call: it waits for the view to start, awaits the future from
 * startTrackingSuspend(true), then reports success.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.apache.cordova.CallbackContext

internal suspend fun VideoPlayer_CordovaEntryPoint.entrypointStopTracking(
    callbackContext: CallbackContext,
    targetController: TargetController,
    apiInfo: VideoPlayer_Content.APIInfo
)
{

    do {
        targetController.viewStartWait()

        var future = targetController.startTrackingSuspend(true);
        future.await();

        this@entrypointStopTracking.sendSuccess(apiInfo, callbackContext);

    }while(false);
}
