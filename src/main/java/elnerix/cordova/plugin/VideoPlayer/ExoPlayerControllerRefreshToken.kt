/*
 * Rebuilds the media source from the configured URI and prepares the given player with it,
 * starting at defaultStartPosition when that is non-null. The wake lock, the pause on headphone
 * removal and the default volume are set before prepare. The controller's timer then starts, and
 * playWhenReady follows autoPlay, while paused is kept as its inverse so controller state matches
 * the player.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

class ExoPlayerControllerRefreshToken(private val controller: ExoPlayerController, private val player: SimpleExoPlayer) {
    suspend fun run() {
            val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.Builder(controller.m_context).build()
            val uri: Uri = Uri.parse(controller.m_parameter.uri)
            val source = controller.getMediaSource(uri, bandwidthMeter)
            // ソースを準備します
            val startPosition = controller.defaultStartPosition()
            if (startPosition != null) player.setMediaSource(source, startPosition) else player.setMediaSource(source)
            // 再生中にCPUがスリープしないようにします
            player.setWakeMode(C.WAKE_MODE_LOCAL)
            // ヘッドフォンを取り外したときに一時停止させるには、ヘッドフォンが外されていることを処理します
            player.setHandleAudioBecomingNoisy(true)
            // デフォルト音量
            player.volume = controller.m_parameter.defaultVolume.toFloat()
            // プレーヤーの準備
            player.prepare()

            // paused ends up as the inverse of autoPlay.
            // タイマー開始
            controller.timerStart()
            // 再生開始
            player.setPlayWhenReady(controller.m_parameter.autoPlay)
            // 自動再生しない場合は一時停止状態とする
            controller.paused = !controller.m_parameter.autoPlay

    }
}
