/*
 * Applies a playback rate to the inner player as a suspending task that returns success. A
 * negative rate cancels pending actions and starts reverse playback at the absolute rate. Other
 * rates cancel actions only when isPlay is set and update the base rate only when isBase is set,
 * then call changeRate. Any exception, including a null m_player hit through !!, is logged and
 * gives false with no error callback.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * changeRate のタスク処理
 */
internal class ChangeRatePlayerTask( private val rate: Double, private val player: VideoPlayer, private val isPlay: Boolean, private val isBase: Boolean){
    /**
     * レートを設定して再生を行う
     *
     * @return success
     */
    suspend fun invoke(scope: CoroutineScope): Boolean {
        val methodName = "changeRatePlayer"
        val logHeader = Common_Utils.createLogHeader(VideoPlayer.s_ClassName,methodName)
        Log.d(logHeader, "start - [${Thread.currentThread().name}] rate[${rate}]")
        var success = false
        
        try {
            // 0.0 takes the forward branch, and -2.0 becomes reversePlay(2.0).
            if (rate < 0.0) {
                player.m_player!!.actionsCancel()

                // 逆再生
                player.m_player!!.reversePlay(-rate)
            } else {
                // actionsキャンセル
                if(isPlay){
                    player.m_player!!.actionsCancel()
                }
                // ベースレートの変更
                if(isBase){
                    player.m_player!!.setBaseRate(rate)
                }

                // レート設定
                player.m_player!!.changeRate(rate, isPlay)
            }
            success = true
        }catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            success = false
        } finally {
            Log.d(logHeader, "end $success")
        }

        return success
    }
}
