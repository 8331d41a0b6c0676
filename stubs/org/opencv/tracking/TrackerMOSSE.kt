// Stand-in for org.opencv.tracking.TrackerMOSSE (OpenCV 3.4 tracking module): follows its box the
// way every stand-in Tracker does (patch matching, see Tracker.kt).
package org.opencv.tracking

class TrackerMOSSE private constructor() : Tracker() {

    companion object {
        @JvmStatic
        fun create(): TrackerMOSSE = TrackerMOSSE()
    }
}
