/*
 * Watches playback on each observation timer tick. It stops at the configured end time, reports
 * the elapsed interval to the parent player for event checks, and always sends the current-time
 * callback. The previous position lives in the task's beforeTime and beforeNull, so ticks must
 * share one task to form continuous intervals.
 */
package elnerix.cordova.plugin.VideoPlayer

class ExoPlayerControllerPlayerObservationTimerRun(private val controller: ExoPlayerController,private val task: ExoPlayerController.PlayerObservationTimerTask) {
    // プレイヤーの再生を監視してイベントの管理と呼び出しを行う処理
    suspend fun run() {
            val player = controller.exoPlayer
            player?.let {
                val isPlaying = player.isPlaying
                val currentPositionMs = player.currentPosition
                val currentPosition: Double = currentPositionMs.toDouble() / 1000.0

                if (isPlaying) {
                    val playbackParameters = player.playbackParameters
                    // currentTime計測値の設定( 処理時間考慮 )
                    val playbackSpeed = playbackParameters.speed
                    // Estimates where playback will be by the next tick: e.g. position 5000 ms,
                    // period 100 and speed 2.0 give (5000 + 200) / 1000 = 5.2 s.
                    val playerManageTime: Double =
                        (currentPositionMs + task.period * playbackSpeed) / 1000.0
                    // 終了時間通過確認
                    if (controller.isEndTimeLimit()) {
                        // 終了時間到達
                        val endTime = controller.getMovieEndTime()
                        // Comparing against the predicted time pauses before the next tick would
                        // run past the end, then seeks back to the end exactly.
                        if (endTime <= playerManageTime) {
                            controller.pause(
                                VideoPlayer_Content.PauseCauseType.ReachEnd.action
                            )
                            controller.exoPlayer!!.seekTo((endTime * 1000).toLong())
                        }
                    }
                    // On the first playing tick there is no previous time, so the interval
                    // collapses to the current position.
                    val beforeTime: Double =
                        if (true == task.beforeNull) currentPosition else task.beforeTime
                    task.beforeTime = currentPosition
                    task.beforeNull = false
                    controller.m_parentVideoPlayer.checkPlayerEvent(
                        beforeTime - controller.m_parameter.parseStartTime,
                        currentPosition - controller.m_parameter.parseStartTime,
                        playerManageTime - controller.m_parameter.parseStartTime,
                        playbackSpeed.toDouble()
                    )
                } else {
                    task.beforeTime = currentPosition
                    task.beforeNull = false
                }
                // 現在の再生時間を通知
                controller.m_parentVideoPlayer.sendPlayerTimeCallback(
                    controller.changeCurrentTime(
                        currentPositionMs, true
                    )
                )
            }
    }
}
