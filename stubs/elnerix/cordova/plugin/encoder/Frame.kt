/*
 * Stand-in for the encoder library's frame (elnerix.cordova.plugin.encoder.Frame), which is served
 * by no reachable registry: one raw image with its rotation in degrees, a mirror flag and its
 * android.graphics.ImageFormat.
 */
package elnerix.cordova.plugin.encoder

class Frame(val buffer: ByteArray, val orientation: Int, val flip: Boolean, val format: Int)
