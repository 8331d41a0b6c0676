/*
 * Comparator that orders views by ascending z.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.comparisons.compareValues

class OnTouchCompareByZ<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        // Both arguments must be CustomRelativeLayout instances, or the casts fail.
        return compareValues(
            (o as ViewController.CustomRelativeLayout).z,
            (o1 as ViewController.CustomRelativeLayout).z
        )
    }
}
