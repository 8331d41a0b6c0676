/*
 * Stand-in for the encoder library's NV21 helpers (elnerix.cordova.plugin.encoder.utils.yuv),
 * which are served by no reachable registry. Converts between NV21 (a full Y plane followed by
 * interleaved V and U at half resolution) and ARGB pixels with the BT.601 video-range formulas.
 */
package elnerix.cordova.plugin.encoder.utils.yuv

import android.graphics.Bitmap

object NV21Utils {

    @JvmStatic
    fun toARGB(yuv: ByteArray, width: Int, height: Int): IntArray {
        val argb = IntArray(width * height)
        val frameSize = width * height
        val chromaRow = ((width + 1) / 2) * 2
        for (j in 0 until height) {
            val uvRow = frameSize + (j / 2) * chromaRow
            for (i in 0 until width) {
                val y = (yuv[j * width + i].toInt() and 0xff) - 16
                val uv = uvRow + (i / 2) * 2
                val v = (yuv[uv].toInt() and 0xff) - 128
                val u = (yuv[uv + 1].toInt() and 0xff) - 128
                val c = 298 * (if (y < 0) 0 else y)
                val r = clamp((c + 409 * v + 128) shr 8)
                val g = clamp((c - 100 * u - 208 * v + 128) shr 8)
                val b = clamp((c + 516 * u + 128) shr 8)
                argb[j * width + i] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return argb
    }

    @JvmStatic
    fun getNV21(width: Int, height: Int, bitmap: Bitmap): ByteArray {
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        val frameSize = width * height
        val chromaRow = ((width + 1) / 2) * 2
        val yuv = ByteArray(frameSize + chromaRow * ((height + 1) / 2))
        for (j in 0 until height) {
            for (i in 0 until width) {
                val pixel = argb[j * width + i]
                val r = (pixel shr 16) and 0xff
                val g = (pixel shr 8) and 0xff
                val b = pixel and 0xff
                yuv[j * width + i] = clamp(((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                // One V/U pair per 2x2 block, taken from its top-left pixel.
                if (j % 2 == 0 && i % 2 == 0) {
                    val uv = frameSize + (j / 2) * chromaRow + i
                    yuv[uv] = clamp(((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                    yuv[uv + 1] = clamp(((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
        return yuv
    }

    private fun clamp(value: Int): Int = if (value < 0) 0 else if (value > 255) 255 else value
}
