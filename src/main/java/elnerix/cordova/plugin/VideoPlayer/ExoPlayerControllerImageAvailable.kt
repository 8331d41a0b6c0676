/*
 * Feeds each grabbed frame to the tracking controller and keeps playback in step with it, calling
 * the tracker's methods by name through reflection. The first call plays the player and starts the
 * tracker once, guarded by m_trackerStart. Each call then adds the frame at the current time, and
 * once the tracker reports its end time passed, it pauses the player and finishes the tracker.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Bitmap

import com.google.android.exoplayer2.ExoPlayer

import kotlin.jvm.internal.Ref

/**
 * トラッキング処理 (Bitmap取得時)
 */
class ExoPlayerControllerImageAvailable(private val controller: ExoPlayerController,private val imageGrab: Ref.ObjectRef<Any>,private val bitmap: Ref.ObjectRef<Bitmap>) {
    suspend fun run() {
            val player: ExoPlayer = controller.exoPlayer ?: return
            val tracker =
                controller.m_parentVideoPlayer.m_trackingController ?: return

            val currentTime = controller.changeCurrentTime(player.currentPosition, false)

            if (!controller.m_trackerStart) {
                controller.m_trackerStart = true
                player.play()
                // メソッドを取得
                val startMethod = tracker.javaClass.getMethod("start")
                // メソッドを呼び出す
                startMethod.invoke(tracker)
            }

            // 実行
            imageGrab.element?.let {
                // Double::class.java is the primitive double type, so the tracker's methods must
                // declare double, not a boxed Double, or getMethod throws NoSuchMethodException.
                tracker.javaClass.getMethod(
                    "addMatInfo",
                    Any::class.java,
                    Bitmap::class.java,
                    Double::class.java
                ).invoke(
                    tracker, it, bitmap.element, currentTime
                )
            }
            val checkEndTimeOverMethod =
                tracker.javaClass.getMethod("checkEndTimeOver", Double::class.java)
            val result = checkEndTimeOverMethod.invoke(
                tracker, currentTime
            ) as Boolean
            if (result) {
                player.pause()
                // 状態が終了する
                val finishMethod =
                    tracker.javaClass.getMethod("finish", Double::class.java)
                finishMethod.invoke(tracker, currentTime)
            }

        }
}
