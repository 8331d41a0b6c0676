/*
 * Checks whether the playlist range between starttime and endtime is ready to play. Outside live
 * mode, it asks the player's file service whether that range is already downloaded. If not, it
 * builds a fast-priority download request and suspends until that download finishes. Offline and
 * reload flags are derived from the movie state. Any exception is logged and turns the result into
 * false.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log

import elnerix.cordova.plugin.FileService.DownloadWorker
import elnerix.cordova.plugin.FileService.OperationItem
import elnerix.cordova.plugin.FileService.UrlInfo

internal suspend fun VideoPlayer.Companion.preloadCheck(
    urlInfo: UrlInfo,
    movieState: VideoPlayer.MovieState,
    player: VideoPlayer,
    starttime: Double,
    endtime: Double
): Boolean {
    val str_function = Common_Utils.createLogHeader(s_ClassName, "preloadCheck")
    Log.d(
        str_function,
        "start - [${Thread.currentThread().name}] " + "url[${urlInfo.m_url}]"
    )
    var result = false
    // Live playback skips the download check entirely and reports true at once.
    try {
        // ----------------------------------------------------
        // Downloads the needed playlist range.
        // ----------------------------------------------------
        if (movieState != VideoPlayer.MovieState.Live) {
            // Only Offline plays from saved files and fetches nothing.
            val isOffline = (movieState == VideoPlayer.MovieState.Offline)
            // Local-cache playback and auto-checked live playlists reload a stale playlist.
            val isReload = ((movieState == VideoPlayer.MovieState.Live_LocalCache)
                    || (movieState == VideoPlayer.MovieState.AutoCheck && urlInfo.isLivePlaylist()))
            val fileService = player.m_fileService
            // With no file service, result keeps its initial false and nothing is fetched.
            if (fileService != null) {
                result = if (fileService.confirmDownloaded(urlInfo, starttime, endtime)) {
                    // already downloaded.
                    true
                } else {
                    // download the playlist range.
                    val parameter = DownloadWorker.DownloadParameter(
                        _urlInfo = urlInfo,
                        _startTime = starttime,
                        _endTime = endtime,
                        _isOffline = isOffline,
                        _reload = isReload,
                        _priority = OperationItem.Priority.Fast
                    )
                    // The awaited download's boolean outcome becomes the result, so a failed fetch
                    // reports false.
                    fileService.downloadAllPlaylist(parameter).await()
                }
            }
        } else {
            // live
            result = true
        }
    } catch (e: Exception) {
        Log.e(str_function, "Exception : $e")
        // Any failure, including one raised while awaiting the download, reports the range as not
        // ready.
        result = false
    } finally {
        Log.d(str_function, "end [$result]")
    }
    return result
}
