/*
 * Stand-in for the encoder library's video encoder (elnerix.cordova.plugin.encoder.video), which
 * is served by no reachable registry. It compresses nothing: each NV21 frame of the prepared size
 * is handed on unchanged to the client that owns the encoder, and a frame too small for that size,
 * or of another format, is dropped.
 */
package elnerix.cordova.plugin.encoder.video

import android.graphics.ImageFormat
import elnerix.cordova.plugin.encoder.Frame

class VideoEncoder internal constructor(private val output: (Frame) -> Unit) {
    private var width = 0
    private var height = 0

    internal fun prepare(width: Int, height: Int, fps: Int, bitrate: Int): Boolean {
        if (width <= 0 || height <= 0 || fps <= 0 || bitrate <= 0) {
            return false
        }
        // Nothing is compressed, so only the frame size is kept.
        this.width = width
        this.height = height
        return true
    }

    fun inputYUVData(frame: Frame) {
        // An NV21 frame holds a full-size Y plane and interleaved V/U at half size in both axes.
        val size = width * height + ((width + 1) / 2) * ((height + 1) / 2) * 2
        if (width <= 0 || frame.format != ImageFormat.NV21 || frame.buffer.size < size) {
            return
        }
        // Bytes past the NV21 image (a camera's plane buffers can leave some) are not part of it.
        output(if (frame.buffer.size == size) frame else Frame(frame.buffer.copyOf(size), frame.orientation, frame.flip, frame.format))
    }
}
