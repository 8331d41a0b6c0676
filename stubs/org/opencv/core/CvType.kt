// Stand-in for org.opencv.core.CvType (OpenCV): the 8-bit matrix types, with OpenCV's values
// (type = depth + (channels - 1) * 8, depth CV_8U = 0).
package org.opencv.core

object CvType {
    const val CV_8UC1: Int = 0
    const val CV_8UC3: Int = 16
}
