/*
 * Serves HTTP GET requests on localhost, handing each matching path to a
 * LocalServerRequestCallback built from the context, activity and file service. The port comes
 * from an OS-assigned binding made at construction. setFileService must run before start, which
 * registers the route and listens, and getAddress builds the base URL from that port.
 */
package elnerix.cordova.plugin.LocalServer

import android.app.Activity
import android.content.Context
import android.util.Log
import com.koushikdutta.async.http.server.AsyncHttpServer
import java.net.Socket
import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.VideoPlayer.Common_Utils

//ローカルサーバー
class LocalServer(private val m_context: Context,private val m_activity: Activity)//コンストラクター
{
    companion object {
        private val s_ClassName: String = LocalServer::class.java.name
    }
    var m_port:Int = 5000
    var m_server: AsyncHttpServer = AsyncHttpServer()
    var m_fileService:FileService? = null
    var m_isStart:Boolean = false

    init {
        // use closes the socket once its port is read, so start can listen on that port.
        Socket().use { socket ->
            //OS が自動的に割り当てたポート番号を取得
            socket.bind(null)
            m_port = socket.localPort
        }
    }

    //ファイルサービス設定
    fun setFileService(fileService:FileService?)
    {
        m_fileService = fileService
    }

    //開始
    fun start():Boolean
    {
        val logHeader:String = Common_Utils.createLogHeader(s_ClassName,"start")
        Log.d(logHeader,"start - [" + Thread.currentThread().name + "]")
        var result = false
        try {
            val fileService = m_fileService
            if (fileService == null) {
                Log.e(logHeader,"error : ファイルサービスが設定されていません")
                return false
            }
            //全パスの GET リクエストを処理するコールバックを登録
            m_server.get("/.+", LocalServerRequestCallback(m_context,m_activity,fileService))
            m_server.listen(m_port)
            m_isStart = true
            result = true
        }
        catch (e: Exception) {
            Log.e(logHeader,"Exception : " + e.toString())
            return false
        }
        finally {
            // Runs on every exit, so early failures log false alongside the address.
            Log.d(logHeader,"end [${result}," + getAddress() + "]")
        }
        return true
    }

    fun getAddress():String {
        val scheme = "http"
        val domain = "localhost"
        return "${scheme}://${domain}:${m_port}/"
    }
}
