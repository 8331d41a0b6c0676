/*
 * Preloads one HLS item: it checks the item's map entries, resolves URL info with an optional
 * CloudFront signature, downloads the playlists, and then downloads the segments covering a
 * six-second window from the requested start time. Segments are only attempted once the playlist
 * download succeeds, and each failure is logged and returned as false.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log

import elnerix.cordova.plugin.VideoPlayer.Common_Utils

internal suspend fun FileService.itemLoad(headerString: String, item: Map<String, Any>, cloudFrontSignature: CloudFrontSigunature?): Boolean{
    Log.d(headerString, "testlog preload item start - ["+Thread.currentThread().name+"]")
    //パラメータチェック

    if(item["video_m3u8"] == null || item["time_sec"] == null){
        Log.e(headerString, "パラメータが不足しています")
        return false
    }
    val urlPath =  item["video_m3u8"].toString()
    if(!Common_Utils.isHLS(urlPath)){
        Log.e(headerString, "hls以外は先読みできません")
        return false
    }
    var startTime = item["time_sec"].toString().toDouble()
    if(startTime < 0)
        startTime = 0.0
    var isLive = false
    // If isLive is present, it alone sets the reload flag and this stays false. Only when isLive
    // is absent does isCheckPlaylistType decide whether reloading depends on the playlist being
    // live.
    val isForceListChange = when(item["isLive"]){
        null -> {
            when(item["isCheckPlaylistType"]){
                null -> false
                else -> Common_Utils.toBoolean(item["isCheckPlaylistType"].toString())
            }
        }
        else -> {
            isLive = Common_Utils.toBoolean(item["isLive"].toString())
            false
        }
    }
    Log.d(headerString, "testlog preload item info - url[$urlPath] time[$startTime]")
    val urlInfo = addUrlInfo(urlPath, cloudFrontSignature)
    if (urlInfo == null) {
        Log.e(headerString, "UrlInfo取得失敗")
        return false
    }

    // The reload value is true when a list change is forced and the playlist is live, and
    // otherwise it is isLive. For example, isLive absent, isCheckPlaylistType true and a live
    // playlist gives true.
    val downloadParameter = DownloadWorker.DownloadParameter(
            _urlInfo = urlInfo,
            _reload = when(isForceListChange && urlInfo.isLivePlaylist()){
                true -> true
                else -> isLive
            }
    )

    // 再生リストのプリロード
    var res = downloadAllPlaylist(downloadParameter).await()
    if (res) {
        // セグメントのプリロード
            with(downloadParameter.clone()) {
                // The clone keeps the URL info and reload flag while only the window is set, so
                // time_sec 12.5 gives a window from 12.5 to 18.5.
                m_startTime = startTime
                m_endTime = 6.0 + m_startTime
                res = downloadPreloadSegment(this).await()
            }
    }
    if(!res){
        Log.e(headerString,"ダウンロード失敗")
        return false
    }
    Log.d(headerString, "testlog preload item finish - url[$urlPath] time[$startTime]")
    return true
}
