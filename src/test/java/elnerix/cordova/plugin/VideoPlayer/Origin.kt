package elnerix.cordova.plugin.VideoPlayer

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * A loopback origin that serves the test media (an MP4, a master and a media HLS playlist, three TS segments),
 * plus the [extra] bodies by path; each answer waits [delayMs] first (a slow origin).
 */
class Origin(private val delayMs: Long = 0, private val extra: Map<String, ByteArray> = emptyMap()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The paths asked for, in order, with their queries. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            Thread.sleep(delayMs)
            val body = extra[exchange.requestURI.path] ?: javaClass.getResourceAsStream("/media" + exchange.requestURI.path)?.readBytes()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        // each request on its own thread, so a slow answer holds up no other
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)
}
