/*
 * Finds the total duration of an HLS stream from its URL and signature pairs, returning a success
 * flag with the seconds. It checks the URL is HLS, builds a signature with
 * CloudFrontSigunature.create_toArray, and registers the parsed URL with addUrlInfo. It then
 * downloads the playlists with downloadAllPlaylist and reads urlInfo.getDuration. Any step that
 * fails or throws returns false with 0.0.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log
import elnerix.cordova.plugin.VideoPlayer.Common_Utils

// 動画の時間を取得する
suspend fun FileService.getMovieDuration(
    strUrl: String,
    strSignaturePairs: List<Map<String, Any>>?
): Pair<Boolean, Double> {
    val header = Common_Utils.createLogHeader(FileService.s_ClassName, "getMovieDuration")
    Log.d(header, "start - [${Thread.currentThread().name}]")
    var res = false
    var duration = 0.0

    try {

        if (!Common_Utils.isHLS(strUrl)) {
            Log.e(header, "urlがHLSではありません")
            return Pair(false, duration)
        }

        // 認証情報の作成
        val signature = CloudFrontSigunature.create_toArray(strSignaturePairs)
        if (signature == null) {
            Log.e(header, "認証情報の作成に失敗しました")
            return Pair(false, duration)
        }

        // プレイリストURL分解
        // 分解データの登録
        val urlInfo = addUrlInfo(strUrl, signature)
        if (urlInfo == null) {
            Log.e(header, "UrlInfoの作成に失敗しました")
            return Pair(false, duration)
        }

        // プレイリストの解析
        var dlParam = DownloadWorker.DownloadParameter(
            _urlInfo = urlInfo
        )

        // getDuration is reached only after this download reports success.
        res = downloadAllPlaylist(dlParam).await()
        if (!res) {
            Log.e(header, "ダウンロードに失敗しました")
            return Pair(false, duration)
        }

        // A playlist whose duration cannot be determined is a failure.
        urlInfo.getDuration().apply {
            res = first
            if (first) {
                // 時間取得OK
                duration = second
            }
        }

        // When getDuration fails, duration keeps its initial 0.0 and res is false.
        return Pair(res, duration)

    } catch (e: Exception) {

        Log.e(header, "Exception : " + e)
        res = false
        return Pair(false, duration)

    } finally {
        Log.d(header, "end [" + res + "]")
    }
}
