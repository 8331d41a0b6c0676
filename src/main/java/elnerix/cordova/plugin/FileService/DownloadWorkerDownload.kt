/*
 * Makes the file behind a download request ready for use. It waits on a download already in
 * progress, reuses an existing copy, or queues a new download. It then parses the playlist and can
 * copy the file into a per-playlist storage folder. Per-URL state lives in the UrlInfo and is
 * guarded by its mutex, which is held only while status is read and changed. The mutex is released
 * before queueing, parsing or copying. Any failed step, cancellation or exception gives false.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log
import java.io.File
import elnerix.cordova.plugin.VideoPlayer.Common_Utils

internal suspend fun DownloadWorker.downloadWorkerDownload(dlParam: DownloadWorker.DownloadParameter): Boolean {
    var ret = false
    var strStorage = ""
    var urlInfo = dlParam.m_urlInfo
    // True only while this call holds urlInfo's mutex, so the catch block releases it only when it
    // is held. Every explicit unlock below clears it.
    var isLocked = false

    val methodName = "dw_download"
    val classname = DownloadWorker.s_ClassName
    val log_header = Common_Utils.createLogHeader(classname, methodName)
    val currentThreadName = Thread.currentThread().name
    val url = "${dlParam.m_urlInfo.m_url}"

    Log.d(log_header, "start - [$currentThreadName] url [${url}]")

    try {
        Log.d(log_header, "target url [${urlInfo.m_url}]")

        // Cancellation is checked before taking the mutex, so a cancelled request never waits on
        // it.
        if (dlParam.isCancel()) {
            Log.d(log_header, "cancel [${urlInfo.m_url}]")
            return false
        }

        Log.d(log_header, "check wait ..- [$currentThreadName] url [${url}]")
        urlInfo.lockMutex()
        isLocked = true
        var response: UrlInfo.Response
        var isDownload = false
        var isReload = false
        Log.d(log_header, "check run - [$currentThreadName] url [${url}]")
        // Idle and Failure always download. Downloading and Wait wait for the other download and
        // fetch again only if it fails. Finish fetches again when a reload is requested and
        // reloadTimeCheck passes, or, without reload, when the file is missing.
        when (urlInfo.m_status) {
            UrlInfo.Status.Idle, UrlInfo.Status.Failure -> {
                Log.d(log_header, "idle download [${urlInfo.m_url}]")
                isDownload = true
            }

            UrlInfo.Status.Downloading, UrlInfo.Status.Wait -> {
                Log.d(log_header, "waiting download [${urlInfo.m_url}]")
                response = urlInfo.waitDownloading()
                if (response == UrlInfo.Response.Failure) {
                    Log.e(log_header, "error downloadwork")
                    isDownload = true
                }
            }

            UrlInfo.Status.Finish -> {
                if (dlParam.m_reload) {
                    if (urlInfo.reloadTimeCheck()) {
                        Log.d(log_header, "reload file [${urlInfo.m_url}]")
                        // Setting isReload skips the existing-copy lookup below, so a reload
                        // always queues a fresh download.
                        urlInfo.setStatus(UrlInfo.Status.Idle)
                        isReload = true
                        isDownload = true
                    } else {
                        Log.d(log_header, "no reload file [${urlInfo.m_url}]")
                    }
                } else {
                    if (urlInfo.isFileExist()) {
                        Log.d(log_header, "finished download [${urlInfo.m_url}]")
                    } else {
                        Log.d(log_header, "missing file [${urlInfo.m_url}]")
                        urlInfo.setStatus(UrlInfo.Status.Failure)
                        isDownload = true
                    }
                }
            }

            else -> {
            }
        }

        // Cancellation is checked again after the status decision. This return bypasses the catch
        // block, so the mutex is released here first.
        if (dlParam.isCancel()) {
            urlInfo.unlockMutex()
            isLocked = false
            Log.d(log_header, "cancel [${urlInfo.m_url}]")
            return false
        }

        if (dlParam.m_isStorageSave) {
            // A subfolder of m_storageDir named by the playlist id, created before any file is
            // copied into it.
            strStorage = File(m_parentFileService.m_storageDir, (dlParam.m_play_list_id ?: "")).path
            Common_Utils.createDir(strStorage)
        }

        if (isDownload) {
            var isExist = false
            if (!isReload) {
                // reuse a copy of the file that already exists elsewhere
                val saveDir = m_parentFileService.fileExists(urlInfo.fileName)
                if (null != saveDir) {
                    urlInfo.setStatus(UrlInfo.Status.Downloading, saveDir)
                    Log.d(log_header, "testlog exist file [$saveDir]")
                    urlInfo.unlockMutex()
                    isLocked = false
                    Log.d(log_header, "check after - [$currentThreadName] url [${url}]")
                    Log.d(log_header, "check download finish - [$currentThreadName] url [${url}]")
                    if (FileService_Content.isUseBuffer) {
                        urlInfo.fileToByteBuffer()
                    }
                    isExist = true
                } else {
                    Log.d(log_header, "testlog not exist file [${urlInfo.fileName}]")
                }
            }

            if (!isExist) {
                // Offline mode cannot fetch, so a file with no existing copy ends the request.
                if (dlParam.m_isOffline) {
                    Log.e(log_header, "error \u30aa\u30d5\u30e9\u30a4\u30f3\u30e2\u30fc\u30c9\u3067\u30d5\u30a1\u30a4\u30eb\u304c\u5b58\u5728\u3057\u306a\u3044")
                    urlInfo.unlockMutex()
                    isLocked = false
                    return false
                }
                // Status Wait records the target path, which is the storage subfolder or else the
                // cache dir. While the status is Wait, later callers for this URL take the waiting
                // branch.
                if (dlParam.m_isStorageSave) {
                    urlInfo.setStatus(UrlInfo.Status.Wait, File(strStorage, urlInfo.fileName).path)
                } else {
                    urlInfo.setStatus(
                        UrlInfo.Status.Wait,
                        File(m_parentFileService.m_cacheDir, urlInfo.fileName).path
                    )
                }
                // The mutex is released before queueing, so other callers for this URL can inspect
                // the Wait status while this call suspends.
                urlInfo.unlockMutex()
                isLocked = false

                Log.d(log_header, "check after - [$currentThreadName] url [${url}]")
                urlInfo.setCancelToken(dlParam.m_cancelToken)

                // new download queue
                Log.d(log_header, "download queue start Download [${urlInfo.fileName}]")
                // The deferred is obtained before the item is pushed with the request's priority.
                // Any response other than Success ends the request.
                val completableDeferred = urlInfo.getCompletableDeferred()
                m_queue.push(OperationItem(urlInfo, dlParam.m_priority))
                response = completableDeferred.await()
                Log.d(log_header, "check download finish - [$currentThreadName] url [${url}]")
                Log.d(log_header, "download queue finish Download [${response} / ${urlInfo.fileName}]")
                if (response != UrlInfo.Response.Success) {
                    return false
                }
            }

            // Status becomes Finish only after the playlist parses successfully, using the
            // request's time range, offline flag and reload flag.
            if (parsePlaylist(
                    urlInfo,
                    dlParam.m_startTime,
                    dlParam.m_endTime,
                    dlParam.m_isOffline,
                    isReload
                ).await()
            ) {
                urlInfo.setStatus(UrlInfo.Status.Finish)
            } else {
                Log.e(log_header, "error parsePlaylist")
                return false
            }
        } else {
            urlInfo.unlockMutex()
            isLocked = false
            // A file already in place is parsed again only when a time range is given. For
            // example, 0.0/0.0 skips parsing, while 0.0/30.0 parses with offline and reload passed
            // as false.
            if (dlParam.m_startTime > 0.0 || dlParam.m_endTime > 0.0) {
                if (!parsePlaylist(
                        urlInfo,
                        dlParam.m_startTime,
                        dlParam.m_endTime,
                        false,
                        false
                    ).await()
                ) {
                    Log.e(log_header, "error parsePlaylist")
                    return false
                }
            }
        }

        // This applies to both branches. A storage-save request succeeds only if the file is also
        // copied into the playlist's storage subfolder.
        if (dlParam.m_isStorageSave) {
            val destPath = File(strStorage, urlInfo.fileName).path
            if (!urlInfo.duplicateFile(destPath)) {
                Log.e(log_header, "error duplicateFile")
                return false
            }
        }
        ret = true
    } catch (e: Exception) {
        Log.e(log_header, "Exception - [$currentThreadName] url [${url}]: $e")
        // An exception while the URL's mutex is held releases it, so later callers for this URL
        // are not blocked.
        if (isLocked) {
            urlInfo.unlockMutex()
        }
    } finally {
        // Only logs. ret is still false after any early return or caught exception.
        Log.d(log_header, "end - [$currentThreadName] url [${url}]: [$ret]")
    }

    return ret
}
