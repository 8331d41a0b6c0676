package elnerix.cordova.plugin.VideoPlayer

import android.os.Environment
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/**
 * The README's run command: starts the host app with the plugin and sends the calls listed in the JSON
 * file named by -Dcalls ([{"action": "init", "args": [{…}], "timeoutMs": 10000, "waitMs": 0}, …]),
 * printing every reply as it comes. "{origin}" in the file is replaced by the URL of a loopback [Origin],
 * "{rtmp}" by the rtmp:// address of a loopback TCP listener, "{closed}" by one where nothing listens,
 * "{dataDir}" by the app's data directory, and "{local}" (after init) by the plugin's local server.
 * An entry {"touch": [[x, y], …]} instead of a call is a finger on the app's screen ("second": [[x, y], …] adds a second
 * finger), and {"doubleTap": [x, y]} a double tap. The host plays the device ([PluginHost]); -Dframes=DIR names the
 * folder of PNG pictures its video decoder renders for tracking.
 */
@RunWith(RobolectricTestRunner::class)
// drawn shapes have pixels (touches hit them by their pixels)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunCalls {
    @Test
    fun run() {
        val host = PluginHost()
        // the free space the app's data partition reports (Robolectric's StatFs has none): the machine's own
        val data = File(host.activity.applicationInfo.dataDir)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (data.totalSpace / ShadowStatFs.BLOCK_SIZE).toInt(), (data.freeSpace / ShadowStatFs.BLOCK_SIZE).toInt(), (data.usableSpace / ShadowStatFs.BLOCK_SIZE).toInt())
        // "{origin}" in the file stands for the loopback Origin's URL (the test media)
        val origin = Origin()
        // "{rtmp}" stands for a loopback TCP listener (the RTMP server), which prints the connections it sees;
        // "{closed}" for a loopback port nothing listens on
        val rtmp = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        Thread { runCatching { while (true) rtmp.accept().let { socket -> println("RTMP SERVER accepted ${socket.remoteSocketAddress}")
            Thread { var received = 0L
                runCatching { while (true) socket.getInputStream().read(ByteArray(65536)).takeIf { it >= 0 }?.let { received += it } ?: break }
                println("RTMP SERVER closed ${socket.remoteSocketAddress} after $received bytes") }.start() } } }.start()
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val calls = JSONArray(File(System.getProperty("calls")).readText().replace("{origin}", origin.url)
            .replace("{rtmp}", "rtmp://127.0.0.1:${rtmp.localPort}").replace("{closed}", "rtmp://127.0.0.1:$closed").replace("{dataDir}", data.path))
        var printed = 0
        val screen = host.activity.findViewById<android.view.View>(android.R.id.content)!!
        fun print() { while (printed < host.replies.size) println("REPLY " + host.replies[printed++]) }
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            // {"touch": [[x, y], …]}: a finger on the app's screen (its pixels), down at the first point, moving through the rest, up at the last;
            // with "second": [[x, y], …], a second finger moving with it (a pinch). {"doubleTap": [x, y]}: a double tap there.
            fun points(name: String) = call.optJSONArray(name)?.let { list -> (0 until list.length()).map { list.getJSONArray(it).let { xy -> xy.getDouble(0).toFloat() to xy.getDouble(1).toFloat() } } }
            val touch = points("touch")
            val doubleTap = call.optJSONArray("doubleTap")
            if (touch != null || doubleTap != null) {
                println("TOUCH $call")
                if (touch != null) host.touch(screen, *touch.toTypedArray(), second = points("second") ?: emptyList())
                else host.doubleTap(screen, doubleTap!!.getDouble(0).toFloat(), doubleTap.getDouble(1).toFloat())
                print()
                continue
            }
            println("CALL ${call.getString("action")} ${call.optJSONArray("args") ?: "[]"}")
            // "{local}" stands for the plugin's local server, as init answered it
            val local = host.replies.firstOrNull { it.action == "init" && it.ok }?.let { "http://localhost:" + org.json.JSONObject(it.payload).getString("port") } ?: "{local}"
            host.call(call.getString("action"), (call.optJSONArray("args") ?: JSONArray()).toString().replace("{local}", local), call.optLong("timeoutMs", 10000))
            host.waitFor(call.optLong("waitMs", 0)) { false }
            print()
        }
        origin.close()
        rtmp.close()
    }
}
