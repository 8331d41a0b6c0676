/*
 * Downloads a single HLS segment through m_downloadWorker and suspends until the result arrives.
 * Only a UrlInfo of type Segment is accepted. A different type, a download that reports false, or
 * an exception gives false.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log
import elnerix.cordova.plugin.VideoPlayer.Common_Utils

suspend fun FileService.downloadSegment(
    dlParam: DownloadWorker.DownloadParameter
): Boolean {
    val header = Common_Utils.createLogHeader(FileService.s_ClassName, "downloadSegment")
    Log.d(header, "start - [${Thread.currentThread().name}]")

    var res = false

    try {
        val url = dlParam.m_urlInfo

        if (url.m_fileType == UrlInfo.FileType.Segment) {
            Log.d(header, "target path [${url.m_url}]")

            val asyncRes = m_downloadWorker.download(dlParam)
            // If await throws, res stays false, so the finally log still reports false.
            res = asyncRes.await()

            if (res) {
                // ダウンロード成功
                return true
            } else {
                Log.e(header, "ダウンロードに失敗しました")
                return false
            }
        }

        Log.e(header, "not Segment")

        res = false
        return res

    } catch (e: Exception) {

        Log.e(header, "Exception : " + e)
        return false

    } finally {
        Log.d(header, "end return [" + res + "]")
    }
}
