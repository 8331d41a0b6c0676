// Stand-in for org.opencv.imgproc.Imgproc (OpenCV): cvtColor with COLOR_YUV2RGB_NV21 (92), the
// conversion the code uses, done with OpenCV's BT.601 coefficients.
package org.opencv.imgproc

import org.opencv.core.CvType
import org.opencv.core.Mat

object Imgproc {

    const val COLOR_YUV2RGB_NV21 = 92

    /**
     * src: one channel, height * 3 / 2 rows (the Y plane, then interleaved V/U at half
     * resolution). dst becomes an RGB matrix of the image size.
     */
    @JvmStatic
    fun cvtColor(src: Mat, dst: Mat, code: Int, dstCn: Int) {
        require(code == COLOR_YUV2RGB_NV21) { "unsupported color conversion $code" }
        require(dstCn == 0 || dstCn == 3) { "unsupported channel count $dstCn" }
        val width = src.cols
        val height = src.rows * 2 / 3
        val yuv = src.data
        val rgb = ByteArray(width * height * 3)
        for (row in 0 until height) {
            val uvRow = width * height + (row / 2) * width
            for (col in 0 until width) {
                val y = maxOf((yuv[row * width + col].toInt() and 0xff) - 16, 0)
                val uvIndex = uvRow + (col / 2) * 2
                val v = (yuv[uvIndex].toInt() and 0xff) - 128
                val u = (yuv[uvIndex + 1].toInt() and 0xff) - 128
                val index = (row * width + col) * 3
                rgb[index] = clamp(1.164 * y + 1.596 * v)
                rgb[index + 1] = clamp(1.164 * y - 0.813 * v - 0.391 * u)
                rgb[index + 2] = clamp(1.164 * y + 2.018 * u)
            }
        }
        dst.create(height, width, CvType.CV_8UC3)
        dst.put(0, 0, rgb)
    }

    private fun clamp(value: Double): Byte = Math.round(value).coerceIn(0L, 255L).toByte()
}
