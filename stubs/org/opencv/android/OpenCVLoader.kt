// Stand-in for org.opencv.android.OpenCVLoader (OpenCV for Android, 3.4-style API; no reachable
// registry serves it). The stand-in's OpenCV classes are plain JVM code, so there is no native
// library to load and initialisation always succeeds.
package org.opencv.android

object OpenCVLoader {

    @JvmStatic
    fun initDebug(): Boolean {
        return true
    }
}
