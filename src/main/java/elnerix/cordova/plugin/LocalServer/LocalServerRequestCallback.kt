/*
 * Serves each request to the local HTTP server by fetching the named media file through
 * FileService and returning its bytes. The path before any "?" gives the file name, and four
 * optional query values (start time, end time, offline flag, reload flag) go to downloadFile
 * unchanged. The response is written inside the download callback: the whole stream is read into
 * memory and sent with a content type chosen from the file name. A null request, a failed download
 * or a null stream, or an exception before the download, each get a 500 response.
 */
package elnerix.cordova.plugin.LocalServer

import android.app.Activity
import android.content.Context
import android.util.Log

import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

import java.io.ByteArrayOutputStream
import java.net.URL

import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.VideoPlayer.Common_Utils

/**
 * @brief リクエスト処理
 */
class LocalServerRequestCallback : HttpServerRequestCallback {

    companion object {
        /**
         * Joined with the function name by Common_Utils.createLogHeader to build the log tag.
         */
        private val s_ClassName = LocalServerRequestCallback::class.java.name
    }

    /**
     * コンテキスト情報
     */
    private val m_context: Context

    /**
     * 親Activity情報
     */
    private val m_activity: Activity

    /**
     * ファイルサービス
     */
    private val m_fileService: FileService

    /**
     * コンストラクタ
     */
    constructor(_context: Context, _activity: Activity, _fileService: FileService) {
        m_context = _context
        m_activity = _activity
        m_fileService = _fileService
    }

    /**
     * リクエスト受信処理
     */
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {

        //======================================================================================
        // デバッグログ出力
        //======================================================================================
        var funcName = "onRequest"
        var logHeader = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        try {
            //======================================================================================
            // リクエストチェック
            //======================================================================================
            if (request == null) {
                // A null request cannot be parsed, so it gets 500 at once. The inner catch only
                // logs a failure while writing that response, and the outer finally still logs
                // "end".
                try {
                    response?.code(500)
                    response?.end()
                } catch (e: Exception) {
                    Log.e(logHeader, "Exception : $e")
                }
                return
            }

            //======================================================================================
            // リクエスト情報取得
            //======================================================================================
            var startTime: Double = 0.0
            var endTime: Double = 0.0
            var isOffline: Boolean = false
            var isReload: Boolean = false

            // リクエストURL取得
            val urlStr = request.url.split("?")[0]

            // リクエストの追加情報取得
            request.query.get(LocalServer_Content.Query.starttime.toString())?.let {
                startTime = it[0].toDouble()
            }
            request.query.get(LocalServer_Content.Query.endtime.toString())?.let {
                endTime = it[0].toDouble()
            }
            request.query.get(LocalServer_Content.Query.isoffline.toString())?.let {
                isOffline = Common_Utils.toBoolean(it[0])
            }
            request.query.get(LocalServer_Content.Query.isReload.toString())?.let {
                isReload = Common_Utils.toBoolean(it[0])
            }

            // urlからファイル名取得
            val urlFileName = Common_Utils.getUrlFileName(urlStr)
            Log.d(logHeader, "target filename [" + urlFileName + "]")

            // The HTTP response is written only inside this callback. A failed download, or one with
            // no stream to send, gets 500.
            m_fileService.downloadFile(
                urlFileName,
                startTime,
                endTime,
                isOffline,
                isReload
            ) { downloadResultCode, stream, size ->
                if(!downloadResultCode || null == stream){
                    response?.code(500)
                    response?.end()
                }else{
                    try {
                        // 出力ファイルストリーム
                        var outputStream = ByteArrayOutputStream()

                        // ファイルバイナリ格納用 (空ファイルでも読み進められる大きさにする)
                        var buf = ByteArray(if (size > 0) size.toInt() else 4096)

                        // ファイル読み込み
                        var len = 0
                        // Each pass appends exactly the len bytes just read. The full file is held
                        // in memory before anything is sent.
                        while ((stream.read(buf, 0, buf.size)).also { len = it } != -1) {
                            outputStream.write(buf, 0, len)
                        }

                        // 読み込んだファイルデータ
                        val body = outputStream.toByteArray()

                        // 出力ファイル設定
                        if (Common_Utils.isHLS(urlFileName)) {
                            response?.send("application/vnd.apple.mpegurl", body)
                        } else if (Common_Utils.isTS(urlFileName)) {
                            response?.send("video/mp2t", body)
                        } else {
                            response?.send("video/mp4", body)
                        }
                    } finally {
                        // ファイルストリームを閉じる (also when reading or sending throws)
                        stream.close()
                    }
                }
            }

        } catch (e: java.lang.Exception) {
            // Logs the exception before the 500 is written, so the cause is kept even if writing
            // the response fails too.
            Log.e(logHeader, "Exception : $e")
            // a request that fails before the download, such as a time that is no number, gets 500
            response?.code(500)
            response?.end()
        } finally {

            //======================================================================================
            // デバッグログ出力
            //======================================================================================
            Log.d(logHeader, "end")
        }
    }

    /**
     * Takes the last "/" segment of url.file and cuts it at the first "?". For example,
     * "/v/a.m3u8?t=1" gives "a.m3u8", and a path ending in "/" gives an empty string.
     */
    protected fun getFilenameFromURL(url: URL): String {
        return url.file.split("/".toRegex()).last().let {
            if (it.indexOf("?") > -1) {
                return it.substring(0, it.indexOf("?"))
            } else {
                return it
            }
        }
    }
}
