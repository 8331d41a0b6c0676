/*
 * Manages the cache and storage folders of a video player plugin. It picks and creates both
 * folders at construction, trims or fills the cache, maps remote URL entries to addresses on a
 * local server, and starts download, preload and offline save or remove jobs as coroutines on
 * Dispatchers.Default. The local server is reached only by reflection, and until setLocalServer
 * finds an address, confirmDownloaded returns false and conversionAccessUrl returns null. Offline
 * jobs are tracked in m_storageActionList, which the two cancel methods read under
 * m_mutexStorageAction and poll until no job is busy. Reading an offline file path and deleting
 * recordings run as two-step routines whose step counter lets a storage permission callback
 * restart them at the second step.
 */
package elnerix.cordova.plugin.FileService

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.system.Os
import android.util.Log
import androidx.core.app.ActivityCompat
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import elnerix.cordova.plugin.LocalServer.LocalServer_Content
import elnerix.cordova.plugin.VideoPlayer.ApiCallbackInterface
import elnerix.cordova.plugin.VideoPlayer.Common_Utils
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_CordovaEntryPoint
import elnerix.cordova.plugin.FileService.downloadPreloadSegment as downloadPreloadSegmentBlock
import elnerix.cordova.plugin.FileService.downloadSegment as downloadSegmentBlock
import elnerix.cordova.plugin.FileService.getMovieDuration as getMovieDurationBlock
import elnerix.cordova.plugin.FileService.preload as preloadBlock

class FileService(_context:Context, _cacheDir:String?, _storageDir:String?,_cordovaInterface: CordovaInterface, _pluginParent: VideoPlayer_CordovaEntryPoint)
{
    /**
     * Companion state exists once per process, so every FileService instance shares the same
     * refresh token, auth API value and camera-cache flag.
     */
    companion object {
        val s_ClassName = FileService::class.java.name
        private var s_authApi: String? = null
        private var s_refreshToken: String? = null
        /**
         * Turned off by the first cacheClear call on any instance, so later calls in the same
         * process leave the camera temp folder alone.
         */
        private var isFirstCameraCacheClear=true

        /**
         * Replaces any earlier token in the companion; getRefreshToken returns the last value set,
         * or null if none has been set.
         */
        fun setRefreshToken(refreshToken:String)
        {
            val l_Header = Common_Utils.createLogHeader(s_ClassName, "setRefreshToken")
            Log.d(l_Header, "start - [" + Thread.currentThread().name + "]" )
            try
            {
                s_refreshToken = refreshToken
            }
            catch (e: Exception)
            {
                Log.e(l_Header, "Exception : $e")
            }
            finally
            {
                Log.d(l_Header, "end")
            }
        }
        fun getRefreshToken():String?
        {
            return s_refreshToken
        }
        /**
         * Replaces any earlier value in the companion; getAuthAPi returns the last value set, or
         * null if none has been set.
         */
        fun setAuthApi(authApi:String)
        {
            val l_Header = Common_Utils.createLogHeader(s_ClassName, "setAuthApi")
            Log.d(l_Header, "start - [" + Thread.currentThread().name + "]" )
            try
            {
                s_authApi = authApi
            }
            catch (e: Exception)
            {
                Log.e(l_Header, "Exception : $e")
            }
            finally
            {
                Log.d(l_Header, "end " + authApi)
            }
        }
        fun getAuthAPi():String?
        {
            return s_authApi
        }
    }

    /**
     * cacheClear resets this worker's URL info, and addUrlInfo delegates to it.
     */
    val m_downloadWorker = DownloadWorker(this)
    /**
     * Set to true only in setLocalServer, and only when an address is found; confirmDownloaded and
     * conversionAccessUrl return early while it is false.
     */
    var m_useLocalServer = false
    /**
     * Typed as Any and used only through reflection in getLocalServerUrl.
     */
    var m_localServer: Any? = null
    /**
     * Prefix for the local URLs built in conversionAccessUrl; the file name is appended with no
     * separator added, so any separator must already end this value.
     */
    var m_LocalServerUrl = ""
    private val m_cordovaInterface=_cordovaInterface
    private val m_pluginParent=_pluginParent

    public var m_context:Context = _context
    /**
     * Each stays null if neither the given folder nor the fallback folder could be created;
     * cacheClear, cacheReduction, fileExists and getInfoOffline skip their folder work when the
     * folder they use is null.
     */
    var m_cacheDir: String? = null
    var m_storageDir: String? =null

    /**
     * A folder argument is used only when createDir succeeds on it; otherwise a fixed subfolder of
     * the app cache or data directory is tried. For example, a null _cacheDir goes straight to
     * context.cacheDir plus /fileservice_cache/.
     */
    init{
        var result = false

        if ( _cacheDir != null ) {
            result = Common_Utils.createDir(_cacheDir)
            if ( result == true ) {
                m_cacheDir = _cacheDir
            }
        }
        if ( result == false ) {
            val filepath = m_context.cacheDir.toString() + "/fileservice_cache/"
            result = Common_Utils.createDir(filepath)
            if ( result == true ) {
                m_cacheDir = filepath
            }
        }

        // Reset so the storage choice does not inherit the cache result. Without this reset, a
        // successful cache step with a null _storageDir would skip the storage fallback and leave
        // m_storageDir null.
        result = false
        if ( _storageDir != null ) {
            result = Common_Utils.createDir(_storageDir)
            if ( result == true ) {
                m_storageDir = _storageDir
            }
        }
        if ( result == false ) {
            val filepath = m_context.applicationInfo.dataDir + "/fileservice_storage/"
            result = Common_Utils.createDir(filepath)
            if ( result == true ) {
                m_storageDir = filepath
            }
        }
    }

    /**
     * Deletes the entries directly inside the cache folder, then resets the download worker's URL
     * info. The camera temp folder is also emptied, but only on the first call in the process.
     * Exceptions are logged and swallowed.
     */
    fun cacheClear()
    {
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "cacheClear")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "] cacheDir [" + m_cacheDir + "]")
        try
        {
            val path = m_cacheDir
            if ( path != null )
            {
                val file = File(path)
                if ( file.exists() )
                {
                    val files = file.listFiles()
                    // Subfolders are passed to File.delete as well, but that call removes only
                    // files and empty folders, so non-empty subfolders remain.
                    files?.forEach { f -> f.delete() }
                }

                m_downloadWorker.resetUrlInfo()
            }

            // The flag is cleared before the folder is listed, so a clear that fails is not
            // retried by later calls.
            if(isFirstCameraCacheClear){
                isFirstCameraCacheClear=false

                // This path comes from getCameraTempFolder, which builds on m_storageDir, not on
                // the cache folder.
                val cachePath = getCameraTempFolder()
                val cachefile = File(cachePath)
                if(cachefile.exists())
                {
                    val files = cachefile.listFiles()
                    files?.forEach { f -> f.delete() }
                }
            }
        }
        catch ( e: Exception )
        {
            Log.e(l_Header, "Exception : $e")
        }
        finally
        {
            Log.d(l_Header, "end " + m_cacheDir)
        }
    }

    /**
     * Returns true when the cache is at or under 512 MiB, or when deleting the least recently
     * accessed files brings it below that limit. Returns false if the deletions run out before the
     * total drops below the limit, or if anything throws.
     */
    fun cacheReduction() : Boolean
    {
        var result = true
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "cacheReduction")
        Log.d(l_Header, "start [" + Thread.currentThread().name + "] - cacheDir[" + m_cacheDir + "]")
        try
        {
            val path = m_cacheDir
            if ( path != null ) {
                val file = File(path)
                var fileList = mutableListOf<Map<String, Any>>()
                var totalSize:Long = 0
                if (file.exists()) {
                    // Sizes every file below the cache folder, including nested ones, and adds one
                    // entry per file to fileList.
                    totalSize = getFiles(file,fileList)
                    // 512 MiB is 536870912 bytes; a total exactly equal to this is not over the
                    // limit.
                    val limmitSize = 512L * 1024L * 1024L
                    if ( limmitSize < totalSize ) {
                        // Over the limit, the result is true only once deletions bring the cache
                        // below it.
                        result = false
                        // Logs the total in MiB; for example, 629145600 bytes is shown as 600.0.
                        Log.d(l_Header, "\u73fe\u5728\u306e\u30ad\u30e3\u30c3\u30b7\u30e5\u30b5\u30a4\u30ba:" + totalSize.toDouble() / 1024.0 / 1024.0 + " MB")

                        // 日付順にソート
                        if(fileList.count() > 1)
                            // Sorting by ascending access time puts the least recently accessed
                            // files first. Example: a 600 MiB cache whose two oldest files are 50
                            // MiB and 60 MiB loses both. After the first deletion 550 MiB is still
                            // over the limit; after the second it ends at 490 MiB and the method
                            // returns true.
                            fileList.sortWith(compareBy { it["millisecond"] as Long })

                        for(item in fileList)
                        {
                            val f = item.get("file") as File
                            val fileSize = item.get("fileSize") as Long

                            // ファイル削除
                            if ( f.delete() ) {
                                val dateString = item.get("dateString") as String

                                Log.d(l_Header, "delete filename[${f.name} time[${dateString}] size[${fileSize}]")

                                totalSize -= fileSize
                                if ( limmitSize > totalSize ) {
                                    result = true
                                    break
                                }
                            }
                            else {
                                val dateString = item.get("dateString") as String
                                Log.d(l_Header, "delete error filename[${f.name} time[${dateString}] size[${fileSize}]")
                                // A file that cannot be deleted leaves totalSize unchanged, and
                                // the next file is tried.
                                continue
                            }

                        }
                    }
                }
            }
        }
        catch ( e: Exception )
        {
            Log.e(l_Header, "Exception : $e")
            // An exception returns false even if some files were already deleted; the finally
            // block still logs.
            return false
        }
        finally
        {
            Log.d(l_Header, "end " + m_cacheDir)
        }
        return result
    }

    /**
     * Walks file recursively and returns the total bytes. For each regular file it adds one map
     * with the keys file, dateString, millisecond and fileSize. Folders add only the sizes of
     * their contents and never an entry of their own, and a null listFiles result counts as an
     * empty folder.
     */
    private fun getFiles(file:File, fileList:MutableList<Map<String,Any>>):Long {

        var size:Long = 0

        if (file.isDirectory)
        {
            val files = file.listFiles()
            files?.forEach { f ->
                size += getFiles(f,fileList)
            }
        }
        else
        {
            size = file.length()
            // On API 26 and later the last access time is read through java.nio. Older releases
            // use lstat, whose st_atime is in seconds and is multiplied by 1000 to give the
            // milliseconds used for sorting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                val path = file.toPath()
                val file_attr = Files.readAttributes(path, BasicFileAttributes::class.java)
                val date = file_attr.lastAccessTime()
                // yyyy-MM-dd HH:mm:ss
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val dateString = sdf.format(Date(date.toMillis()))

                fileList.add(
                    mapOf(
                        "file" to file,
                        "dateString" to dateString,
                        "millisecond" to date.toMillis(),
                        "fileSize" to size
                    )
                )
            }
            else
            {
                val milli = Os.lstat(file.getAbsolutePath()).st_atime * 1000L
                // yyyy-MM-dd HH:mm:ss
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val dateString = sdf.format(Date(milli))
                fileList.add(mapOf("file" to file, "dateString" to dateString, "millisecond" to milli,"fileSize" to size))
            }
        }

        return size
    }

    /**
     * Fills the cache folder with filler files that total at least size GiB. Returns true unless
     * writing throws, which includes the case where m_cacheDir is null and nothing is written.
     */
    fun createCacheTrash(size:Double):Boolean
    {
        var result = false
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "createCacheTrash")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "] cacheDir[" + m_cacheDir + "]")
        try
        {
            val path = m_cacheDir
            if ( path != null ) {
                makeTrash(size,path)
            }
            result = true
        }
        catch ( e: Exception )
        {
            Log.e(l_Header, "Exception : $e")
        }
        finally
        {
            Log.d(l_Header, "end " + m_cacheDir)
        }
        return result
    }

    /**
     * Writes zero-filled 400 KiB files, each named with the start time and an eight-digit counter,
     * until the written total reaches the target. Example: size 0.001 gives a target of 1073741
     * bytes, which is met after three files, 1228800 bytes in all. A size of zero or less writes
     * nothing.
     */
    private fun makeTrash(size:Double,_cacheDir:String)
    {
        var time = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val trashSize = 400 * 1024L
        val buffSize = (size * 1024.0 * 1024.0 * 1024.0).toLong()
        val buff = ByteArray(trashSize.toInt())
        var counter = 0
        var saveSize = 0L
        while ( saveSize < buffSize ) {
            val filename = "${time}_${String.format("%08d",counter)}.trash"
            val path = File(_cacheDir, filename).path
            val file = File(path)
            file.writeBytes(buff)
            saveSize += trashSize
            counter++
        }
    }

    /**
     * Stores the server object and, if its address can be read, turns local-server mode on with
     * that address. A null address leaves m_useLocalServer and m_LocalServerUrl as they were.
     */
    fun setLocalServer(localServer: Any?)
    {
        m_localServer = localServer
        var address = getLocalServerUrl()
        if ( address != null )
        {
            m_useLocalServer = true
            m_LocalServerUrl = address
        }
    }

    /**
     * Loads the server class by name and invokes its getAddress method on m_localServer. Any
     * failure gives null: the class may be absent, m_localServer may be null or of another type,
     * or a null result may fail the cast to String.
     */
    fun getLocalServerUrl():String?
    {
        var address:String? = null
        try
        {
            // クラスを取得する
            val loadClass = Class.forName("elnerix.cordova.plugin.LocalServer.LocalServer")

            // メソッドを取得する
            val method = loadClass.getMethod("getAddress")

            // メソッドを実行する
            val result = method.invoke(m_localServer)
            address = result as String
        }
        catch (e: Exception)
        {
            // メソッドがない場合の処理
        }
        return address
    }

    /**
     * Runs the package-level getMovieDuration on a new Default-dispatcher scope; the import alias
     * stops this member from calling itself. The scope is not kept anywhere, so the returned
     * Deferred is the caller's only handle on the work.
     */
    fun getMovieDuration(url:String,signature: List<Map<String, Any>>?): Deferred<Pair<Boolean,Double>>
    {
        return CoroutineScope(Dispatchers.Default).async {
            getMovieDurationBlock(url,signature)
        }
    }

    /**
     * Checks the cache folder first and then the storage folder, and returns existDir's non-null
     * result from the first folder that has the file, so a copy in the cache wins. Null means
     * neither folder matched or an exception occurred.
     */
    fun fileExists(fileName:String) : String?
    {
        var result:String? = null
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "fileExists")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "] fileName[" + fileName + "]")
        try
        {
            var path = m_cacheDir
            if ( path != null )
            {
                // キャッシュ内をチェック
                result = Common_Utils.existDir(path, fileName)
                if ( result != null ) {
                    Log.d(l_Header, "end " + fileName + " result " + result)
                    return result
                }
            }

            path = m_storageDir
            if ( path != null )
            {
                // ストレージ内をチェック
                result = Common_Utils.existDir(path, fileName)
                if ( result != null ) {
                    Log.d(l_Header, "end " + fileName + " result " + result)
                    return result
                }
            }
        }
        catch (e: Exception)
        {
            Log.e(l_Header, "Exception : " + e)
        }
        Log.d(l_Header, "end " + fileName + " result " + result)
        return result
    }

    /**
     * Negative times are clamped to 0 before urlInfo.isFinishDownloaded is asked; for example,
     * -3.0 becomes 0.0. When local-server mode is off, the answer is always false.
     */
    fun confirmDownloaded(urlInfo:UrlInfo,startTime:Double=0.0,endTime:Double=0.0) : Boolean
    {
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "confirmDownloaded")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "] url[" + urlInfo.m_url + "]")

        var result = false

        val clampedStartTime = if(startTime>=0) startTime else 0.0
        val clampedEndTime = if(endTime>=0) endTime else 0.0

        try
        {
            if (m_useLocalServer)
            {
                result = urlInfo.isFinishDownloaded(clampedStartTime,clampedEndTime)
            }
        }
        catch (e: Exception)
        {
            Log.e(l_Header, "Exception : $e")
        }
        Log.d(l_Header, "end " + urlInfo.m_url + " result : " + result)
        return result
    }

    /**
     * Delegates to the download worker's getUrlInfo with fixed flag values; isOldType is passed
     * through unchanged.
     */
    fun addUrlInfo(url: String, signature: SignatureInfo?, isOldType:Boolean=false):UrlInfo?
    {
        return m_downloadWorker.getUrlInfo(url,signature,true,true,false,isOldType)
    }

    /**
     * Builds a ConversionPlayInfo that maps urlInfo to a local-server URL with query parameters.
     * For playlists it also works out where the start and end times fall within the segment list.
     * Null means one of four things: local-server mode is off, no parsed media playlist was found,
     * the start time lies past the last segment, or an exception occurred.
     */
    fun conversionAccessUrl(urlInfo: UrlInfo, startTime:Double=0.0, endTime:Double=0.0, isOffline:Boolean=false, isLive:Boolean= false): ConversionPlayInfo?
    {
        var result: ConversionPlayInfo? = null
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "conversionAccessUrl")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "] url[" + urlInfo.m_url + "]")

        val clampedStartTime = if(startTime>=0) startTime else 0.0
        val clampedEndTime = if(endTime>=0) endTime else 0.0
        try
        {
            if ( m_useLocalServer == false )
            {
                Log.d(l_Header, "end " + urlInfo.m_url + " result " + result)
                return result;
            }

            // URLを作成
            var localUrl = m_LocalServerUrl + urlInfo.fileName
            // Parameters are joined with & in this order: start, end, then offline or reload.
            // Example: start 10.5, end 0 and isLive true give two parameters, the starttime key
            // set to 10.5 and the isReload key set to true. All key names come from
            // LocalServer_Content.Query.
            var paramter = ""
            if ( clampedStartTime > 0 )
            {
                paramter = "${LocalServer_Content.Query.starttime}=${clampedStartTime}"
            }
            if ( clampedEndTime > 0 )
            {
                if ( paramter.length > 0 )
                {
                    paramter += "&"
                }
                paramter += "${LocalServer_Content.Query.endtime}=${clampedEndTime}"
            }
            // When both flags are set, isOffline takes precedence and only the offline parameter
            // is added.
            if ( isOffline )
            {
                if ( paramter.length > 0 )
                {
                    paramter += "&"
                }
                paramter += "${LocalServer_Content.Query.isoffline}=true"
            }
            else if ( isLive )
            {
                if ( paramter.length > 0 )
                {
                    paramter += "&"
                }
                paramter += "${LocalServer_Content.Query.isReload}=true"
            }
            if ( paramter.length > 0 )
            {
                localUrl += "?" + paramter
            }

            // For files that are not playlists, these defaults go into the result unchanged:
            // segment start equals the clamped start, offset and segment end are 0, and total
            // equals the clamped end.
            var startSegmentTime:Double = clampedStartTime
            var startSegmentOffset:Double = 0.0
            var endSegmentTime:Double = 0.0
            var totalSegmentTime:Double = clampedEndTime

            if(UrlInfo.FileType.PlayList == urlInfo.m_fileType) {
                // セグメントの演算
                var mergeUrl = urlInfo

                // A parsed media playlist is used as it is, leaving mergeUrl as urlInfo. A master
                // playlist is replaced by its first parsed child media playlist, taken from the
                // hash-based or list-based child store as useHashSet selects. Any other playlist
                // type yields null.
                if(UrlInfo.PlayListType.Any == urlInfo.m_PlaylistType && true == urlInfo.m_parsePlaylist) {

                }
                else if(UrlInfo.PlayListType.MasterPlaylist == urlInfo.m_PlaylistType) {
                    if(VideoPlayer_Content.useHashSet) {
                        val start = urlInfo.m_childPlayList2.values.find { it.m_fileType == UrlInfo.FileType.PlayList && it.m_PlaylistType == UrlInfo.PlayListType.Any && it.m_parsePlaylist == true }
                        if (null != start) {
                            mergeUrl = start
                        }
                        else {
                            Log.d(l_Header, "end " + urlInfo.m_url + " result " + result)
                            return result
                        }
                    }
                    else {
                        val start = urlInfo.m_childPlayList.find { it.m_fileType == UrlInfo.FileType.PlayList && it.m_PlaylistType == UrlInfo.PlayListType.Any && it.m_parsePlaylist == true }
                        if (null != start) {
                            mergeUrl = start
                        }
                        else {
                            Log.d(l_Header, "end " + urlInfo.m_url + " result " + result)
                            return result
                        }
                    }
                }
                else {
                    Log.d(l_Header, "end " + urlInfo.m_url + " result " + result)
                    return result
                }

                // Segmentの合成時間
                var movietime:Double = 0.0
                var isHitStartSegment = false
                var isHitEndSegment = false

                val playlists = if(VideoPlayer_Content.useHashSet) mergeUrl.m_childPlayList2.values.toList() else mergeUrl.m_childPlayList

                // Walks the segments while summing m_movietime. Both ends of each range are
                // inclusive, so a time on a boundary matches the earlier segment. Example:
                // segments of 4, 4 and 4 with start 5 and end 9 give startSegmentTime 1, offset 4
                // and endSegmentTime 12, and the loop stops at the third segment.
                for(segment in playlists) {
                    // start point を含むセグメントを探す
                    // 合成セグメントにおけるstart synchronous timeを取得
                    if(!isHitStartSegment) {
                        if(movietime <= clampedStartTime && clampedStartTime <= movietime + segment.m_movietime) {
                            startSegmentTime = clampedStartTime - movietime
                            startSegmentOffset = movietime
                            isHitStartSegment = true
                        }
                    }
                    // end point を含むセグメントを探す
                    // 合成セグメントにおけるend synchronous timeを取得
                    if(!isHitEndSegment && clampedEndTime > 0.0) {
                        if(movietime <= clampedEndTime && clampedEndTime <= movietime + segment.m_movietime) {
                            endSegmentTime = movietime + segment.m_movietime
                            isHitEndSegment = true
                        }
                    }
                    // オーバーしているので処理を終了
                    if(isHitStartSegment && isHitEndSegment) {
                        break
                    }
                    movietime += segment.m_movietime
                }
                if(isHitEndSegment == false) {
                    endSegmentTime = movietime
                }

                // 合成ムービータイム
                if(isHitStartSegment) {
                    // Continuing the example, totalSegmentTime is end 9 minus offset 4, which is
                    // 5.
                    totalSegmentTime = clampedEndTime - startSegmentOffset
                }
                else {
                    // A start time past the summed duration matches no segment and gives null.
                    Log.d(l_Header, "end " + urlInfo.m_url + " result " + result)
                    return result
                }
            }

            // convert
            result = ConversionPlayInfo(urlInfo.m_url.toString(), localUrl, clampedStartTime, startSegmentTime, startSegmentOffset, clampedEndTime, totalSegmentTime, endSegmentTime)

            Log.d(l_Header, "end " + urlInfo.m_url + " result " + result)
        }
        catch ( e: Exception )
        {
            Log.e(l_Header, "Exception : $e")
            Log.d(l_Header, "end " + urlInfo.m_url + " result " + result)
        }
        return result
    }

    /**
     * Starts runDownloadFile on a new Default scope and returns at once, dropping the Deferred.
     * The caller's only way back is completionHandler, which is passed on together with fresh
     * result, stream and size refs.
     */
    fun downloadFile(path:String, starttime:Double=0.0, endtime:Double=0.0, isOffline:Boolean=false, isReload:Boolean=false, completionHandler: (Boolean,InputStream?,Long) -> Unit)
    {
        val result = Ref.BooleanRef()
        val inputStream = Ref.ObjectRef<InputStream?>()
        val resultSize = Ref.LongRef()

        val l_Header = Common_Utils.createLogHeader(s_ClassName, "downloadFile")

        CoroutineScope(Dispatchers.Default).async {
            runDownloadFile(l_Header,path,starttime,endtime,isOffline,isReload,completionHandler,result,inputStream,resultSize)
        }
    }

    /**
     * This wrapper and the next two each start their work on a new Default-dispatcher scope and
     * return the Deferred; the aliased imports point the same-named members at the package-level
     * functions.
     */
    fun downloadAllPlaylist(dlParam: DownloadWorker.DownloadParameter): Deferred<Boolean>
    {
        return CoroutineScope(Dispatchers.Default).async {
            runDownloadAllPlaylist(dlParam)
        }
    }

    fun downloadPreloadSegment(dlParam: DownloadWorker.DownloadParameter): Deferred<Boolean>
    {
        return CoroutineScope(Dispatchers.Default).async {
            downloadPreloadSegmentBlock(dlParam)
        }
    }

    fun downloadSegment(dlParam: DownloadWorker.DownloadParameter): Deferred<Boolean>
    {
        return CoroutineScope(Dispatchers.Default).async {
            downloadSegmentBlock(dlParam)
        }
    }

    /**
     * The package-level preload receives signature first and elm second, the reverse of this
     * method's parameter order.
     */
    fun preload(elm: List<Map<String, Any>>, signature: List<Map<String, Any>>): Deferred<Boolean>
    {
        return CoroutineScope(Dispatchers.Default).async() {
            preloadBlock(signature,elm)
        }
    }

    /**
     * Builds a SaveStorageCoroutine bound to this service and runs it by invoking the object as a
     * function inside the new coroutine.
     */
    fun saveStorage(list: List<Map<String, Any>>, offlineID: String, signature: List<Map<String, Any>>): Deferred<Pair<VideoPlayer_Content.ErrorCode,List<StorageResponce>>>
    {
        return CoroutineScope(Dispatchers.Default).async() {
            SaveStorageCoroutine(offlineID,signature,list,this@FileService)()
        }
    }

    /**
     * Builds a RemoveStorageCoroutine for the given IDs and this service, and invokes it as a
     * function inside the new coroutine.
     */
    fun removeStorage(list: List<String>, offlineID: String): Deferred<Pair<Boolean,List<StorageResponce>>>
    {
        return CoroutineScope(Dispatchers.Default).async() {
            RemoveStorageCoroutine(list,this@FileService,offlineID)()
        }
    }

    /**
     * Tracks one offline save or remove job by its offline ID string. The status moves from Idle
     * to Saveing or Removeing, and cancel moves it to Cancel while also raising the cancel token.
     */
    class StorageActionInfo(_offlineInfo : String) {
        enum class Status {
            Idle,                   // アイドル状態
            Saveing,                // 保存中
            Removeing,              // 削除中
            Cancel,                 // キャンセル中
            Finish                  // 完了
        }

        val m_offlineInfo = _offlineInfo
        val m_cancelToken = DownloadWorker.CancelToken()
        var m_status:Status = Status.Idle

        /**
         * Only a running save or remove can be cancelled; Idle, Cancel and Finish are left
         * unchanged, so calling cancel on a finished job does nothing.
         */
        fun cancel() {
            if ( m_status == Status.Saveing || m_status == Status.Removeing ) {
                m_status = Status.Cancel
                m_cancelToken.cancel = true
            }
        }

        /**
         * Clears only the token flag; m_status stays at Cancel until other code changes it.
         */
        fun cancelOff() {
            m_cancelToken.cancel = false
        }

        fun isCancel() : Boolean {
            return m_status == Status.Cancel
        }

        /**
         * A job still counts as active while its cancellation is pending, so the waiting loops
         * below keep polling until it reaches Idle or Finish.
         */
        fun isActive() : Boolean {
            return m_status == Status.Saveing || m_status == Status.Removeing || m_status == Status.Cancel
        }
    }

    /**
     * The cancel methods below read this list only while holding m_mutexStorageAction.
     */
    val m_storageActionList = mutableListOf<FileService.StorageActionInfo>()
    val m_mutexStorageAction = Mutex()

    /**
     * 保存してオフラインコンテンツのキャンセルを実行
     */
    suspend fun cancelDownloadOffline() : Boolean
    {
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "cancelDownloadOffline")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "]")
        try
        {
            // Polls every 100 ms until no job is saving, removing or cancelling; saving jobs are
            // asked to cancel, while removing jobs are only waited for. The lock is released
            // before delay, so other coroutines can take it while this one waits, and there is no
            // time limit. Returns true once the list is quiet, and false only on an exception.
            do  {
                var isRetry = false
                m_mutexStorageAction.withLock {
                    for ( elm in m_storageActionList ) {
                        when ( elm.m_status ) {
                            StorageActionInfo.Status.Removeing -> {
                                isRetry = true
                            }
                            StorageActionInfo.Status.Saveing -> {
                                isRetry = true
                                elm.cancel()
                            }
                            StorageActionInfo.Status.Cancel -> {
                                isRetry = true
                            }
                            else -> {

                            }
                        }
                    }
                }

                if ( isRetry ) {
                    delay(100) // ms
                }
                else {
                    break
                }
            } while(true)
            Log.d(l_Header, "end " + true)
            return true
        }
        catch ( e: Exception )
        {
            Log.e(l_Header, "Exception : $e")
            Log.d(l_Header, "end " + false)
        }
        return false
    }

    /**
     * 保存してオフラインコンテンツのIDを指定したキャンセルを実行
     */
    suspend fun cancelDownloadIdOffline(offlineID: String) : Boolean
    {
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "cancelDownloadIdOffline")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "]")
        try
        {
            do  {
                var isRetry = false
                m_mutexStorageAction.withLock {
                    // Only the first entry with this ID is checked. An unknown ID, or a job that
                    // is idle or finished, returns true on the first pass.
                    val info = m_storageActionList.firstOrNull { it.m_offlineInfo == offlineID }
                    if ( info != null ) {
                        when ( info.m_status ) {
                            StorageActionInfo.Status.Removeing -> {
                                isRetry = true
                            }
                            StorageActionInfo.Status.Saveing -> {
                                isRetry = true
                                info.cancel()
                            }
                            StorageActionInfo.Status.Cancel -> {
                                isRetry = true
                            }
                            else -> {

                            }
                        }
                    }
                }

                if ( isRetry ) {
                    delay(100) // ms
                }
                else {
                    break
                }
            } while(true)
            Log.d(l_Header, "end " + true)
            return true
        }
        catch ( e: Exception )
        {
            Log.e(l_Header, "Exception : $e")
            Log.d(l_Header, "end " + false)
        }
        return false
    }

    /**
     * size is in whole megabytes, truncated, as filled in by getInfoOffline.
     */
    data class StorageResponce(
        var result :Boolean = false,
        var id : String = "",
        var size :Int = 0
    )

    /**
     * Filled from info.txt by getOfflineInfo. version keeps 1.0 when the file has no version line,
     * and result is true only when all four required keys were read.
     */
    data class OfflineInfo(
        var result :Boolean = false,
        var id : String = "",
        var url :String = "",
        var starttime :Double = 0.0,
        var endtime :Double = 0.0,
        var version : String = "1.0"
    )

    /**
     * プレイリストIDからオフラインコンテンツの情報を取得
     * @param playlistID プレイリストID
     * @return ステータスコードとオフラインコンテンツの情報
     */
    fun getOfflineInfo(playlistID: String): OfflineInfo
    {
        var correctInfo = OfflineInfo()
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "getOfflineInfo")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "] playlistID[" + playlistID + "]")
        try
        {
            // Reads info.txt from the storage subfolder named after playlistID.
            val folderName = File(m_storageDir, playlistID).path

            val infoFile = File(folderName, "info.txt")
            if(infoFile.exists()) {

                var isPlaylistID = false
                var isBaseUrl = false
                var isStartTime = false
                var isEndTime = false

                val fr = InputStreamReader(FileInputStream(infoFile), Charsets.UTF_8)
                fr.readLines().forEach { line ->
                    val values = line.split(':')
                    if(values.size >= 2) {
                        var value = values[1]
                        for (i in 2..values.size - 1) {
                            value += (":" + values[i])
                        }
                        when (values.get(0)) {
                            "play_list_id" -> {
                                if(value == playlistID) {
                                    correctInfo.id = value
                                    isPlaylistID = true
                                }
                                else {
                                    Log.e(l_Header, "\u30d7\u30ec\u30a4\u30ea\u30b9\u30c8ID\u304c\u8aa4\u3063\u3066\u3044\u307e\u3059")
                                    // Because forEach is inline, this return exits getOfflineInfo
                                    // itself. A wrong ID or an unparsable time therefore ends
                                    // parsing at once with result false, and the finally block
                                    // still logs.
                                    return correctInfo
                                }
                            }
                            "baseurl" -> {
                                correctInfo.url = value
                                isBaseUrl = true
                            }
                            "starttime" -> {
                                val doubleValue = value.toDoubleOrNull()
                                if (null != doubleValue) {
                                    correctInfo.starttime = doubleValue
                                    isStartTime = true
                                }
                                else {
                                    Log.e(l_Header, "starttime\u304c\u4e0d\u6b63\u3067\u3059")
                                    return correctInfo
                                }
                            }
                            "endtime" -> {
                                val doubleValue = value.toDoubleOrNull()
                                if (null != doubleValue) {
                                    correctInfo.endtime = doubleValue
                                    isEndTime = true
                                }
                                else {
                                    Log.e(l_Header, "endtime\u304c\u4e0d\u6b63\u3067\u3059")
                                    return correctInfo
                                }
                            }
                            "version" -> {
                                correctInfo.version = value
                            }
                        }
                    }
                }
                // version is optional, but all four of the other keys must have been read.
                if(isPlaylistID && isBaseUrl && isStartTime && isEndTime) {
                    correctInfo.result = true
                }
                else {
                    Log.e(l_Header, "\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u306a\u3044\u30d1\u30e9\u30e1\u30fc\u30bf\u304c\u5b58\u5728\u3057\u307e\u3059 [playlist:" + isPlaylistID + "/baseurl:" + isBaseUrl + "/starttime:" + isStartTime + "/endtime:" + isEndTime + "]")
                }
            }
            else {
                Log.e(l_Header, "\u30d5\u30a1\u30a4\u30eb\u304c\u5b58\u5728\u3057\u307e\u305b\u3093")
            }
        }
        catch(e: Exception)
        {
            Log.e(l_Header, "Exception : $e")
            correctInfo.result = false
        }
        finally
        {
            Log.d(l_Header, "end " + correctInfo)
        }
        return correctInfo
    }

    /**
     * Carries the path and callback across the permission round-trip. stepCount 0 means the
     * permission check is still to run, and 1 means the path is resolved next.
     */
    class GetOfflineInfo_withFilePath_StepInfo(
        val filePath: String,
        val completionHandler: (VideoPlayer_Content.ErrorCode,String?) -> Unit,
        var stepCount: Int = 0
    )

    /**
     * ファイルパスからオフラインファイルのURLを返す
     * @param filePath ファイルパス
     * @param completionHandler コールバック
     * @return 処理結果
     */
    fun getOfflineInfo_withFilePath(filePath: String, completionHandler: (VideoPlayer_Content.ErrorCode,String?) -> Unit): Boolean
    {
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "getOfflineInfo_withFilePath")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "] filePath[" + filePath + "]")

        var result = false
        try
        {
            // Returns true once the steps ran without throwing; the return value of the steps is
            // not used. Their outcome, whether immediate or after a permission prompt, reaches
            // completionHandler.
            val stepInfo = GetOfflineInfo_withFilePath_StepInfo( filePath, completionHandler)
            getOfflineInfo_withFilePath_Steps(stepInfo)
            result = true
        }
        catch (e: Exception)
        {
            Log.e(l_Header, "Exception : " + e)
        }
        finally
        {
            Log.d(l_Header, "end " + result)
        }
        return result
    }

    /**
     * ファイルパスからオフラインファイルのURLを返す
     * @param stepInfo ステップ情報
     * @return true:成功または許可待ち false:失敗
     */
    fun getOfflineInfo_withFilePath_Steps(stepInfo: GetOfflineInfo_withFilePath_StepInfo): Boolean
    {
        // Step 0 increments stepCount before anything else, so re-entry from the permission
        // callback goes straight to step 1.
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "getOfflineInfo_withFilePath_Steps")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "]")
        try
        {
            if(stepInfo.stepCount == 0) {
                stepInfo.stepCount++

                // ストレージ権限の確認
                if (Common_Utils.isMediaStorePath(stepInfo.filePath) || Common_Utils.isExternalPath(stepInfo.filePath)) {
                    if(ActivityCompat.checkSelfPermission(m_context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        val requestPermissionCallback = fun (requestCode:Int, grantResults:IntArray?)
                        {
                            if ( checkRequestPermissionResult(requestCode,grantResults) == true ) {
                                // ステップ処理を再起動
                                getOfflineInfo_withFilePath_Steps(stepInfo)
                            }
                            else {
                                val message = "\u30b9\u30c8\u30ec\u30fc\u30b8\u5229\u7528\u8a31\u53ef\u304c\u3042\u308a\u307e\u305b\u3093"
                                Log.e(l_Header, "error : $message")
                                stepInfo.completionHandler(VideoPlayer_Content.ErrorCode.PermissionError,null)
                            }
                        }
                        // If the callback cannot be registered, no request is sent and
                        // completionHandler receives Internal.
                        if(m_pluginParent.setPermissionCallback(VideoPlayer_Content.REQUESTCODE_READ_EXTERNAL_STORAGE_PERMISSION,requestPermissionCallback) == false) {
                            stepInfo.completionHandler(VideoPlayer_Content.ErrorCode.Internal,null)
                            Log.d(l_Header, "end " + false)
                            return false
                        }

                        m_cordovaInterface.requestPermission(m_pluginParent as CordovaPlugin,VideoPlayer_Content.REQUESTCODE_READ_EXTERNAL_STORAGE_PERMISSION,Manifest.permission.READ_EXTERNAL_STORAGE);
                        Log.d(l_Header, "end " + true)
                        return true
                    }
                }
            }
            // Reached in the same call when no permission was needed, or on re-entry from the
            // permission callback.
            if(stepInfo.stepCount == 1) {

                var isExists = true
                var url = stepInfo.filePath

                // A MediaStore URI exists when the query returns a cursor with at least one row,
                // and it is passed back as given. A file path is checked with exists and returned
                // as a file URI built by Uri.fromFile.
                if (Common_Utils.isMediaStorePath(stepInfo.filePath)) {

                    // MediaStoreファイルの存在チェック
                    val mediaStoreUri: Uri = Uri.parse(stepInfo.filePath)

                    val cursor =
                        this.m_context.contentResolver.query(
                            mediaStoreUri,
                            arrayOf(MediaStore.Images.Media._ID),
                            null,
                            null,
                            null
                        )
                    if (cursor == null) {
                        isExists = false
                    } else {
                        if (!cursor.moveToFirst()) {
                            isExists = false
                        }
                        cursor.close()
                    }
                } else {
                    if (isExists) {
                        val file = File(stepInfo.filePath)
                        if (!file.exists()) {
                            isExists = false
                        }
                    }
                    val uri: Uri = Uri.fromFile(File(stepInfo.filePath))
                    url = uri.toString()
                }
                if (isExists) {
                    stepInfo.completionHandler(VideoPlayer_Content.ErrorCode.Success, url)
                } else {
                    // A missing file or media entry reports DownloadError with no URL.
                    stepInfo.completionHandler(VideoPlayer_Content.ErrorCode.DownloadError, null)
                    Log.d(l_Header, "end " + false)
                    return false
                }
            }
        }
        catch ( e: Exception )
        {
            Log.e(l_Header, "Exception : $e")
            // Any exception in either step reports Exception with no URL and returns false.
            stepInfo.completionHandler(VideoPlayer_Content.ErrorCode.Exception,null)
            Log.d(l_Header, "end " + false)
            return false
        }
        Log.d(l_Header, "end " + true)
        return true
    }

    /**
     * オフラインコンテンツの一覧取得
     * @return <ステータス,オブジェクトリスト>
     */
    fun getInfoOffline(): Pair<Boolean,List<StorageResponce>>
    {
        // Returns one StorageResponce for each subfolder of the storage folder except the camera
        // folder, with the folder name as the ID and the size truncated to megabytes; for example,
        // 5767168 becomes 5. result stays false if m_storageDir is null.
        val contentInfoList = mutableListOf<StorageResponce>()
        var result = false
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "getInfoOffline")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "]")
        try
        {
            val path = m_storageDir
            if ( path != null )
            {
                val dir = File(path)
                val cameraFolder=getCameraFolder()
                dir.listFiles()?.forEach {
                    // The camera folder is skipped by an exact match on the path string, so
                    // getCameraFolder must produce the same form as File.path.
                    if(it.path!=cameraFolder &&it.isDirectory) {
                        val strId = it.getName()
                        val itPath = it.toString()
                        val val_size = Common_Utils.getFolderSize(itPath)
                        val calcSize = (val_size / (1024.0 * 1024.0)).toInt()
                        contentInfoList.add(StorageResponce(id = strId, size = calcSize))
                    }
                }

                result = true
            }
        }
        catch ( e: Exception )
        {
            Log.e(l_Header, "Exception : $e")
        }
        finally
        {
            Log.d(l_Header, "end " + result)
        }
        return Pair(result,contentInfoList)
    }

    /**
     * Appends directly to m_storageDir, so the result names a subfolder only when that value ends
     * with a separator, as the fallback path built in init does.
     */
    public fun getCameraFolder():String
    {
        return "${m_storageDir}camera";
    }

    /**
     * Follows the same joining rule as getCameraFolder.
     */
    public fun getCameraTempFolder():String
    {
        return "${m_storageDir}cameraTemp";
    }

    /**
     * Lists the regular files directly inside the camera folder, each with its name, path and size
     * truncated to megabytes. A missing folder gives an empty list with true; only an exception
     * gives false.
     */
    fun getRecordingInfo(): Pair<Boolean,List<Map<String, Any>>>
    {
        val recordingInfoList = mutableListOf<Map<String, Any>>()
        var result = true
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "getRecordingInfo")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "]")
        try
        {
            val recordingPath = getCameraFolder()
            val file = File(recordingPath)
            if (file.exists())
            {
                val files = file.listFiles()
                files?.forEach { f ->
                    if(!f.isDirectory) {
                        recordingInfoList.add(mapOf(
                            "fileName" to f.name,
                            "path" to f.path,
                            "size" to (f.length() / (1024.0 * 1024.0)).toInt()
                        ))
                    }
                }
            }
        }
        catch ( e: Exception )
        {
            Log.e(l_Header, "Exception : $e")
            result = false
        }
        finally
        {
            Log.d(l_Header, "end " + result)
        }
        return Pair(result,recordingInfoList)
    }


    /**
     * Has the same two-step shape as the offline file path steps, but reports its outcome through
     * callbackInterface.
     */
    class RemoveRecordingData_StepInfo(
        val filePath: List<String>,
        val callbackInterface: ApiCallbackInterface,
        var stepCount: Int = 0
    )

    /**
     * Only the first grant result decides; a null or empty result array gives false.
     */
    fun checkRequestPermissionResult(requestCode:Int, grantResults:IntArray?):Boolean {
        var result = false

        if ( grantResults == null ) {
            return result
        }

        if( grantResults.isNotEmpty() ){
            if(PackageManager.PERMISSION_GRANTED == grantResults[0]){
                result = true
            }
        }
        return result
    }

    /**
     * 録画データ削除
     * @param filePath
     * @return 処理結果
     */
    fun removeRecordingData(filePath: List<String>, callbackInterface: ApiCallbackInterface): Boolean
    {
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "removeRecordingData")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "]")

        var result = false
        try
        {
            // Unlike the offline file path wrapper, this returns the steps' own result. False
            // therefore means an error has already been reported to callbackInterface.
            val stepInfo = RemoveRecordingData_StepInfo( filePath, callbackInterface)
            result = removeRecordingDataSteps(stepInfo)
        }
        catch (e: Exception)
        {
            Log.e(l_Header, "Exception : " + e)
        }
        finally
        {
            Log.d(l_Header, "end " + result)
        }
        return result
    }

    /**
     * 録画データ削除ステップ処理
     * @param stepInfo ステップ情報
     * @return true:成功または許可待ち false:失敗
     */
    fun removeRecordingDataSteps(stepInfo: RemoveRecordingData_StepInfo): Boolean
    {
        val l_Header = Common_Utils.createLogHeader(s_ClassName, "removeRecordingDataSteps")
        Log.d(l_Header, "start - [" + Thread.currentThread().name + "]")
        var addtionalProperties = mutableMapOf<String,Any>()
        try
        {
            // Write permission is requested if even one path is a MediaStore or external path;
            // when it is granted, the callback re-enters at step 1.
            if(stepInfo.stepCount == 0) {
                stepInfo.stepCount++

                var isExternal = false
                stepInfo.filePath.forEach { path ->
                    if (Common_Utils.isMediaStorePath(path) || Common_Utils.isExternalPath(path)) {
                        isExternal = true
                    }
                }
                if(isExternal) {
                    if (ActivityCompat.checkSelfPermission( m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {

                        val requestPermissionCallback = fun (requestCode:Int, grantResults:IntArray?)
                        {
                            if ( checkRequestPermissionResult(requestCode,grantResults) == true ) {
                                // ステップ処理を再起動
                                removeRecordingDataSteps(stepInfo)
                            }
                            else {
                                val message = "\u30b9\u30c8\u30ec\u30fc\u30b8\u5229\u7528\u8a31\u53ef\u304c\u3042\u308a\u307e\u305b\u3093"
                                Log.e(l_Header, "error : $message")
                                stepInfo.callbackInterface.onError(VideoPlayer_Content.ErrorCode.PermissionError,message,false)
                            }
                        }
                        if(m_pluginParent.setPermissionCallback(VideoPlayer_Content.REQUESTCODE_WRITE_EXTERNAL_STORAGE_PERMISSION,requestPermissionCallback) == false) {
                            val message = "\u30b3\u30fc\u30eb\u30d0\u30c3\u30af\u767b\u9332\u306b\u5931\u6557\u3057\u307e\u3057\u305f"
                            Log.e(l_Header, "error : $message")
                            stepInfo.callbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal,message,false)
                            Log.d(l_Header, "end " + false)
                            return false
                        }

                        m_cordovaInterface.requestPermission(m_pluginParent as CordovaPlugin,VideoPlayer_Content.REQUESTCODE_WRITE_EXTERNAL_STORAGE_PERMISSION,Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        Log.d(l_Header, "end " + true)
                        return true
                    }
                }
            }
            if(stepInfo.stepCount == 1) {

                var isError = false

                val successList = mutableListOf<String>()
                val errorList = mutableListOf<String>()

                // On API 29 and later, MediaStore paths are deleted through the content resolver,
                // and any call that does not throw counts as a success. Every other path,
                // including MediaStore strings on older releases, goes through File.
                stepInfo.filePath.forEach { path ->
                    var isProcessFinish = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                        // MediaStoreデータ削除
                        if(Common_Utils.isMediaStorePath(path)) {
                            val file = Uri.parse(path)
                            try {
                                Log.d(l_Header,"delete media store uri : ${file}")
                                this.m_context.contentResolver.delete(file, null, null)
                                successList.add(path)
                            }
                            catch ( e: Exception )
                            {
                                Log.e(l_Header, "Exception : $e")
                                errorList.add(path)
                                isError = true
                            }
                            isProcessFinish = true
                        }
                    }
                    if(isProcessFinish == false) {
                        val file = File(path)
                        if(file.exists()) {
                            try
                            {
                                // A successful deleteRecursively moves on to the next path. A
                                // false result or an exception puts the path in errorList and sets
                                // isError. Paths that do not exist go in neither list and are not
                                // errors.
                                if(file.deleteRecursively()) {
                                    successList.add(path)
                                    return@forEach
                                }
                                else {
                                    Log.e(l_Header, "\u524a\u9664\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f : $path")
                                    errorList.add(path)
                                }
                            }
                            catch (e:Exception) {
                                Log.e(l_Header, "Exception : $e")
                                errorList.add(path)
                            }
                            isError = true
                        }
                    }
                }
                addtionalProperties.put("filePath",successList);
                addtionalProperties.put("errorFilePath",errorList);

                // Any failure reports both lists through onError; otherwise onSuccess receives
                // only the deleted paths.
                if(isError == true) {
                    stepInfo.callbackInterface.onError(VideoPlayer_Content.ErrorCode.Exception,"\u524a\u9664\u306b\u5931\u6557\u3057\u305f\u30d5\u30a1\u30a4\u30eb\u304c\u3042\u308a\u307e\u3059",false,
                        Common_Utils.AddtionalCallback_List("filePath",successList),
                        Common_Utils.AddtionalCallback_List("errorFilePath",errorList)
                    )
                }
                else {
                    stepInfo.callbackInterface.onSuccess(VideoPlayer_Content.ErrorCode.Success,"",false,
                        Common_Utils.AddtionalCallback_List("filePath",successList)
                    )
                }
            }
        }
        catch ( e: Exception )
        {
            Log.e(l_Header, "Exception : $e")
            // An unexpected exception reports empty lists, even if some paths had already been
            // deleted.
            stepInfo.callbackInterface.onError(VideoPlayer_Content.ErrorCode.Exception,"$e",false,
                Common_Utils.AddtionalCallback_List("filePath",emptyList<String>()),
                Common_Utils.AddtionalCallback_List("errorFilePath",emptyList<String>())
            )
            Log.d(l_Header, "end " + false)
            return false
        }
        Log.d(l_Header, "end " + true)
        return true
    }

}
