/*
 * Builds the native player status reply by filling the caller's Ref holders and passing them to
 * the entry point's sendGetStatusSuccess. The start-up state is checked first, and a booting or
 * failed player is answered through that same sender with a status naming that state. Otherwise
 * the player type picks the branch: camera flags are read directly, while video status comes from
 * an awaited player query. Any holder that a branch does not set keeps whatever the caller put in
 * it.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo

suspend fun getNativePlayerStatusAction(controller: TargetController, respStatus: Ref.ObjectRef<String>, respType: Ref.ObjectRef<String>, respUseCamera: Ref.ObjectRef<String>, respUseMicrophone: Ref.ObjectRef<String>, respPlaybackRate: Ref.ObjectRef<String>, respVolume: Ref.ObjectRef<String>, context: CallbackContext, apiInfo: Ref.ObjectRef<APIInfo>) {

    val status = controller.playerStartCheck()
    if (status == TargetController.StartUpStatus.booting) {
        respStatus.element = "startup"
        VideoPlayer_CordovaEntryPoint.sendGetStatusSuccess(
            context,
            apiInfo,
            respType,
            respStatus,
            respPlaybackRate,
            respVolume,
            respUseCamera,
            respUseMicrophone
        )
        return
    } else if (status == TargetController.StartUpStatus.error){
        respStatus.element = "error"
        VideoPlayer_CordovaEntryPoint.sendGetStatusSuccess(
            context,
            apiInfo,
            respType,
            respStatus,
            respPlaybackRate,
            respVolume,
            respUseCamera,
            respUseMicrophone
        )
        return
    }

    if (controller.m_playerType == TargetController.PlayerType.Camera) {
        respType.element = "camera"
        // The camera and microphone flags are set only when they are true, so otherwise they keep
        // the caller's value; rate and volume are never set on this path.
        if (controller.m_cameraPlayer.m_useCamera == true) {
            respUseCamera.element = "true"
        }

        if (controller.m_cameraPlayer.m_useMicrophone == true) {
            respUseMicrophone.element = "true"
        }

        respStatus.element = "run"
        // The suffixes stack in order, so a camera that is both recording and streaming reports
        // "run,recording,streaming".
        if (controller.m_cameraPlayer.isRecording() == true) {
            respStatus.element += ",recording"
        }

        if (controller.m_cameraPlayer.m_isRTMPStreaming == true) {
            respStatus.element += ",streaming"
        }

        VideoPlayer_CordovaEntryPoint.sendGetStatusSuccess(
            context,
            apiInfo,
            respType,
            respStatus,
            respPlaybackRate,
            respVolume,
            respUseCamera,
            respUseMicrophone
        )
        return
    }

    respType.element = "video"
    // The video branch suspends here until the player answers, and then playback rate and volume
    // are converted with toString.
    val getMovieStatus = controller.m_videoPlayer.getStatus()
    val getMovieStatusResult = getMovieStatus.await()

    respStatus.element = getMovieStatusResult.status
    respPlaybackRate.element = getMovieStatusResult.playbackRate.toString()
    respVolume.element = getMovieStatusResult.volume.toString()

    VideoPlayer_CordovaEntryPoint.sendGetStatusSuccess(
        context,
        apiInfo,
        respType,
        respStatus,
        respPlaybackRate,
        respVolume,
        respUseCamera,
        respUseMicrophone
    )
}

// Unwraps the fields filled above for the entry point's sendGetStatusSuccess.
private fun VideoPlayer_CordovaEntryPoint.Companion.sendGetStatusSuccess(context: CallbackContext, apiInfo: Ref.ObjectRef<APIInfo>, type: Ref.ObjectRef<String>, status: Ref.ObjectRef<String>, playbackRate: Ref.ObjectRef<String>, volume: Ref.ObjectRef<String>, useCamera: Ref.ObjectRef<String>, useMicrophone: Ref.ObjectRef<String>) =
    sendGetStatusSuccess(context, apiInfo.element, type.element, status.element, playbackRate.element, volume.element, useCamera.element, useMicrophone.element)
