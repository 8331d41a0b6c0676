/*
 * Downloads files through m_downloadWorker and waits for them to finish, in two suspend extensions
 * on FileService. runDownloadAllPlaylist downloads one playlist. For a master playlist it then
 * clones the parameters for each child playlist and downloads those through downloadAllPlaylist,
 * stopping at the first failure. runDownloadFile resolves a path to a UrlInfo and downloads it at
 * Fast priority. It then reads a stream and size from that UrlInfo and passes the outcome both to
 * a callback and to Ref holders supplied by the caller.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log
import java.io.InputStream
import kotlin.jvm.internal.Ref
import elnerix.cordova.plugin.VideoPlayer.Common_Utils
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content

/**
 * プレイリストと子プレイリストのダウンロード <br> ダウンロードの完了待ち
 *  <p>
 *     マスタープレイリストの場合は子プレイリストを再帰的にダウンロードする。
 *  </p>
 *  @param[dlParam] ダウンロードパラメタ
 *  @return ダウンロードエラー・例外時は false
 */
internal suspend fun FileService.runDownloadAllPlaylist(
    dlParam: DownloadWorker.DownloadParameter
): Boolean {
    val logHeader: String = Common_Utils.createLogHeader(
        FileService.s_ClassName, "downloadAllPlaylist"
    )

    Log.d(logHeader, "start - [${Thread.currentThread().name}]")
    // Only ever set to false; the success paths return true directly, so this value only shows up
    // in the log lines.
    var ret: Boolean = false
    try {
        Log.d(logHeader, "target path [${dlParam.m_urlInfo.m_url}]")

        ///////////////////////////////////////////////////////////////////
        ///　パス１：　ダウンロード処理クライアントにこのURLの受信を依頼
        val ret_p1 = m_downloadWorker.download(dlParam).await()
        // A failed top-level download ends the function before any child playlist is looked at.
        if (ret_p1 == false) {
            Log.e(logHeader, "download error")
            ret = false
            Log.d(logHeader, "end return [${ret}]")
            return ret
        }
        // Media playlists and non-playlist files stop after the single download; only master
        // playlists walk their children.
        if (dlParam.m_urlInfo.m_fileType == UrlInfo.FileType.PlayList
            && dlParam.m_urlInfo.m_PlaylistType == UrlInfo.PlayListType.MasterPlaylist
        ) {
            // The flag picks which child collection is walked, the keyed map m_childPlayList2 or
            // the list m_childPlayList; both branches do the same work.
            if (VideoPlayer_Content.useHashSet) {
                dlParam.m_urlInfo.m_childPlayList2.forEach { (_, childUrlInfo) ->
                    if (childUrlInfo.m_fileType == UrlInfo.FileType.PlayList) {
                        // Each child gets its own clone, so replacing m_urlInfo leaves the
                        // caller's dlParam pointing at the master playlist.
                        val copyDlParam = dlParam.clone()
                        copyDlParam.m_urlInfo = childUrlInfo
                        //再帰
                        val ret_p2 = downloadAllPlaylist(copyDlParam).await()
                        // Children are downloaded one after another, each awaited; the first
                        // failure returns false and the remaining children are skipped.
                        if (ret_p2 == false) {
                            Log.e(logHeader, "download error")
                            ret = false
                            Log.d(logHeader, "end return [${ret}]")
                            return ret
                        }
                        // When the parameters do not save to storage, the function returns true as
                        // soon as the first child playlist succeeds, so later children are not
                        // downloaded here.
                        if (!dlParam.m_isStorageSave) {
                            Log.d(logHeader, "end return [true]")
                            return true
                        }
                    }
                }
            } else {
                for (param: UrlInfo in dlParam.m_urlInfo.m_childPlayList) {
                    if (param.m_fileType == UrlInfo.FileType.PlayList) {
                        val copyDlParam = dlParam.clone()
                        copyDlParam.m_urlInfo = param
                        //再帰
                        val ret_p2 = downloadAllPlaylist(copyDlParam).await()
                        if (ret_p2 == false) {
                            Log.e(logHeader, "download error")
                            ret = false
                            Log.d(logHeader, "end return [${ret}]")
                            return ret
                        }
                        if (!dlParam.m_isStorageSave) {
                            Log.d(logHeader, "end return [true]")
                            return true
                        }
                    }
                }
            }
        }
        Log.d(logHeader, "end return [true]")
        return true
    } catch (e: Exception) {
        // Any Exception, including a coroutine CancellationException, becomes a false result
        // instead of propagating.
        Log.e(logHeader, "Exception : $e")
        Log.d(logHeader, "end return [${false}]")
        return false
    } catch (e: Throwable) {
        // Throwables that are not Exceptions, such as Errors, are logged and rethrown unchanged.
        Log.d(logHeader, "end return [${ret}]")
        throw e
    }
}


/**
 * ファイルのダウンロード要求 <br> ダウンロードの完了待ち
 *  <p>
 *     ダウンロード結果・ストリーム・サイズを completionHandler へ渡す。
 *  </p>
 *  @param[headerString] string ログメッセージ先頭のヘッダ文字列
 *  @param[path] string 対象ファイルフルパス
 *  @param[starttime] Double ファイル開始位置(負の場合は0)
 *  @param[endtime] Double   ファイル終了位置(負の場合は0)
 *  @param[isOffline]　Boolean  オフライン再生フラグ
 *  @param[isReload]　Boolean リロード処理フラグ
 *  @param[completionHandler] function 結果・stream・サイズを受け取るメソッド<br>
 *  @param[result] 結果
 *  @param[resultStream] 結果のストリーム
 *  @param[resultSize] 結果のサイズ
 *  @return なし
 */
internal suspend fun FileService.runDownloadFile(
    headerString: String,
    path: String,
    starttime: Double,
    endtime: Double,
    isOffline: Boolean,
    isReload: Boolean,
    completionHandler: (Boolean, InputStream?, Long) -> Unit,
    result: Ref.BooleanRef,
    resultStream: Ref.ObjectRef<InputStream?>,
    resultSize: Ref.LongRef
) {
    Log.d(
        headerString,
        "start - [${Thread.currentThread().name}] path[${path}]"
    )
    try {

        // Negative or NaN times become 0.0, since NaN >= 0 is false; for example, starttime -1.5
        // and endtime 12.0 give 0.0 and 12.0.
        var _startTime = Double.NaN
        var _endTime = Double.NaN

        if (starttime >= 0) {
            _startTime = starttime
        } else {
            _startTime = 0.0
        }
        if (endtime >= 0) {
            _endTime = endtime
        } else {
            _endTime = 0.0
        }

        ///////////////////////////////////////////////////////////////////
        /// パス１：　ダウンロード処理クライアントにこのURLの受信を依頼
        val urlInfo = m_downloadWorker.getUrlInfo(
            path, null, false, false,
            true
        )
        // Without a UrlInfo nothing is downloaded, and the handler receives whatever values the
        // Ref holders already carried.
        if (urlInfo == null) {
            Log.e(headerString, "missing UrlInfo")
            ////  パス２未実行のため値はデフォルトのまま
            completionHandler(result.element, resultStream.element, resultSize.element)
            Log.d(headerString, "end return [${result.element}]")
            return
        }


        // Only the resolved UrlInfo, the clamped times and the offline and reload flags vary per
        // call; the request always goes in at Fast priority.
        val dlParam = DownloadWorker.DownloadParameter(
            null,
            null,
            urlInfo,
            _startTime,
            _endTime,
            false,
            null,
            null,
            isOffline,
            isReload,
            OperationItem.Priority.Fast
        )

        val ret_p1 = m_downloadWorker.download(dlParam).await()

        // On failure the Ref holders are left untouched, so the caller's defaults reach the
        // handler.
        if (ret_p1 == false) {
            Log.e(headerString, "download error")
            ////  パス２未実行のため値はデフォルトのままとする
            completionHandler(result.element, resultStream.element, resultSize.element)
        } else {
            /////////////////////////////////////////////////////////////////
            // パス２。
            // 取得したUrlInfoからストリームとサイズを取得
            result.element = true
            // The stream (first) and size (second) are read from the downloaded UrlInfo for the
            // same clamped range.
            val ret_p2 = urlInfo.getStream(_startTime, _endTime)
            resultStream.element = ret_p2.first
            resultSize.element = ret_p2.second
            completionHandler(result.element, resultStream.element, resultSize.element)
        }
        Log.d(headerString, "end return [${result.element}]")
    } catch (e: Exception) {
        Log.e(headerString, "Exception : $e")
        ////  return [false]を返す場合(throw抜け先)の処理
        result.element = false
        // If anything in the try throws, for example getStream after result was set true, the
        // holders are reset to false, null and 0 and the handler gets them; this is a second call
        // if the handler itself threw.
        resultStream.element = null
        resultSize.element = 0

        completionHandler(result.element, resultStream.element, resultSize.element)
        Log.d(headerString, "end return [${result.element}]")
    } catch (e: Throwable) {
        Log.d(headerString, "end return [${result.element}]")
        throw e
    }
}
