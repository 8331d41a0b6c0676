/*
 * Prepares and launches playback for a URL. Live streams use the URL as given, while other states
 * get a converted URL and parsed start and end times from the file service. These values are
 * written into the controller's parameter object, then createPlayer is called and the controller
 * is marked as booting. Returns true only when conversion succeeded and a controller exists;
 * exceptions are logged and yield false.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import elnerix.cordova.plugin.FileService.CloudFrontSigunature
import elnerix.cordova.plugin.FileService.ConversionPlayInfo
import elnerix.cordova.plugin.FileService.UrlInfo

fun startPlayer(
    urlInfo: UrlInfo,
    starttime: Double,
    endtime: Double,
    movieState: VideoPlayer.MovieStateSimple,
    player: VideoPlayer,
    isOffline: Boolean,
    isAutoCheck: Boolean,
    defaultVolume: Double?,
    defaultCurrentTime: Double?,
    aspect: String?,
    timeout: Double?,
    callbackInterface: ApiCallbackInterface,
): Boolean {
    val functionName = "createPlayer"
    val logHeader =
        Common_Utils.createLogHeader(VideoPlayer.s_ClassName, functionName)
    Log.d(logHeader, "start - [" + Thread.currentThread().name + "] url[" + urlInfo.m_url + "]")
    var result = false
    try {
        var url = ""
        var parseStartTime: Double = starttime
        var parseEndTime: Double = endtime

        var hasError = false
        // Live_LocalCache is not treated as Live here; it goes through conversion with its cache
        // flag set to true.
        if (movieState == VideoPlayer.MovieStateSimple.Live) {
            url = urlInfo.m_url.toString()
        } else {
            val conversion: ConversionPlayInfo? =
                player.m_fileService?.conversionAccessUrl(
                    urlInfo,
                    starttime,
                    endtime,
                    isOffline,
                    movieState == VideoPlayer.MovieStateSimple.Live_LocalCache
                )
            // Null covers both a missing m_fileService and a failed conversion; hasError then
            // skips all player setup.
            if (conversion == null) {
                hasError = true
                Log.e(
                    Common_Utils.createLogHeader(VideoPlayer.s_ClassName, functionName),
                    "error : URL変換に失敗しました"
                )
            } else {
                Log.d(
                    Common_Utils.createLogHeader(VideoPlayer.s_ClassName, functionName),
                    "start player url[" + conversion.newUrl + "]"
                )
                url = conversion.newUrl
                parseStartTime = conversion.parseStartTime
                parseEndTime = conversion.parseEndTime
            }
        }
        if (hasError == false) {
            player.m_recheckFramerate = true
            player.m_targetUrlInfo = urlInfo
            // If m_player is null the function returns false, though m_recheckFramerate and
            // m_targetUrlInfo have already been set.
            val m_player = player.m_player
            if (m_player != null) {
                // Raw start and end times are kept alongside the parsed ones; for Live both pairs
                // hold the same values.
                m_player.m_parameter.startTime = starttime
                m_player.m_parameter.endTime = endtime
                m_player.m_parameter.parseStartTime = parseStartTime
                m_player.m_parameter.parseEndTime = parseEndTime
                m_player.m_parameter.signature = urlInfo.m_signature as CloudFrontSigunature?
                m_player.m_parameter.uri = url
                m_player.m_parameter.movieState = movieState
                m_player.m_parameter.isLive = (movieState == VideoPlayer.MovieStateSimple.Live)
                m_player.m_parameter.isAutoCheck = isAutoCheck
                // A null defaultVolume or timeout keeps the parameter's existing value, while
                // defaultCurrentTime is assigned even when null.
                if (null != defaultVolume) {
                    m_player.m_parameter.defaultVolume = defaultVolume
                }
                m_player.m_parameter.defaultCurrentTime = defaultCurrentTime
                if (null != aspect) {
                    // The match ignores case, so "ResizeAspect" also sets 0; any other aspect
                    // leaves the existing value.
                    if (aspect.lowercase() == "resizeaspect") {
                        m_player.m_parameter.aspect = 0
                    }
                }
                if (null != timeout) {
                    m_player.m_parameter.timeout = timeout
                }
                // createPlayer runs only after every parameter above has been written, and the
                // status is set to booting afterwards.
                m_player.createPlayer()
                m_player.m_startUpStatus = TargetController.StartUpStatus.booting

                player.m_initCallbackInterface = callbackInterface

                result = true
            }
        }
    } catch (e: Exception) {
        Log.e(logHeader, "Exception : " + e)
    } finally {
        Log.d(logHeader, "end [" + result + "]")
    }
    return result
}
