/*
 * Parses an HLS playlist file belonging to a UrlInfo and rewrites its URI lines so a local server
 * can serve them. The file is read into the shared `lines` list. The list is cut into line ranges,
 * and each range is scanned in its own coroutine on Dispatchers.Default. Each scan collects
 * PlaylistParseCollection entries that carry the replacement text for a line. The first pass
 * writes these entries back into the file and registers child UrlInfo entries while holding
 * m_mutexUrlInfo. A later pass can reuse the same lines to build a separate playlist cut to a
 * start and end time. The flags isPlaylist and isMasterPlaylist are shared by every range scan,
 * and the final checks read them once all scans have been awaited.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import elnerix.cordova.plugin.FileService.DownloadWorker.PlaylistParseCollection
import elnerix.cordova.plugin.LocalServer.LocalServer_Content
import elnerix.cordova.plugin.VideoPlayer.Common_Utils
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content

    /* プレイリスト解析 */
    suspend fun DownloadWorker.parsePlaylist(
        urlInfo: UrlInfo,
        isReload: Boolean,
        starttime: Double,
        endtime: Double,
        isOffline: Boolean
    ): Boolean {

        val s_funcName = "parsePlaylist"
        // Log tag built from the worker class name and this function name; every message below
        // uses it.
        val s_LOG = Common_Utils.createLogHeader(DownloadWorker.s_ClassName, s_funcName)

        Log.d(s_LOG, "start - [" + Thread.currentThread().name + "] url[" + urlInfo.m_url + "]")

        // Set just before m_mutexUrlInfo is locked and cleared after the unlock, so the finally
        // block unlocks only when an early return or exception leaves the mutex held.
        var locked = false
        // Becomes true after the first parse pass completes, so a later call to
        // getPlaylistParseCollection reuses the in-memory lines instead of reading the file again.
        var isGetLine = false
        // Set by any #EXTINF entry (media playlist); isMasterPlaylist is set by stream-inf
        // entries; if both end up true the playlist is rejected as ambiguous.
        var isPlaylist = false
        var isMasterPlaylist = false
        // Ensures only the first #EXT-X-PLAYLIST-TYPE tag is inspected.
        var isPlaylistTypeChack = false

        // Shared by all range scans; they only read it, and entries are written back after every
        // scan has finished.
        var lines = mutableListOf<String>()

        // Sum of #EXTINF durations, stored as m_movietime for media playlists.
        var totalTime = 0.0

        // SLに関する解析(タイムキャッシュ以前の処理)
        fun  startLineThread(threadItem : CollectionMultiThreadOne, urlDirectory: String, addQuery: String): Deferred<Boolean> = CoroutineScope(
            Dispatchers.Default).async {

            // Scans lines from startLine up to endLine, skipping non-tag lines, and appends
            // entries to this range's own collection, so entries stay in file order within a
            // range; returns false after marking urlInfo as failed on the first bad line.
            var i = threadItem.startLine
            while (i < threadItem.endLine) {

                val targetParse = lines[i]
                if (!targetParse.startsWith("#")) {
                    i ++
                    continue
                }

                // SL
                if (!isPlaylist && targetParse.startsWith("#EXT-X-STREAM-INF")) {
                    // The variant URI is the line after the tag, so i moves onto it; the entry
                    // keeps the tag line i-1 as start and i as end and change line, e.g. tag at 10
                    // and URI at 11 give (10, 11, 11).
                    i ++
                    if (i < lines.size) {
                        val nextParse = lines[i]
                        val fileType = Common_Utils.checkMovieType(nextParse)
                        // checkMovieType returning Any means the URI is not an accepted file type,
                        // which fails the whole parse.
                        if (fileType == UrlInfo.FileType.Any) {
                            Log.e( s_LOG, "error NG FileName line[" + nextParse + "][" + urlInfo.m_filePath + "]" )
                            urlInfo.setStatus(UrlInfo.Status.Failure)
                            return@async false
                        }
                        isMasterPlaylist = true
                        var fullUrl = nextParse
                        // A relative URI is turned into a full URL from the playlist's own
                        // directory plus the file name that getUrlFileName extracts from the
                        // decoded URI.
                        if (!Common_Utils.isUrlAbsolutePath(fullUrl)) {
                            fullUrl = urlDirectory + Common_Utils.getUrlFileName(Common_Utils.urlDecode(fullUrl))
                        }
                        var queryUrl = fullUrl
                        // In old-file-name mode only the file name is written; otherwise the full
                        // URL is URL-encoded; both forms then get the shared query appended.
                        if (FileService_Content.isOldFileName || urlInfo.m_isOldType) {
                            queryUrl = Common_Utils.getUrlFileName(queryUrl)
                        } else {
                            queryUrl = Common_Utils.urlEncode(queryUrl)
                        }
                        queryUrl += addQuery
                        // queryUrl replaces the URI line in the file, while fullUrl is kept for
                        // looking up the child UrlInfo.
                        threadItem.collection.add(PlaylistParseCollection(i - 1, i, i, queryUrl, nextParse, fullUrl, 0.0, UrlInfo.PlayListTagType.EXT_X_STREAM_INF, fileType))
                    }
                }
                // #EXT-X-I-FRAME-STREAM-INF
                else if (!isPlaylist && targetParse.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                    // Attributes are split on commas and reassembled one by one, with only the URI
                    // attribute replaced.
                    val attributeArray = targetParse.split(',')
                    var rebuildPart = ""
                    var fullUrl = ""
                    var nextParse = ""
                    // 既定値
                    var fileType = UrlInfo.FileType.Any
                    var isUrlUpdate = false
                    for (elm in attributeArray) {
                        if (elm.startsWith("URI")) {
                            // substring(4) drops the leading "URI=" and trim removes the quotes,
                            // e.g. URI="iframe.m3u8" gives iframe.m3u8.
                            val url = elm.substring(4).trim('"')
                            nextParse = url
                            fileType = Common_Utils.checkMovieType(url)
                            if (fileType == UrlInfo.FileType.Any) {
                                Log.e(s_LOG, "error NG FileName line[" + lines[i] + "][" + urlInfo.m_filePath + "]")
                                urlInfo.setStatus(UrlInfo.Status.Failure)
                                return@async false
                            }
                            fullUrl = url
                            if (!Common_Utils.isUrlAbsolutePath(fullUrl)) {
                                fullUrl = urlDirectory + Common_Utils.getUrlFileName(Common_Utils.urlDecode(fullUrl))
                            }
                            var queryUrl = fullUrl
                            if (FileService_Content.isOldFileName || urlInfo.m_isOldType) {
                                queryUrl = Common_Utils.getUrlFileName(queryUrl)
                            } else {
                                queryUrl = Common_Utils.urlEncode(queryUrl)
                            }
                            queryUrl += addQuery
                            // Every rebuilt attribute ends with a comma; the trailing comma is cut
                            // off when the entry is stored.
                            val rebuildElm = "URI=\"$queryUrl\","
                            rebuildPart += rebuildElm

                            isMasterPlaylist = true
                            isUrlUpdate = true

                        } else {
                            rebuildPart += "$elm,"
                        }
                    }

                    // The line is recorded only if a URI attribute was found; otherwise it stays
                    // unchanged.
                    if (isUrlUpdate) {
                        // #EXT-X-I-FRAME-STREAM-INF収集処理
                        threadItem.collection.add(PlaylistParseCollection(i, i, i, rebuildPart.substring(0, rebuildPart.length - 1), nextParse, fullUrl, 0.0, UrlInfo.PlayListTagType.EXT_X_I_FRAME_STREAM_INF, fileType))
                    }
                }
                // #EXTINF
                else if (!isMasterPlaylist && targetParse.startsWith("#EXTINF")) {

                    // The duration comes after the first colon and before the first comma, e.g.
                    // "#EXTINF:9.009," gives 9.009.
                    val parts = targetParse.split(':')
                    if (parts.size < 2) {
                        Log.e(s_LOG, "error #EXTINF time line[" + targetParse + "][" + urlInfo.m_filePath + "]")
                        urlInfo.setStatus(UrlInfo.Status.Failure)
                        return@async false
                    }
                    var timeString = parts[1]
                    val timeParts = timeString.split(',')
                    val time = timeParts[0].toDoubleOrNull()
                    if (time == null) {
                        Log.e(s_LOG, "error #EXTINF time line[" + targetParse + "][" + urlInfo.m_filePath + "]")
                        urlInfo.setStatus(UrlInfo.Status.Failure)
                        return@async false
                    }

                    // The segment URI is the first non-tag line after #EXTINF; tag lines in
                    // between are skipped but stay inside the entry's start-to-end range.
                    var j = i + 1
                    while (j < lines.size) {
                        val nextParse = lines[j]
                        if (nextParse.startsWith("#")) {
                            j ++
                            continue
                        }
                        var fullUrl = nextParse
                        if (!Common_Utils.isUrlAbsolutePath(fullUrl)) {
                            fullUrl = urlDirectory + Common_Utils.getUrlFileName(Common_Utils.urlDecode(fullUrl))
                        }
                        var queryUrl = fullUrl
                        if (FileService_Content.isOldFileName || urlInfo.m_isOldType) {
                            queryUrl = Common_Utils.getUrlFileName(queryUrl)
                        } else {
                            queryUrl = Common_Utils.urlEncode(queryUrl)
                        }
                        // Segment lines get no addQuery and are always typed Segment.
                        threadItem.collection.add(PlaylistParseCollection(i, j, j, queryUrl, nextParse, fullUrl, time, UrlInfo.PlayListTagType.EXTINF, UrlInfo.FileType.Segment))
                        isPlaylist = true
                        break
                    }
                    // i moves to the URI line, and the increment below resumes after it; if no URI
                    // follows, j equals lines.size and the scan ends.
                    i = j
                }
                // #EXT-X-PLAYLIST-TYPE
                else if (!isMasterPlaylist && !isPlaylistTypeChack && targetParse.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                    isPlaylistTypeChack = true
                    // Only EVENT is recorded; any other type leaves m_extXPlaylistType as it was.
                    if (targetParse.contains("EVENT")) {
                        urlInfo.m_extXPlaylistType = UrlInfo.ExtXPlaylistType.EVENT
                    }
                }
                i++
            }
            return@async true
        }

        // Loads and validates the lines if needed, builds the query suffix, splits the lines into
        // ranges, runs startLineThread on each and joins their entries in range order; returns
        // false with an empty list on any failure.
        fun  getPlaylistParseCollection(starttime: Double = 0.0, endtime: Double = 0.0): Deferred< Pair<Boolean, List<PlaylistParseCollection>> > = CoroutineScope(
            Dispatchers.Default).async {

            var result = mutableListOf<PlaylistParseCollection>()

            if (!isGetLine) {
                // ファイルを読み込む
                if (VideoPlayer_Content.debugLog) {
                    Log.d(s_LOG, "speed check ---- step_ex_1 ---- [" + urlInfo.m_url + "]")
                }
                // getFileString yields a success flag and the file's lines.
                val fileRead = urlInfo.getFileString()
                if (!fileRead.first) {
                    Log.e(s_LOG, "error read file [" + urlInfo.m_filePath + "]")
                    urlInfo.setStatus(UrlInfo.Status.Failure)
                    return@async Pair(false, result)
                }
                lines = fileRead.second
                if (VideoPlayer_Content.debugLog) {
                    Log.d(s_LOG, "speed check ---- step_ex_2 ---- [" + urlInfo.m_url + "]")
                }
                if (lines.size <= 0) {
                    Log.e(s_LOG, "error non text [" + urlInfo.m_filePath + "]")
                    urlInfo.setStatus(UrlInfo.Status.Failure)
                    return@async Pair(false, result)
                }
                // A valid playlist must start with #EXTM3U.
                if (!lines[0].startsWith("#EXTM3U")) {
                    Log.e(s_LOG, "error not exist #EXTM3U [" + urlInfo.m_filePath + "]")
                    urlInfo.setStatus(UrlInfo.Status.Failure)
                    return@async Pair(false, result)
                }
            }

            if (VideoPlayer_Content.debugLog) {
                Log.d(s_LOG, "speed check ---- step_ex_3 ---- [" + urlInfo.m_url + "]")
            }

            // 時間前の場合はプレイリストのurl
            val urlDirectory = Common_Utils.getUrlDirectory(urlInfo.m_url)
            // Builds the query for rewritten playlist URIs, e.g. starttime 10, endtime 0,
            // isOffline false and isReload true give "?<starttime>=10.0&<isReload>=true", with the
            // parameter names taken from LocalServer_Content.Query.
            var addQuery = ""
            if (starttime > 0) {
                if (addQuery.length > 0) {
                    addQuery += "&"
                }
                addQuery += "${LocalServer_Content.Query.starttime}=" + starttime
            }
            if (endtime > 0) {
                if (addQuery.length > 0) {
                    addQuery += "&"
                }
                addQuery += "${LocalServer_Content.Query.endtime}=" + endtime
            }
            // The offline flag and the reload flag are mutually exclusive in the query; offline
            // wins.
            if (isOffline) {
                if (addQuery.length > 0) {
                    addQuery += "&"
                }
                addQuery += "${LocalServer_Content.Query.isoffline}=true"
            } else {
                if (isReload) {
                    if (addQuery.length > 0) {
                        addQuery += "&"
                    }
                    addQuery += "${LocalServer_Content.Query.isReload}=true"
                }
            }
            if (addQuery.length > 0) {
                addQuery = "?" + addQuery
            }

            var needThread = false
            var parseItems : MutableList<CollectionMultiThreadOne> = mutableListOf()
            // スレッド解析が必要かチェック
            if (lines.size > 100) {
                for (elm in lines) {
                    if (elm.startsWith("#EXTINF")) {
                        needThread = true
                        break
                    }
                }
            }

            // スレッド解析準備
            if (needThread) {
                // Each split point starts a quarter of the lines past the previous one and is
                // pushed forward to the next #EXTINF line, so a segment tag and its URI never
                // straddle two ranges; e.g. with 400 lines, ranges begin near 0, 100, 200 and 300,
                // and at most four ranges result.
                val threadItemCnt = lines.size / 4
                var s = 0
                var e = threadItemCnt
                var i = 0
                while (true) {
                    i ++
                    while (e < lines.size) {
                        if (lines[e].startsWith("#EXTINF")) {
                            break
                        }
                        e ++
                    }
                    parseItems.add(CollectionMultiThreadOne(s, e))
                    // If a split point runs off the end, the range just added already reaches
                    // lines.size and splitting stops early with fewer ranges.
                    if (e < lines.size && i < 3) {
                        s = e
                        e += threadItemCnt
                        continue
                    }
                    if (e < lines.size) {
                        parseItems.add(CollectionMultiThreadOne(e, lines.size))
                    }
                    break
                }
            } else {
                parseItems.add(CollectionMultiThreadOne(0, lines.size))
            }

            // SL解析
            val jobs = parseItems.map { threadOne ->
                startLineThread(threadOne, urlDirectory, addQuery)
            }
            // awaitAll waits for every range; if any coroutine throws, awaitAll throws and the
            // outer catch returns false.
            val results = jobs.awaitAll()
            // 上記処理でどれか一個でも失敗したらエラー
            for (istrue in results) {
                if (!istrue) {
                    return@async Pair(false, result)
                }
            }

            // 解析結果を取得
            for (parseItem in parseItems) {
                result.addAll(parseItem.collection)
            }

            if (VideoPlayer_Content.debugLog) {
                Log.d(s_LOG, "speed check ---- step_ex_4 ---- [" + urlInfo.m_url + "]")
            }

            Pair(true, result)
        }

        try {

            if (VideoPlayer_Content.debugLog) {
                Log.d(s_LOG, "speed check ---- step1 ---- [" + urlInfo.m_url + "]")
            }

            // ローカルサーバー側に上げるプレイリストのみ抜き出していく
            if (urlInfo.m_fileType == UrlInfo.FileType.PlayList && m_parentFileService.m_useLocalServer) {

                // プレイリストの解析済みチェック
                // プレイリストの初回解析時もしくは強制更新ではない
                // かつ
                // ローカルサーバー側に上げるプレイリストのみ
                if (!(urlInfo.m_parsePlaylist && !isReload)) {

                    // スレッド解析
                    val peekResult = getPlaylistParseCollection()
                    val ret = peekResult.await()
                    if (!ret.first) {
                        return@parsePlaylist false
                    }
                    val collection = ret.second

                    if (VideoPlayer_Content.debugLog) {
                        Log.d(s_LOG, "speed check ---- step2 ---- [" + urlInfo.m_url + "]")
                    }

                    // A file with both variant tags and #EXTINF segments cannot be classified and
                    // is rejected.
                    if (isPlaylist && isMasterPlaylist) {
                        Log.e( s_LOG, "error master プレイリストか normalプレイリストか判断がつきませんでした[" + urlInfo.m_filePath + "]" )
                        urlInfo.setStatus(UrlInfo.Status.Failure)
                        return@parsePlaylist false
                    }

                    // 最後に内容がすべて揃っているこの状態で収集したものをすべてプレイリスト自体に書き戻し
                    for (elm in collection) {
                        // Each entry replaces its change line; non-#EXTINF entries add 0.0 to
                        // totalTime.
                        lines[elm.m_changeLineNum] = elm.m_changeLineString
                        totalTime += elm.m_time
                    }

                    val source = lines.joinToString("\n")

                    // The rewritten text replaces the file on disk before children are registered.
                    if (!urlInfo.overwriteFile(source)) {
                        Log.e( s_LOG, "error ファイルの上書きに失敗押しました[" + urlInfo.m_filePath + "]" )
                        urlInfo.setStatus(UrlInfo.Status.Failure)
                        return@parsePlaylist false
                    }

                    if (VideoPlayer_Content.debugLog) {
                        Log.d(s_LOG, "speed check ---- step3 ---- [" + urlInfo.m_url + "]")
                    }

                    // プレイリストに紐づく個別プレイリストの収集が終わったらプレイリストを最後まで収集したかどうかのフラグをたてる
                    locked = true
                    // Holds m_mutexUrlInfo while child lists, counters and flags on urlInfo are
                    // updated.
                    m_mutexUrlInfo.lock()

                    // 同期を取る
                    if ( ! VideoPlayer_Content.useHashSet ) {
                        // Only entries from m_lastChilePlaylistCount onward are registered, so a
                        // reload adds just the entries beyond those counted before; a null lookup
                        // aborts, and the finally block releases the mutex.
                        for (i in urlInfo.m_lastChilePlaylistCount until collection.size) {
                            val elm = collection[i]
                            val childUrl = getUrlInfo(elm.m_fullUrl, urlInfo.m_signature, true, false, false, urlInfo.m_isOldType, true)
                            if (childUrl == null) {
                                return@parsePlaylist false
                            }
                            // 各urlの再生時間を保存
                            childUrl.m_movietime = elm.m_time
                            // The contains check keeps a child from being listed twice.
                            if (!urlInfo.m_childPlayList.contains(childUrl)) {
                                urlInfo.m_childPlayList.add(childUrl)
                            }
                        }
                    } else {

                        // For more than 100 new entries the range is split into four parts, e.g.
                        // count 0 and 400 entries give 0-100, 100-200, 200-300 and 300-400; each
                        // part is handed to threadOneWork concurrently.
                        var parseItems : MutableList<MultiThreadOne> = mutableListOf()
                        val urlCount = collection.size - urlInfo.m_lastChilePlaylistCount
                        if (urlCount > 100) {
                            var threadItemCnt = urlCount / 4
                            var s = urlInfo.m_lastChilePlaylistCount
                            var e = 0
                            var i = 0
                            while (true) {
                                i ++
                                e = s + threadItemCnt
                                parseItems.add(MultiThreadOne(s, e))
                                s = e
                                if (i >= 3) {
                                    parseItems.add(MultiThreadOne(s, collection.size))
                                    break
                                }
                            }
                        } else {
                            parseItems.add(MultiThreadOne(urlInfo.m_lastChilePlaylistCount, collection.size))
                        }

                        // スレッドワーク
                        val jobs = parseItems.map { item ->
                            startThreadOne(urlInfo, collection, this@parsePlaylist, item)
                        }
                        val results = jobs.awaitAll()
                        // 上記処理でどれか一個でも失敗したらエラー
                        for (istrue in results) {
                            if (!istrue) {
                                return@parsePlaylist false
                            }
                        }
                    }

                    // 最後まで解析済みに更新
                    if ( VideoPlayer_Content.useHashSet ) {
                        urlInfo.m_lastChilePlaylistCount = urlInfo.m_childPlayList2.size
                    } else {
                        urlInfo.m_lastChilePlaylistCount = urlInfo.m_childPlayList.size
                    }

                    // このプレイリストは解析済み
                    urlInfo.m_parsePlaylist = true
                    if (isMasterPlaylist) {
                        urlInfo.m_PlaylistType = UrlInfo.PlayListType.MasterPlaylist
                    } else {
                        urlInfo.m_PlaylistType = UrlInfo.PlayListType.Any
                        urlInfo.m_movietime = totalTime
                    }
                    m_mutexUrlInfo.unlock()
                    locked = false
                    // Later parsing in this call reuses the rewritten in-memory lines.
                    isGetLine = true
                }
            }

            if (VideoPlayer_Content.debugLog) {
                Log.d(s_LOG, "speed check ---- step5 ---- [" + urlInfo.m_url + "]")
            }

            // プレイリストの時間前キャッシュ処理
            // プレイリストタイプのみ
            // 開始時間もしくは終了時間が指定されている
            if (urlInfo.m_fileType == UrlInfo.FileType.PlayList && ( starttime > 0 || endtime > 0 )) {
                // 時間指定されたPL作成済みかチェックする
                var existCutPL = false
                var target: UrlInfo.TimeCutPlaylist? = null
                // Without reload an existing cut for the same times is kept; with reload the
                // matching cut becomes target and is rebuilt.
                if (!isReload) {
                    for (elm in urlInfo.m_timeCutPlaylistList) {
                        if (elm.m_starttime == starttime && elm.m_endtime == endtime) {
                            existCutPL = true
                            break
                        }
                    }
                } else {
                    for (elm in urlInfo.m_timeCutPlaylistList) {
                        if (elm.m_starttime == starttime && elm.m_endtime == endtime) {
                            target = elm
                            break
                        }
                    }
                }
                if (!existCutPL) {
                    // 中身を解析
                    val peekResult = getPlaylistParseCollection(starttime, endtime)
                    val ret = peekResult.await()
                    if (!ret.first) {
                        return@parsePlaylist false
                    }
                    val collection = ret.second

                    if (isPlaylist && isMasterPlaylist) {
                        Log.e( s_LOG, "error master プレイリストか normalプレイリストか判断がつきませんでした[" + urlInfo.m_filePath + "]" )
                        urlInfo.setStatus(UrlInfo.Status.Failure)
                        return@parsePlaylist false
                    }

                    if (VideoPlayer_Content.debugLog) {
                        Log.d(s_LOG, "speed check ---- step6 ---- [" + urlInfo.m_url + "]")
                    }

                    // 時間までのキャッシュ中に時間を収集する
                    // 終了時間になっているかフラグ
                    var isEndtime = false
                    // 開始時間になっているかフラグ
                    var isStarttime = false
                    // 再生終了時間
                    var endTime = 0.0
                    // 再生開始時間
                    var startTime = 0.0
                    // 全体の時間
                    var totalTime = 0.0
                    // 再生時間を過ぎた場合は除外するインデックスを保存する。
                    var excludeIndexs = mutableListOf<Int>()
                    // Keeps segments whose start is within endtime and whose end reaches
                    // starttime; e.g. 10 s segments with start 15 and end 25 keep segments two and
                    // three, with startTime 10 and endTime 30.
                    for (elm in collection) {
                        if (elm.m_tagType == UrlInfo.PlayListTagType.EXTINF) {
                            var isEndAfter = false
                            // 終了時間が指定されている AND 再生ルートが終了時間を過ぎたか判定
                            if (!(endtime <= 0 || totalTime <= endtime)) {
                                // 終了時間を過ぎたため、取得したURLは除外
                                if (!isEndtime) {
                                    endTime = totalTime
                                    isEndtime = true
                                }
                            } else {
                                isEndAfter = true
                            }
                            totalTime += elm.m_time
                            var isStartAfter = false
                            // 開始時間が指定されている AND 再生ルートが開始時間が過ぎたら取得
                            if (starttime <= 0 || totalTime >= starttime) {
                                isStartAfter = true
                                if (!isStarttime) {
                                    // startTime is the start of the first segment whose end
                                    // reaches starttime.
                                    startTime = totalTime - elm.m_time
                                    isStarttime = true
                                }
                            }
                            // 指定時間内
                            if (isEndAfter && isStartAfter) {
                                lines[elm.m_changeLineNum] = elm.m_changeLineString
                            } else {
                                // 指定時間外は除外
                                for (i in elm.m_startLineNum .. elm.m_EndLineNum) {
                                    excludeIndexs.add(i)
                                }
                            }
                        } else {
                            // Entries that are not segments are always rewritten and kept.
                            lines[elm.m_changeLineNum] = elm.m_changeLineString
                        }
                    }
                    // If no segment passed the end time, the cut ends at the total duration and
                    // startTime is reset to 0.0 as well.
                    if (!isEndtime) {
                        endTime = totalTime
                        startTime = 0.0
                    }

                    // 除外確定したものを除外
                    if (excludeIndexs.size > 0) {
                        // Indices were collected in ascending line order, so removing from the
                        // last one keeps earlier indices valid.
                        for (i in excludeIndexs.size - 1 downTo 0) {
                            lines.removeAt( excludeIndexs[i] )
                        }
                    }

                    if (VideoPlayer_Content.debugLog) {
                        Log.d(s_LOG, "speed check ---- step7 ---- [" + urlInfo.m_url + "]")
                    }

                    // 時間前の物を作成する
                    // 開始
                    val source = lines.joinToString("\n")
                    // The cut playlist goes to the cache directory under a name derived from the
                    // requested times.
                    val f_temp = File(m_parentFileService.m_cacheDir, urlInfo.getTimeCutPlayListName(starttime, endtime))
                    // Stores the cut's text, path and actual time bounds; a non-null target is the
                    // existing cut being replaced on reload.
                    if (!urlInfo.addTimeCutPlayList(starttime, endtime, startTime, endTime, f_temp.path, source, target)) {
                        Log.e( s_LOG, "error 分割プレイリスト生成失敗[" + urlInfo.m_filePath + "]" )
                        urlInfo.setStatus(UrlInfo.Status.Failure)
                        return@parsePlaylist false
                    }
                }
            }

            if (VideoPlayer_Content.debugLog) {
                Log.d(s_LOG, "speed check ---- step8 ---- [" + urlInfo.m_url + "]")
            }

            return@parsePlaylist true

        } catch (e: Exception) {
            // Any exception ends the parse with false; the finally block still releases the mutex
            // if held.
            Log.e(s_LOG, "Exception : $e")
            return@parsePlaylist false
        } finally {
            if (locked) {
                m_mutexUrlInfo.unlock()
            }
            Log.d(s_LOG, "end [" + urlInfo.m_url + "]")
        }
    }

    /**
     * Runs threadOneWork for one range of entries in its own coroutine on Dispatchers.Default and
     * yields its result as a Deferred.
     */
    private fun DownloadWorker.startThreadOne(info : UrlInfo, list: List<PlaylistParseCollection>, worker: DownloadWorker, threadItem : MultiThreadOne): Deferred<Boolean> = CoroutineScope(
        Dispatchers.Default).async {
        return@async threadOneWork(info, threadItem, list, worker)
    }
