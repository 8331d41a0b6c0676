/*
 * Runs on each tick of the current-time task: it reads the position from the controller and, only
 * when the read succeeded and the value differs from the last one sent, pushes it to the listener
 * as a callListener response.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.apache.cordova.PluginResult
import org.apache.cordova.sendPluginResultSync

/**
 * 定期実行タスク用関数
 */
fun sendCurrentTime(controller: ExoPlayerController, task: VideoPlayer.getCurrentTimerTask, player: VideoPlayer) {
    val currentTimeResult = controller.getCurrentTime()
    val isSuccess = currentTimeResult.first
    val time = currentTimeResult.second

    // Example: after 1.5 was sent, later reads of 1.5 then 2.0 send only 2.0, because the repeated
    // 1.5 equals m_beforeTime.
    if (true == isSuccess && time != task.m_beforeTime) {
        task.m_beforeTime = time
        val apiInfo = VideoPlayer_Content.APIInfo.AddPlayerCurrentTimeListener
        val jsonObject = Common_Utils.createCordovaCallbackResponce(
            VideoPlayer_Content.ErrorCode.Success,
            apiInfo,
            "callListener",
            Common_Utils.AddtionalCallback_String("target", player.m_id),
            Common_Utils.AddtionalCallback_String("currentTime", task.m_beforeTime.toString())
        )
        val result = PluginResult(PluginResult.Status.OK, jsonObject)
        // Keeping the callback lets the same listener receive later ticks.
        result.setKeepCallback(true)
        task.m_currentTimeListenerCallback?.sendPluginResultSync(result)
    }
}
