/*
 * Represents one remote HLS resource, either a playlist or a media segment, and downloads it over
 * HTTP into a ByteBuffer or into the file at m_filePath; the global isUseBuffer flag picks which.
 * It then serves the data back as streams, lines or file copies. Status moves from Idle to
 * Downloading and then to Finish or Failure through setStatus, and waitDownloading polls it.
 * Separately, download completes the CompletableDeferred handed out by getCompletableDeferred, so
 * that deferred must be fetched before download runs. A master playlist holds child UrlInfo
 * entries, and duration, liveness, completion and frame rate are found by recursing into them.
 * Time-cut variants, keyed by exact start and end times, hold rewritten playlist text beside the
 * main data.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log

import com.fasterxml.jackson.databind.util.ByteBufferBackedInputStream
import com.fasterxml.jackson.databind.util.ByteBufferBackedOutputStream

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_OK
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ConcurrentSkipListMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

import elnerix.cordova.plugin.FileService.FileService_Content.Companion.isOldFileName
import elnerix.cordova.plugin.FileService.FileService_Content.Companion.isUseBuffer
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.ANDROID_FILENAME_MAX
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.checkMovieType
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.createLogHeader
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.getDateNow
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.getDateSpan_Millsec
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.getUrlDirectory
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.getUrlFileName
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.stringConversionFromDouble
import elnerix.cordova.plugin.VideoPlayer.Common_Utils.Companion.urlEncode
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.Companion.useHashSet

class UrlInfo(_url: URL, _signature: SignatureInfo?, _isOldType: Boolean) : OperationQueueActor() {
    companion object {
        private val s_ClassName = UrlInfo::class.java.name
        /**
         * Chunk size for every copy loop that moves bytes from a stream into a buffer or file.
         */
        private const val BUFFER_SIZE = 4096
        /**
         * Milliseconds that must pass after the last Finish before reloadTimeCheck reports that a
         * playlist may be fetched again.
         */
        private const val PLAY_LIST_RELOAD_TIME = 1500L
        /**
         * Segments at or above this many bytes are not read for frame-rate analysis, so the whole
         * file is never loaded into one array.
         */
        private const val TS_MAX_FILE_SIZE = 104857600L
    }
    /**
     * Wait and Downloading both count as in progress for waitDownloading; every other status ends
     * its polling.
     */
    enum class Status {
        Idle,
        Wait,
        Downloading,
        Finish,
        Failure,
    }
    /**
     * In the code below, download only completes the deferred with Success or Failure; TimeOut is
     * returned only by waitDownloading.
     */
    enum class Response {
        Success,
        Failure,
        TimeOut,
    }
    enum class FileType {
        PlayList,
        Segment,
        Any,
    }
    enum class PlayListType {
        MasterPlaylist,
        Any,
    }
    enum class PlayListTagType {
        EXT_X_STREAM_INF,
        EXT_X_I_FRAME_STREAM_INF,
        EXTINF,
    }
    enum class ExtXPlaylistType {
        VOD,
        EVENT,
    }
    /**
     * A playlist rewritten for one start/end window. m_starttime and m_endtime are the lookup keys
     * and are compared with exact Double equality, so callers must pass the same values each time
     * to find an entry again.
     */
    class TimeCutPlaylist(
        val m_starttime: Double = 0.0,
        val m_endtime: Double = 0.0,
        val m_playlistStartTime: Double = 0.0,
        val m_playlistEndTime: Double = 0.0,
        var m_filePath: String,
    ) {
        /**
         * Used in place of the file at m_filePath when isUseBuffer is set, and filled by
         * addTimeCutPlayList.
         */
        var m_byteBuffer: ByteBuffer? = null
    }

    /**
     * Kotlin coroutine Mutex, which is not reentrant: a second lockMutex from the same coroutine
     * suspends forever.
     */
    val m_mutex: Mutex = Mutex()

    val m_url: URL
    val m_Directory: String
    var m_fileType: FileType = FileType.Any
    var m_extXPlaylistType: ExtXPlaylistType = ExtXPlaylistType.VOD
    val m_FileName: String
    /**
     * Either the URL-encoded full URL or the bare last path segment, decided once in init.
     */
    val m_SaveFileName: String
    var m_isOldType: Boolean = false
    var m_signature: SignatureInfo? = null
    /**
     * Holds the downloaded or rewritten bytes in buffer mode. Its position is left at the end
     * after writing, so readers reset it to 0 first.
     */
    var m_byteBuffer: ByteBuffer? = null
    /**
     * Checked before each connection and again after an OK response, so a cancel stops the
     * transfer before the body is read.
     */
    var m_cancelToken: DownloadWorker.CancelToken? = null
    /**
     * Set after one token refresh so a second 401 or 403 fails instead of looping; cleared on the
     * next OK response.
     */
    var m_refreshToken_Retry: Boolean = false
    var m_filePath: String? = null
    var m_PlaylistType: PlayListType = PlayListType.Any
    /**
     * True once the playlist content has been parsed; setStatus(Failure) clears it so the playlist
     * is treated as unparsed again.
     */
    var m_parsePlaylist: Boolean = false
    /**
     * Insertion-ordered children: variant playlists for a master playlist, and segments for a
     * media playlist.
     */
    var m_childPlayList: LinkedHashSet<UrlInfo> = linkedSetOf()
    /**
     * Child playlists sorted by integer key, read by getDuration in place of m_childPlayList when
     * useHashSet is on.
     */
    var m_childPlayList2 = ConcurrentSkipListMap<Int, UrlInfo>()
    var m_lastChilePlaylistCount: Int = 0
    var m_isFramerateAnalysis: Boolean = false
    /**
     * Default answer of getFramerate until a segment has been analysed.
     */
    var m_framerate: Double = 30.0
    var m_movietime = 0.0
    var m_timeCutPlaylistList: MutableList<TimeCutPlaylist> = mutableListOf()
    /**
     * Read by reloadTimeCheck and reset to now on every Finish.
     */
    var m_lastUpdateTime: Date
    var d_debugCount = 0

    /**
     * Replaced by getCompletableDeferred on every call; download completes whichever instance is
     * current when it ends.
     */
    var m_response = CompletableDeferred<Response>()
    var m_status: Status = Status.Idle

    init {
        m_isOldType = _isOldType
        m_url = _url
        m_Directory = getUrlDirectory(_url)
        m_fileType = checkMovieType(_url.toString())
        m_FileName = getUrlFileName(_url.toString())
        m_SaveFileName =
            if(!isOldFileName && !m_isOldType) {
                urlEncode(m_url.toString())
            } else {
                m_FileName
            }
        if(_signature != null) {
            m_signature = _signature
        }
        // Starts seven days in the past so reloadTimeCheck returns true for a new instance before
        // any download has finished.
        m_lastUpdateTime = Calendar.getInstance().run {
            time = Date()
            add(Calendar.DATE, -7)
            time
        }
    }

    /**
     * Polls m_status once per second. A timeout of 0 or less waits with no limit. Because the
     * check runs before each one-second delay, a timeout of 2500 ms ends on the check made after
     * about 3000 ms.
     */
    suspend fun waitDownloading(timeout: Long = 0): Response {
        val funcName = "waitDownloading"
        val logHeader = createLogHeader(s_ClassName, funcName)
        val waitTemp = 1000L
        var startTime = getDateNow()
        var result = Response.Success

        // Any status other than Downloading or Wait returns at once, without logging or polling.
        when(m_status) {
            Status.Downloading,
            Status.Wait -> {
                Log.d(logHeader,"waiting ... ${m_url}")
            }
            else -> {
                return result
            }
        }

        while(true) {
            if (m_status == Status.Downloading ||
                m_status == Status.Wait) {

                if (timeout > 0 &&
                    getDateSpan_Millsec(startTime, getDateNow()).toInt() >= timeout) {
                    Log.d(logHeader,"timeout ${m_url}")
                    result = Response.TimeOut
                    break
                }
            } else {
                if (m_status == Status.Finish) {
                    Log.d(logHeader,"finish ${m_url}")
                } else {
                    Log.d(logHeader,"failure ${m_url}")
                    result = Response.Failure
                }
                break
            }
            delay(waitTemp)
        }
        return result
    }

    /**
     * Only the global isOldFileName flag is checked here; when m_isOldType is set, m_SaveFileName
     * already equals m_FileName, so both branches agree.
     */
    val fileName: String get () {
        return if(isOldFileName) {
            m_FileName
        } else {
            m_SaveFileName
        }
    }

    /**
     * Synchronized on the instance so status, the parse flag, the timestamp and the path change
     * together when download threads call in. A null filePath keeps the path already stored.
     */
    @Synchronized
    fun setStatus(status: Status, filePath: String? = null) {
        m_status = status
        if(status == Status.Failure) {
            m_parsePlaylist = false
        }
        else if(m_status == Status.Finish) {
            m_lastUpdateTime = Date()
        }
        if(filePath != null) {
            m_filePath = filePath
        }
        Log.d(createLogHeader(s_ClassName,"setStatus")," thread[${Thread.currentThread().name}] change status [${status}/${fileName}]")
    }

    /**
     * Needs Finish first. A non-playlist is then done. A playlist must also be parsed: a master
     * playlist is done when any child playlist is done for the same window, and a media playlist
     * asked for a window, for example 10.0 to 20.0, is done only if a time-cut entry with exactly
     * those two values exists.
     */
    fun isFinishDownloaded(starttime: Double, endtime: Double): Boolean {
        var result = false
        if(m_status == Status.Finish) {
            if(m_fileType == FileType.PlayList) {
                if(m_parsePlaylist) {
                    if(m_PlaylistType == PlayListType.MasterPlaylist) {
                        result = ! m_childPlayList.none { it.m_fileType == FileType.PlayList && it.isFinishDownloaded(starttime,endtime) }
                    } else {
                        // A window is requested when either bound is positive; 0.0 and 0.0 mean
                        // the whole playlist.
                        if (starttime > 0.0 || endtime > 0.0) {
                            result = !(m_timeCutPlaylistList.none{ it.m_starttime == starttime && it.m_endtime == endtime })
                        } else {
                            result = true
                        }
                    }
                }
            } else {
                result = true
            }
        }
        Log.d(createLogHeader(s_ClassName,"isFinishDownloaded")," thread[${Thread.currentThread().name}] url[${m_url}] result [$result]")
        return result
    }

    /**
     * A master playlist counts as live if any child playlist declares EVENT; an unparsed playlist
     * or a segment is never live.
     */
    fun isLivePlaylist(): Boolean {
        var result = false
        if(m_parsePlaylist) {
            if(m_fileType == FileType.PlayList) {
                if(m_PlaylistType == PlayListType.MasterPlaylist) {
                    for (urlInfo in m_childPlayList) {
                        if (urlInfo.m_fileType == FileType.PlayList && urlInfo.isLivePlaylist()) {
                            result = true
                            break
                        }
                    }
                } else {
                    result = m_extXPlaylistType == ExtXPlaylistType.EVENT
                }
            }
        }
        return result
    }

    /**
     * Compares wall-clock milliseconds since the last Finish; for example, 1200 ms after Finish
     * this returns false, and at 1600 ms it returns true.
     */
    fun reloadTimeCheck(): Boolean {
        val dateSpan = Date().time - m_lastUpdateTime.time
        val result = dateSpan > PLAY_LIST_RELOAD_TIME
        Log.d(createLogHeader(s_ClassName,"reloadTimeCheck"),"result [$result]")
        return result
    }

    /**
     * For a master playlist, each child reporting a duration overwrites the previous one, so the
     * last successful child in iteration order decides the value. A media playlist reports its own
     * m_movietime.
     */
    fun getDuration(): Pair<Boolean, Double> {
        var result = false
        var movietime = 0.0
        if (m_fileType == FileType.PlayList) {
            if (m_parsePlaylist) {
                if (m_PlaylistType == PlayListType.MasterPlaylist) {
                    if (useHashSet) {
                        for (item in m_childPlayList2) {
                            val (resultTemp, movietimeTemp) = item.value.getDuration()
                            if (resultTemp) {
                                result = resultTemp
                                movietime = movietimeTemp
                            }
                        }
                    }
                    else {
                        for (urlInfo in m_childPlayList) {
                            val (resultTemp, movietimeTemp) = urlInfo.getDuration()
                            if (resultTemp) {
                                result = resultTemp
                                movietime = movietimeTemp
                            }
                        }
                    }
                } else {
                    result = true
                    movietime = m_movietime
                }
            }
        }
        return Pair(result, movietime)
    }

    fun setCancelToken(cancelToken: DownloadWorker.CancelToken?) {
        m_cancelToken = cancelToken
    }

    /**
     * Must be called before download starts, because download completes m_response in its finally
     * block; a deferred taken earlier is no longer the one that gets completed.
     */
    fun getCompletableDeferred():  CompletableDeferred<Response> {
        m_response = CompletableDeferred<Response>()
        Log.d(createLogHeader(s_ClassName,"getCompletableDeferred"),"call - [${Thread.currentThread().name}]")
        return m_response
    }

    /**
     * Runs synchronously on the calling thread. The loop runs at most twice: once normally and
     * once more after a successful token refresh. A successful transfer leaves m_status unchanged
     * and reports success only through m_response.
     */
    fun download() {
        val funcName = "ui_download"
        val logHeader = createLogHeader(s_ClassName, funcName)
        Log.d(logHeader,"start - [${Thread.currentThread().name}] url[${m_url}]")
        var result = Response.Failure
        var uc: HttpURLConnection? = null

        try {
            while(true) {
                if(m_cancelToken?.isCancel() == true) {
                    Log.e(logHeader,"cancel")
                    setStatus(Status.Failure)
                    break
                }
                setStatus(Status.Downloading)
                // The signature string is appended verbatim to the URL text, so it must already
                // carry its own query separator.
                uc = URL(m_url.toString() + (m_signature?.signatureCode ?: ""))
                    .openConnection() as HttpURLConnection

                if(m_fileType == FileType.PlayList) {
                    // Playlists change while they are live, so intermediate caches are told not to
                    // serve a stale copy.
                    uc.addRequestProperty("Cache-Control", "no-cache")
                    uc.addRequestProperty("Pragma", "no-cache")
                }
                uc.allowUserInteraction = false
                uc.instanceFollowRedirects = true
                uc.requestMethod = "GET"
                uc.connect()

                val responseCode = uc.responseCode
                // When d_debugCount equals 1, an OK response is sent down the token-refresh branch
                // below.
                if (responseCode == HTTP_OK && d_debugCount != 1) {
                    m_refreshToken_Retry = false
                    if(m_cancelToken?.isCancel() == true) {
                        Log.e(logHeader,"cancel")
                        setStatus(Status.Failure)
                        break
                    }
                    val fileSize = uc.contentLength
                    val diS = DataInputStream(uc.inputStream)
                    if(isUseBuffer) {
                        // A content length of zero or less, for example -1 for a chunked reply,
                        // means the size is unknown: the body is collected in a growable array and
                        // then copied into an exact-size buffer.
                        if(fileSize <= 0) {
                            val saveBuffer = java.io.ByteArrayOutputStream()
                            val buffer = ByteArray(BUFFER_SIZE)
                            var length = 0
                            while (diS.read(buffer).also { length = it } != -1) {
                                saveBuffer.write(buffer, 0, length)
                            }
                            saveBuffer.close()
                            val bytesArray = saveBuffer.toByteArray()
                            m_byteBuffer = ByteBuffer.allocate(bytesArray.size).apply {
                                put(bytesArray)
                            }
                        } else {
                            // With a known length the buffer is sized exactly and filled in place.
                            m_byteBuffer = ByteBuffer.allocate(fileSize)
                            val byteBufferStream  = ByteBufferBackedOutputStream(m_byteBuffer)
                            val buffer = ByteArray(BUFFER_SIZE)
                            var length = 0
                            while (diS.read(buffer).also { length = it } != -1) {
                                byteBufferStream.write(buffer, 0, length)
                            }
                            byteBufferStream.close()
                        }
                    } else {
                        // File mode writes to m_filePath, so the path must be set before download;
                        // a null path throws, which the catch below turns into Failure.
                        val fileData = File(m_filePath)
                        val fos = FileOutputStream(fileData)
                        val dos = DataOutputStream(BufferedOutputStream(fos))
                        val bytes = ByteArray(BUFFER_SIZE)
                        var length = 0
                        while (diS.read(bytes).also { length = it } != -1) {
                            dos.write(bytes, 0, length)
                        }
                        dos.close()
                    }
                    result = Response.Success
                    break
                } else if((responseCode == HTTP_UNAUTHORIZED ||
                            responseCode == HTTP_FORBIDDEN ||
                            d_debugCount == 1) && // debug
                            !m_refreshToken_Retry) {

                    // Without a signature, or when refreshToken returns false, control falls
                    // through to the failure path.
                    if(m_signature != null) {
                        Log.d("refreshToken","target url[$m_url]")
                        if(m_signature!!.refreshToken()) {
                            m_refreshToken_Retry = true
                            Log.e(logHeader,"retry refresh Token [${responseCode}] detail [${uc.responseMessage}]")
                            uc.disconnect()
                            // Retries at the top of the loop, so the cancel check and Downloading
                            // status are applied again before the new connection.
                            continue
                        }
                    }
                }

                Log.e(logHeader,"Connection Error [${responseCode}] detail [${uc.responseMessage}]")
                setStatus(Status.Failure)
                break
            }
        }
        catch(ex: Exception) {
            Log.e(logHeader,"Exception : ${ex}")
            setStatus(Status.Failure)
        }
        finally {
            // Closes the response stream and releases the connection on every way out.
            uc?.disconnect()
            Log.d(logHeader,"end $m_url")
            m_response.complete(result)
        }
    }

    /**
     * Loads the file at m_filePath into a buffer of exactly the file's length, switching this
     * instance to buffer-backed data. Exceptions only log and return false, leaving m_status
     * unchanged; only cancellation or a missing path set Failure.
     */
    fun fileToByteBuffer(): Boolean {
        val funcName = "fileToByteBuffer"
        val logHeader = createLogHeader(s_ClassName, funcName)
        var result = false
        Log.d(logHeader,"start - [${Thread.currentThread().name}]")

        try {
            if(m_cancelToken?.isCancel() == true) {
                Log.e(logHeader,"cancel")
                setStatus(Status.Failure)
            } else {
                val file = getFileControl()
                if (file == null) {
                    Log.e(logHeader, "file操作が取得できませんでした")
                    setStatus(Status.Failure)
                } else {
                    DataInputStream(file.inputStream()).use { diS ->

                        m_byteBuffer = ByteBuffer.allocate(file.length().toInt())
                        val stream = ByteBufferBackedOutputStream(m_byteBuffer)
                        val buffer = ByteArray(BUFFER_SIZE)
                        var length = 0
                        while (diS.read(buffer).also { length = it } != -1) {
                            stream.write(buffer, 0, length)
                        }
                        stream.close()
                    }

                    result = true
                }
            }
        }
        catch(ex: Exception) {
            Log.e(logHeader,"Exception : $ex]")
        }
        finally {
            Log.d(logHeader,"end [$result]")
        }
        return result
    }

    /**
     * An existing file at the target path is treated as already copied and is not rewritten. In
     * buffer mode the whole buffer is written from position 0; in file mode the source file is
     * copied with overwrite.
     */
    fun duplicateFile(path: String): Boolean {
        val funcName = "duplicateFile"
        val logHeader = createLogHeader(s_ClassName, funcName)
        var result = false
        Log.d(logHeader,"start - [${Thread.currentThread().name}]")

        try {
            if (File(path).exists()) {
                result = true
            } else {
                if(isUseBuffer) {
                    if(m_byteBuffer != null) {
                        val fos = FileOutputStream(path)
                        val dos = DataOutputStream(BufferedOutputStream(fos))
                        m_byteBuffer!!.position(0)
                        var channel = Channels.newChannel(dos)
                        channel.write(m_byteBuffer)
                        dos.close()
                        result = true
                    }
                } else {
                    val fileData = getFileControl()
                    if (fileData != null) {
                        fileData.copyTo(File(path), true)
                        result = true
                    }
                }
            }
        }
        catch(ex: Exception) {
            Log.e(logHeader,"Exception : [$ex]")
        }
        finally {
            Log.d(logHeader,"end [$result]")
        }
        return result
    }

    /**
     * Replaces the stored content with the string's default-charset bytes. A buffer of the same
     * capacity is reused from position 0; any other size gets a new allocation.
     */
    fun overwriteFile(string: String): Boolean {
        val funcName = "overwriteFile"
        val logHeader = createLogHeader(s_ClassName, funcName)
        var result = false
        Log.d(logHeader,"start - [${Thread.currentThread().name}]")

        try {
            if (isUseBuffer) {
                val targetArray = string.toByteArray()
                if(m_byteBuffer != null && m_byteBuffer!!.capacity() == targetArray.size) {
                    m_byteBuffer!!.position(0)
                }
                else {
                    m_byteBuffer = ByteBuffer.allocate(targetArray.size)
                }
                m_byteBuffer!!.put(targetArray)
            } else {
                val fileData = File(m_filePath)
                val fos = FileOutputStream(fileData)
                val dos = DataOutputStream(BufferedOutputStream(fos))
                val bytes = string.toByteArray()
                dos.write(bytes)
                dos.close()
            }
            result = true
        }
        catch(ex: Exception) {
            Log.e(logHeader,"Exception : [$ex]")
        }
        finally {
            Log.d(logHeader,"end [$result]")
        }
        return result
    }

    /**
     * Buffer mode only checks that a buffer exists, not that it holds data; file mode needs both a
     * path and a file present on disk.
     */
    fun isFileExist(): Boolean {
        val funcName = "isFileExist"
        val logHeader = createLogHeader(s_ClassName, funcName)
        var result = false

        Log.d(logHeader,"start - [${Thread.currentThread().name}] filePath[${m_filePath}]")
        try {
            if(isUseBuffer) {
                if(m_byteBuffer == null) return result
            } else {
                if(m_filePath == null) return result
                val file = getFileControl()
                if(file == null || !file.exists()) return result
            }
            result = true
        }
        catch(ex: Exception) {
            Log.e(logHeader,"Exception : $ex ")
        }
        finally {
            Log.d(logHeader,"empty end $m_filePath")
        }
        return result
    }

    /**
     * Inserts the start/end tag before the extension, so "index.m3u8" becomes
     * "index_st…_et….m3u8", or appends it when there is no dot. If the name is n bytes over
     * ANDROID_FILENAME_MAX, its first n characters are dropped, which keeps the tag and extension.
     */
    fun getTimeCutPlayListName(starttime: Double, endtime: Double): String  {
        val tagName = "_st${stringConversionFromDouble(starttime, 8)}_et${stringConversionFromDouble(endtime, 8)}"

        val srcFileName = fileName
        val ext = srcFileName.lastIndexOf('.')
        var playlistName =
            if (ext >= 0) {
                val fileName = srcFileName.substring(0, ext)
                val extName = srcFileName.substring(ext + 1)
                "$fileName$tagName.$extName"
            } else {
                srcFileName + tagName
            }

        val amount = playlistName.toByteArray().size - ANDROID_FILENAME_MAX
        if(amount > 0) {
            playlistName = playlistName.substring(amount)
        }
        return playlistName
    }

    /**
     * Passing an existing timeCutPlaylist reuses its entry, and the time arguments are then
     * ignored; passing null always appends a new entry with no check for an existing one of the
     * same window.
     */
    fun addTimeCutPlayList(
        starttime: Double,
        endtime: Double,
        playlistStartTime: Double,
        playlistEndTime: Double,
        filePath: String,
        string: String,
        timeCutPlaylist : TimeCutPlaylist?): Boolean {

        val funcName = "addTimeCutPlayList"
        val logHeader = createLogHeader(s_ClassName, funcName)
        var result = false
        Log.d(logHeader,"start - [${Thread.currentThread().name}]")
        try {
            val playlistInfo = timeCutPlaylist ?: TimeCutPlaylist(starttime, endtime, playlistStartTime, playlistEndTime, filePath).apply {
                m_timeCutPlaylistList.add(this)
            }

            // Buffer reuse follows the same rule as overwriteFile: same capacity rewrites from
            // position 0, otherwise a new buffer is allocated.
            if (isUseBuffer) {
                val targetArray = string.toByteArray()
                if(playlistInfo.m_byteBuffer != null &&
                    playlistInfo.m_byteBuffer!!.capacity() == targetArray.size) {

                    playlistInfo.m_byteBuffer!!.position(0)
                }
                else {
                    playlistInfo.m_byteBuffer = ByteBuffer.allocate(targetArray.size)
                }
                playlistInfo.m_byteBuffer!!.put(targetArray)
            } else {
                // File mode writes to the filePath argument, not to the entry's stored m_filePath;
                // the two match only for newly created entries.
                val m3u8File = File(filePath)
                val fos = FileOutputStream(m3u8File)
                val dos = DataOutputStream(BufferedOutputStream(fos))
                val bytes = string.toByteArray()
                dos.write(bytes)
                dos.close()
            }
            result = true
        }
        catch(ex: Exception) {
            Log.e(logHeader,"Exception : [$ex]")
        }
        finally {
            Log.d(logHeader,"end [$result]")
        }
        return result
    }

    /**
     * Both bounds at zero or below select the main file. Otherwise the result is the exact-match
     * time-cut entry's path, or null when no entry matches.
     */
    fun getFilePath(starttime: Double, endtime: Double): String? {
        val funcName = "getFilePath"
        val logHeader = createLogHeader(s_ClassName, funcName)
        var result: String? = null
        Log.d(logHeader,"start - [${Thread.currentThread().name}]")
        try {
            if (starttime <= 0.0 && endtime <= 0.0) {
                result = m_filePath
            } else {
                val playlistInfo = m_timeCutPlaylistList.find { it.m_starttime == starttime && it.m_endtime == endtime }
                result = playlistInfo?.run {
                    m_filePath
                }
            }
        }
        catch(ex: Exception) {
            Log.e(logHeader,"Exception : $ex ")
        }
        finally {
            Log.d(logHeader,"end [$result]")
        }
        return result
    }

    /**
     * Returns the stream and its byte length, or null and 0 when nothing matches or an exception
     * occurs. Buffer streams read the stored ByteBuffer itself after rewinding it.
     */
    fun getStream(starttime: Double, endtime: Double): Pair<InputStream?, Long> {
        val funcName = "getStream"
        val logHeader = createLogHeader(s_ClassName, funcName)
        var stream: InputStream? = null
        var fileLength:Long = 0
        Log.d(logHeader,"start - [${Thread.currentThread().name}]")

        try {
            if (isUseBuffer) {
                if (starttime <= 0.0 && endtime <= 0.0) {
                    m_byteBuffer!!.position(0)
                    stream = ByteBufferBackedInputStream(m_byteBuffer)
                    fileLength = m_byteBuffer!!.capacity().toLong()
                } else {
                    val playlistInfo = m_timeCutPlaylistList.find { it.m_starttime == starttime && it.m_endtime == endtime }
                    // Inside run, m_byteBuffer resolves to the matched entry's buffer, not this
                    // instance's.
                    playlistInfo?.run {
                        m_byteBuffer!!.position(0)
                        stream = ByteBufferBackedInputStream(m_byteBuffer)
                        fileLength = m_byteBuffer!!.capacity().toLong()
                    }
                }
            } else {
                if (starttime <= 0.0 && endtime <= 0.0) {
                    val file = getFileControl()
                    file?.run {
                        stream = FileInputStream(this)
                        fileLength = this.length()
                    }
                } else {
                    val playlistInfo = m_timeCutPlaylistList.find { it.m_starttime == starttime && it.m_endtime == endtime }
                    playlistInfo?.run {
                        val file = File(this.m_filePath)
                        stream = FileInputStream(file)
                        fileLength = file.length()
                    }
                }
            }
        }
        catch(ex: Exception) {
            Log.e(logHeader,"Exception : $ex ")
        }

        finally {
            Log.d(logHeader,"end [$stream]")
        }
        return Pair(stream, fileLength)
    }

    fun getFileControl(): File? {
        return if(m_filePath == null) {
            null
        } else {
            File(m_filePath)
        }
    }

    /**
     * Buffer mode decodes the bytes as UTF-8 and splits on LF or CRLF, so content ending in a
     * newline yields a trailing empty string; file mode uses readLines, which does not add that
     * empty string.
     */
    fun getFileString(): Pair<Boolean, MutableList<String>> {
        val funcName = "getFileString"
        val logHeader = createLogHeader(s_ClassName, funcName)
        var result = false
        var allDataStringList: MutableList<String> = mutableListOf()

        Log.d(logHeader,"start - [${Thread.currentThread().name}]")
        try {
            if(isUseBuffer) {
                m_byteBuffer!!.position(0)
                val charset: Charset = Charset.forName("UTF-8")
                val charBuffer = charset.decode(m_byteBuffer)
                val allData = charBuffer.toString()
                allDataStringList = allData.split("\r?\n".toRegex()).toMutableList()
                result = true
            } else {
                val file = getFileControl()
                if(file != null) {
                    allDataStringList = file.bufferedReader().readLines().toMutableList()
                    result = true
                } else {
                    Log.e(logHeader,"file操作が取得できませんでした")
                }
            }
        }
        catch(ex: Exception) {
            Log.e(logHeader,"Exception : [$ex]")
        }
        finally {
            Log.d(logHeader,"end [$result]")
        }
        return Pair(result, allDataStringList)
    }

    /**
     * Results are cached in m_isFramerateAnalysis. A master playlist takes the first child
     * playlist that reports a rate. A media playlist uses the first finished child segment whose
     * name ends in "ts". With no such segment yet it returns false, so a later call tries again.
     */
    fun getFramerate_SubProc(): Pair<Boolean, Double> {
        if(m_isFramerateAnalysis) {
            return Pair(true, m_framerate)
        }

        if (m_fileType == FileType.PlayList &&
            m_parsePlaylist) {

            if(m_PlaylistType == PlayListType.MasterPlaylist) {
                for (urlInfo in m_childPlayList) {
                    val (result, framerate) = urlInfo.getFramerate_SubProc()
                    if(result) {
                        m_isFramerateAnalysis = true
                        m_framerate = framerate
                        return Pair(true, m_framerate)
                    }
                }
            } else {
                for (urlInfo in m_childPlayList) {
                    if (urlInfo.m_fileType == FileType.Segment &&
                        (urlInfo.m_FileName.lowercase()).endsWith("ts") &&
                        urlInfo.m_status == Status.Finish) {

                        if(urlInfo.m_isFramerateAnalysis) {
                            m_isFramerateAnalysis = true
                            m_framerate = urlInfo.m_framerate
                            return Pair(true, m_framerate)
                        } else {
                            // Marked before reading so a segment that fails to parse is not
                            // analysed again.
                            urlInfo.m_isFramerateAnalysis = true
                            val funcName = "getFileString"
                            val logHeader = createLogHeader(s_ClassName, funcName)
                            val targetName = urlInfo.m_filePath
                            Log.d(logHeader,"targetName [$targetName]")
                            if (targetName == null) {
                                Log.d(logHeader,"error : filePath未設定")
                            }
                            else {
                                try {
                                    val segmentFile = File(targetName)
                                    FileInputStream(segmentFile).use { fileStream ->

                                        if (segmentFile.length() >= TS_MAX_FILE_SIZE) {
                                            Log.d(logHeader,"error : セグメントが想定外にでかい")
                                        }
                                        else {
                                            val inputBytes = ByteArray(segmentFile.length().toInt())
                                            fileStream.read(inputBytes)
                                            val inputBuffer = inputBytes.toUByteArray()
                                            val analysisMpeg2ts = AnalysisMpeg2ts(inputBuffer, null)
                                            analysisMpeg2ts.analysis()
                                            val frameRate = analysisMpeg2ts.mFrameRate?.toDouble()
                                            // Rates from 55 to 65, for example 59.94, are stored
                                            // as 60.0. Anything else, such as 29.97, or no rate at
                                            // all, leaves the segment's existing value, which is
                                            // 30.0 by default.
                                            if(frameRate != null &&
                                                (55.0 <= frameRate) &&
                                                (65.0 >= frameRate)) {
                                                urlInfo.m_framerate = 60.0
                                            }
                                        }
                                    }
                                }
                                catch (ex: Exception) {
                                    Log.e(logHeader,"セグメント読み込み時エラー : [$ex]")
                                }
                            }

                            // The parent caches whatever the segment now holds, even after an
                            // oversized file, a missing path or a read error.
                            m_isFramerateAnalysis = true
                            m_framerate = urlInfo.m_framerate
                            return Pair(true, m_framerate)
                        }
                    }
                }
            }
        }
        return Pair(false, m_framerate)
    }

    /**
     * Drops the found flag, so callers get 30.0 or the last stored value when nothing has been
     * analysed yet.
     */
    fun getFramerate(): Double {
        val (_, framerate) = getFramerate_SubProc()
        return framerate
    }

    suspend fun lockMutex() {
        m_mutex.lock()
    }

    /**
     * Unlocking a kotlinx Mutex that is not locked throws IllegalStateException, so each call must
     * pair with an earlier lockMutex.
     */
    suspend fun unlockMutex() {
        m_mutex.unlock()
    }
}
