// Stand-in for org.opencv.core.Mat (OpenCV): an 8-bit matrix of rows x cols pixels with
// interleaved channels, held in a byte array.
package org.opencv.core

class Mat() {

    internal var rows: Int = 0
    internal var cols: Int = 0
    internal var type: Int = CvType.CV_8UC1
    internal var data: ByteArray = ByteArray(0)

    constructor(rows: Int, cols: Int, type: Int) : this() {
        create(rows, cols, type)
    }

    /** Channels per pixel, from the type (8-bit depths only). */
    internal fun channels(): Int = (type shr 3) + 1

    /** Reallocates the matrix, as OpenCV does for an output Mat. */
    internal fun create(rows: Int, cols: Int, type: Int) {
        require(type and 7 == 0) { "only 8-bit matrices are supported" }
        this.rows = rows
        this.cols = cols
        this.type = type
        this.data = ByteArray(rows * cols * ((type shr 3) + 1))
    }

    /** Copies bytes into the matrix from (row, col) onwards; returns the number of bytes written. */
    fun put(row: Int, col: Int, data: ByteArray): Int {
        val offset = (row * cols + col) * channels()
        val count = minOf(data.size, this.data.size - offset)
        System.arraycopy(data, 0, this.data, offset, count)
        return count
    }
}
