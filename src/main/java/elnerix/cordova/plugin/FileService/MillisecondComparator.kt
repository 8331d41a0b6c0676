/*
 * Orders maps ascending by their Long "millisecond" entry.
 */
package elnerix.cordova.plugin.FileService

import kotlin.comparisons.compareValues

/**
 * Compares maps by their "millisecond" value.
 */
internal class MillisecondComparator : Comparator<MutableMap<String, Any>> {
    override fun compare(o1: MutableMap<String, Any>, o2: MutableMap<String, Any>): Int {
        // The cast fails if either map lacks that key.
        return compareValues(o1["millisecond"] as Long, o2["millisecond"] as Long)
    }
}
