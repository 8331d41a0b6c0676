/*
 * Holds a period, group and format as three private integers.
 */
package elnerix.cordova.plugin.VideoPlayer

class TrackKey(private val period: Int, private val group: Int, private val format: Int)
