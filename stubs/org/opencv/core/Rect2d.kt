// Stand-in for org.opencv.core.Rect2d (OpenCV): a rectangle with public double fields, which a
// tracker's update overwrites with the box it found.
package org.opencv.core

class Rect2d(
    @JvmField var x: Double,
    @JvmField var y: Double,
    @JvmField var width: Double,
    @JvmField var height: Double
) {
    override fun toString(): String = "{$x, $y, ${width}x$height}"
}
