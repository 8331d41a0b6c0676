// Stand-in for org.opencv.tracking.Tracker (OpenCV 3.4 tracking module). Every tracker kind of the
// stand-in follows its box the same way: init keeps the first frame's patch under the box (grey
// values); each update looks for that patch near the box's last place in the new frame (smallest
// sum of absolute differences) and writes the box found into the given Rect2d. When even the best
// match differs too much, the target counts as lost: update returns false and the box gets a
// negative size.
package org.opencv.tracking

import org.opencv.core.Mat
import org.opencv.core.Rect2d

abstract class Tracker {

    companion object {
        /** Mean grey difference per pixel above which the patch counts as lost. */
        private const val LOST_DIFFERENCE = 40.0
        /** Smallest search distance in pixels around the last place. */
        private const val MIN_SEARCH = 16
        /** At most about this many patch pixels are compared per candidate place. */
        private const val MAX_SAMPLES = 1024
    }

    private var template: IntArray? = null
    private var templateW = 0
    private var templateH = 0
    // Patch position in the frame and the box's offset from it (the patch is the box clipped to
    // the first frame).
    private var patchX = 0
    private var patchY = 0
    private var boxOffsetX = 0.0
    private var boxOffsetY = 0.0
    private var boxW = 0.0
    private var boxH = 0.0

    fun init(image: Mat, boundingBox: Rect2d): Boolean {
        val grey = grey(image)
        val left = maxOf(Math.round(boundingBox.x).toInt(), 0)
        val top = maxOf(Math.round(boundingBox.y).toInt(), 0)
        val right = minOf(Math.round(boundingBox.x + boundingBox.width).toInt(), image.cols)
        val bottom = minOf(Math.round(boundingBox.y + boundingBox.height).toInt(), image.rows)
        if (right <= left || bottom <= top) {
            template = null
            return false
        }
        templateW = right - left
        templateH = bottom - top
        template = IntArray(templateW * templateH) { grey[(top + it / templateW) * image.cols + left + it % templateW] }
        patchX = left
        patchY = top
        boxOffsetX = boundingBox.x - left
        boxOffsetY = boundingBox.y - top
        boxW = boundingBox.width
        boxH = boundingBox.height
        return true
    }

    fun update(image: Mat, boundingBox: Rect2d): Boolean {
        val patch = template ?: return lost(boundingBox)
        val grey = grey(image)
        val step = maxOf(1, Math.ceil(Math.sqrt(templateW * templateH / MAX_SAMPLES.toDouble())).toInt())
        val search = maxOf(MIN_SEARCH, maxOf(templateW, templateH) / 2)
        var bestSum = Long.MAX_VALUE
        var bestX = patchX
        var bestY = patchY
        var samples = 0
        for (y in maxOf(0, patchY - search)..minOf(image.rows - templateH, patchY + search)) {
            for (x in maxOf(0, patchX - search)..minOf(image.cols - templateW, patchX + search)) {
                var sum = 0L
                var count = 0
                var ty = 0
                while (ty < templateH && sum <= bestSum) {
                    val rowBase = (y + ty) * image.cols + x
                    val templateBase = ty * templateW
                    var tx = 0
                    while (tx < templateW) {
                        sum += Math.abs(grey[rowBase + tx] - patch[templateBase + tx])
                        count++
                        tx += step
                    }
                    ty += step
                }
                // Nearer places win ties, so a still target keeps its box.
                if (sum < bestSum || (sum == bestSum && distance(x, y) < distance(bestX, bestY))) {
                    bestSum = sum
                    bestX = x
                    bestY = y
                    samples = count
                }
            }
        }
        if (samples == 0 || bestSum.toDouble() / samples > LOST_DIFFERENCE) {
            return lost(boundingBox)
        }
        patchX = bestX
        patchY = bestY
        boundingBox.x = patchX + boxOffsetX
        boundingBox.y = patchY + boxOffsetY
        boundingBox.width = boxW
        boundingBox.height = boxH
        return true
    }

    private fun distance(x: Int, y: Int): Int = Math.abs(x - patchX) + Math.abs(y - patchY)

    private fun lost(boundingBox: Rect2d): Boolean {
        boundingBox.width = -1.0
        boundingBox.height = -1.0
        return false
    }

    /** Grey value (0..255) of every pixel: RGB by the BT.601 weights, one channel as it is. */
    private fun grey(image: Mat): IntArray {
        val channels = image.channels()
        val data = image.data
        return IntArray(image.rows * image.cols) {
            val index = it * channels
            if (channels < 3) {
                data[index].toInt() and 0xff
            } else {
                ((data[index].toInt() and 0xff) * 299 + (data[index + 1].toInt() and 0xff) * 587 + (data[index + 2].toInt() and 0xff) * 114) / 1000
            }
        }
    }
}
