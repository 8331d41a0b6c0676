/*
 * After a 500 ms delay, shows the photo indicator on the main thread unless saving has already
 * finished, and records that it was shown in indicatorShow.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

suspend fun savePhoto(
    indicatorShowLock: Mutex,
    savePhotoEnd: Ref.BooleanRef,
    indicatorShow: Ref.BooleanRef,
    player: CameraPlayer
) {
    delay(500)

    // The check and the show both run under indicatorShowLock, so they do not interleave with
    // other code that holds the same lock.
    indicatorShowLock.lock()
    if (!savePhotoEnd.element) {
        indicatorShow.element = true
        CoroutineScope(Dispatchers.Main).async {
            showPhotoIndicator(player)
        }.await()
    }
    indicatorShowLock.unlock()
}
