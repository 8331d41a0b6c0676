/*
 * Picks the HLS media segments that overlap the time window in dlParam and downloads them. Given a
 * master playlist, it switches to the first child that is itself a playlist, and returns false if
 * there is none or the input is not a playlist. A segment's start and end times come from a
 * running sum of each child's m_movietime, in iteration order. Each chosen segment gets a cloned
 * parameter with the window cleared. The deferred downloads are then awaited together, and the
 * result is true only when none of them returns false.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log
import kotlinx.coroutines.awaitAll
import elnerix.cordova.plugin.VideoPlayer.Common_Utils
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content

suspend fun FileService.downloadPreloadSegment(
    dlParam: DownloadWorker.DownloadParameter
): Boolean {
    val header = Common_Utils.createLogHeader(FileService.s_ClassName, "downloadPreloadSegment")
    Log.d(header, "start - [${Thread.currentThread().name}]")

    var res = false

    try {
        var url = dlParam.m_urlInfo

        Log.d(header, "target path [${url.m_url}]")

        var bPlayList = false
        if (url.m_fileType == UrlInfo.FileType.PlayList) {
            // プレイリストの場合
            bPlayList = true
            if (url.m_PlaylistType == UrlInfo.PlayListType.MasterPlaylist) {
                // マスタープレイリストの場合
                // チルドレンの時間ありプレイリストを対象にする
                val child = if (VideoPlayer_Content.useHashSet) {
                    // HashSetの場合
                    url.m_childPlayList2.values.find { it.m_fileType == UrlInfo.FileType.PlayList }
                } else {
                    // Listの場合
                    url.m_childPlayList.find { it.m_fileType == UrlInfo.FileType.PlayList }
                }

                // A master playlist with no playlist child leaves bPlayList false, so the function
                // returns false below.
                bPlayList = child != null
                if (child != null) {
                    url = child
                }
            }
        }

        if (!bPlayList) {
            // プレイリストではない
            res = false
            return res
        }

        // 指定された時間に対応するセグメントURL一覧を取得する
        var prevTotalMovieTime = 0.0
        var urllist: ArrayList<UrlInfo> = arrayListOf()
        val childList = if (VideoPlayer_Content.useHashSet) {
            url.m_childPlayList2.values
        } else {
            url.m_childPlayList
        }

        // Example: children of 4, 4 and 4 seconds with a window of 5 to 6. The second child spans
        // 4 to 8, so neither its start nor its end lies in the window, but the last test, 4 <= 5 <
        // 8, selects it. With a window of 5 to 0, the end of 0 means no upper bound, so the second
        // and third children match.
        for (child in childList) {

            var start = prevTotalMovieTime
            var end = prevTotalMovieTime + child.m_movietime

            // セグメントの開始または終了が指定範囲内（終了時間0は上限なし）
            if ((
                        (dlParam.m_startTime <= start)
                                && ((start <= dlParam.m_endTime) || dlParam.m_endTime == 0.0)
                        )
                || (
                        (dlParam.m_startTime <= end)
                                && ((end <= dlParam.m_endTime) || dlParam.m_endTime == 0.0)
                        )
                // or the segment holds the window's start, as when the whole window lies inside it
                || ((start <= dlParam.m_startTime) && (dlParam.m_startTime < end))
            ) {

                // Children of other types are never downloaded, yet their m_movietime still
                // advances the running time.
                if (child.m_fileType == UrlInfo.FileType.Segment) {
                    urllist.add(child)
                }
            }

            prevTotalMovieTime += child.m_movietime
        }

        // An empty selection skips downloading, and the function returns true below.
        if (urllist.size>0) {
            // ダウンロード対象パスあり
            // 同時にダウンロードを行う
            val asyncRes = urllist.map {
                // 同時ダンロードにするため
                // UrlListを１つづつセットしてダウンロードを実行する
                val dlParamBuff = dlParam.clone()

                dlParamBuff.m_urlInfo = it // タイムに対応するパスをのみ
                dlParamBuff.m_startTime = 0.0
                dlParamBuff.m_endTime = 0.0

                return@map m_downloadWorker.download(dlParamBuff)
            }

            // エラーの場合False
            res = !asyncRes.awaitAll().contains(false)
            return res
        }

        res = true

    } catch (e: Exception) {

        Log.e(header, "Exception : " + e)
        return false

    } finally {
        Log.d(header, "end return [" + res + "]")
    }

    return res
}
