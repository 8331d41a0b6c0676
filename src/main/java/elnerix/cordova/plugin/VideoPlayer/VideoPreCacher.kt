/*
 * Contract for pre-caching a video URI from a position, defaulting to 0.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.net.Uri

interface VideoPreCacher {
    fun preCache(uri: Uri, position: Long = 0)
}
