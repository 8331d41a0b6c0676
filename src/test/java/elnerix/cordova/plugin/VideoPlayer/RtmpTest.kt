/*
 * Runs startRTMPStreaming and stopRTMPStreaming against a TCP listener bound to loopback on a free
 * port, so the tests see exactly which connections the plugin opens and which bytes it sends. The
 * constructor starts an accept thread that wraps each accepted socket in a Connection, and each
 * Connection's own thread copies everything it reads until end of stream or an error. Each test
 * starts the camera first, then streams to the listener's port. It checks the replies, the kept
 * callback's status events, the screen-on flag and the camera session's targets. After each test
 * the listener is closed, which ends the accept loop.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.view.WindowManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

/** RTMP streaming of the camera: startRTMPStreaming and stopRTMPStreaming against a TCP listener on loopback. */
@RunWith(RobolectricTestRunner::class)
class RtmpTest {
    /**
     * JUnit makes a new instance for every test, so each test gets a fresh host and a fresh
     * listener.
     */
    private val host = PluginHost()
    /**
     * Port 0 lets the system choose a free port, which stream() reads back through localPort; the
     * backlog is 50 and only the loopback address is bound.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /** A connection the server accepted: the bytes it received, and whether the client closed it. */
    private class Connection(val socket: Socket) {
        // Shared between the reader thread, which writes, and the test thread, which reads through
        // bytes(); both lock on it.
        private val received = ByteArrayOutputStream()
        // Volatile so the test thread polling in waitFor sees the reader thread's write. It turns
        // true on end of stream and also when reading throws, for example after the test closes
        // the socket itself.
        @Volatile var ended = false
        // Returns a copy taken under the lock, which the reader's later writes do not change.
        fun bytes() = synchronized(received) { received.toByteArray() }

        init {
            Thread {
                val buffer = ByteArray(65536)
                try {
                    while (true) {
                        // read blocks until data arrives and returns -1 once the client closes its
                        // side.
                        val n = socket.getInputStream().read(buffer)
                        if (n < 0) break
                        synchronized(received) { received.write(buffer, 0, n) }
                    }
                } catch (e: Exception) {
                }
                ended = true
            }.start()
        }
    }
    /**
     * Synchronized because the accept thread adds to it while the tests read its size and index
     * it.
     */
    private val connections: MutableList<Connection> = Collections.synchronizedList(mutableListOf())

    init {
        Thread {
            try {
                // accept throws once closeServer closes the listener; the exception leaves the
                // loop and is ignored.
                while (true) connections.add(Connection(server.accept()))
            } catch (e: Exception) {
            }
        }.start()
    }

    @After
    fun closeServer() = server.close()

    private fun Reply.json() = JSONObject(payload)
    private fun code(reply: Reply) = reply.json().getString("errorCode")
    /**
     * Builds the expected errorCode as "vp_<actionID>_<errorNo>" from the enum values, for
     * comparison with code(reply).
     */
    private fun code(api: VideoPlayer_Content.APIInfo, error: VideoPlayer_Content.ErrorCode) = "vp_${api.actionID}_${error.errorNo}"
    /**
     * Only replies on the start call's callback whose detail contains the tag in brackets, such as
     * "[statusListener]", count as that event.
     */
    private fun events(start: Reply, detail: String) = host.replies.filter { it.callbackId == start.callbackId && it.json().getString("detail").contains("[$detail]") }
    /**
     * The named infix `and` binds tighter than `!=`, so this masks the window flags and tests the
     * keep-screen-on bit.
     */
    private fun keepsScreenOn() = host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    /**
     * Target c1 and key k1 are fixed; the port defaults to the listener's, and timeoutMs is how
     * long answer waits.
     */
    private fun stream(options: String = "{}", port: Int = server.localPort, timeoutMs: Long = 10000) =
        host.answer("startRTMPStreaming", """[{"target": "c1", "url": "rtmp://127.0.0.1:$port/live", "key": "k1", "options": $options}]""", timeoutMs)
    private fun stop() = host.answer("stopRTMPStreaming", """[{"target": "c1"}]""")

    @Test
    fun streamToAListeningServerConnectsAndStopEndsIt() {
        host.startCamera("""{"preset": "640x360"}""")
        val start = stream()
        // keep must be true: the callback stays open for the later statusListener event.
        assertTrue(start.toString(), start.ok && start.keep)
        assertTrue(start.payload, start.json().getString("detail").contains("RTMP配信に成功"))
        // Exactly one connection, so the start made no extra attempts.
        assertTrue(host.waitFor(2000) { connections.size == 1 })
        assertTrue(keepsScreenOn())
        // the camera now also fills the image reader whose frames go to the stream
        assertTrue(CameraSessionRequests.last!!.targets.contains(host.cameraPlayer().m_ImageReader!!.surface))

        val stop = stop()
        assertTrue(stop.toString(), stop.ok)
        // Stopping sends exactly one statusListener event on the start callback, and that event
        // closes the callback (keep false).
        val status = events(start, "statusListener").single()
        assertFalse(status.keep)
        assertEquals("success", status.json().getString("status"))
        assertEquals("false", status.json().getString("isContinue"))
        // After the stop, the plugin closes its connection and clears the flag, and the camera
        // session drops back to one target because the image reader is no longer fed.
        assertTrue(host.waitFor(2000) { connections[0].ended && !keepsScreenOn() && CameraSessionRequests.last?.targets?.size == 1 })
        assertEquals(1, connections.size)
    }

    @Test
    fun cameraFramesReachTheServerAndTheRecordingAtTheStreamSize() {
        host.startCamera("""{"preset": "640x360"}""")
        // 640x360 camera frames, streamed at 320x180
        val start = stream("""{"width": 320, "height": 180, "saveAppFolder": true, "fileName": "live"}""")
        assertTrue(start.toString(), start.ok)
        val file = File(start.json().getString("filePath"))
        assertEquals("camera/live.mp4", "${file.parentFile!!.name}/${file.name}")
        // One NV21 frame at 320x180 is 57600 bytes of Y plus 28800 bytes of interleaved VU, 86400
        // in all.
        val frameSize = 320 * 180 * 3 / 2
        // Waits for at least three frames, 259200 bytes, before stopping.
        assertTrue(host.waitFor(10000) { connections.isNotEmpty() && connections[0].bytes().size >= 3 * frameSize })

        assertTrue(stop().ok)
        assertTrue(host.waitFor(2000) { connections[0].ended })
        val sent = connections[0].bytes()
        // The recording written beside the stream holds the same bytes the server received.
        assertArrayEquals(sent, file.readBytes())
        // Only whole frames are sent.
        assertEquals(0, sent.size % frameSize)
        // NV21: the camera's colour (Y 150, U 90, V 170), scaled
        val y = sent.copyOfRange(0, 320 * 180).map { it.toInt() and 0xff }
        val vu = sent.copyOfRange(320 * 180, frameSize).map { it.toInt() and 0xff }
        // Allows ±3 around 150 for the scaling.
        assertTrue(y.all { it in 147..153 })
        // In NV21 the VU plane starts with V, so even indices are V (170) and odd indices are U
        // (90).
        assertTrue(vu.filterIndexed { i, _ -> i % 2 == 0 }.all { it in 167..173 })
        assertTrue(vu.filterIndexed { i, _ -> i % 2 == 1 }.all { it in 87..93 })
        // the stream's recording is listed with the camera's recordings
        assertTrue(host.answer("getRecordingInfo").payload.contains("live.mp4"))
    }

    @Test
    fun refusedConnectionIsRetriedThenAnswersTheError() {
        host.startCamera()
        // Binding a socket and closing it at once yields a port on which nothing listens, so every
        // connect is refused.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val begin = System.currentTimeMillis()
        // The longer timeout covers the retries that come before the error.
        val reply = stream(port = closed, timeoutMs = 20000)
        // ten more tries, 300 ms apart, before the error
        assertTrue(System.currentTimeMillis() - begin >= 3000)
        assertEquals(code(VideoPlayer_Content.APIInfo.StartRTMPStreaming, VideoPlayer_Content.ErrorCode.Internal), code(reply))
        assertTrue(reply.payload, reply.json().getString("detail").contains("RTMP接続に失敗しました"))
        // The flag set for streaming is cleared after the failed start.
        assertTrue(host.waitFor(2000) { !keepsScreenOn() })
    }

    @Test
    fun lostConnectionIsRetriedAndRecovered() {
        host.startCamera()
        val start = stream()
        assertTrue(start.ok)
        assertTrue(host.waitFor(2000) { connections.size == 1 })
        // Closing the server's side ends the plugin's connection while it streams.
        connections[0].socket.close()
        assertTrue(host.waitFor(5000) { events(start, "statusListener").size >= 2 })
        // Destructuring takes the first two events: the retry notice, then the recovery.
        val (retry, recovery) = events(start, "statusListener")
        assertEquals(code(VideoPlayer_Content.APIInfo.StartRTMPStreaming, VideoPlayer_Content.ErrorCode.Retry), code(retry))
        assertEquals(code(VideoPlayer_Content.APIInfo.StartRTMPStreaming, VideoPlayer_Content.ErrorCode.Recovery), code(recovery))
        assertTrue(retry.keep && recovery.keep)
        assertEquals("true", recovery.json().getString("isContinue"))
        // The recovery shows up as a second accepted connection.
        assertTrue(host.waitFor(2000) { connections.size == 2 })
        assertTrue(stop().ok)
    }

    @Test
    fun streamStopsByItselfAtItsEndTime() {
        host.startCamera()
        // endTime 1.0 makes the stream end by itself; the next line waits up to 5 s for that
        // event.
        val start = stream("""{"endTime": 1.0}""")
        assertTrue(start.ok)
        assertTrue(host.waitFor(5000) { events(start, "statusListener").isNotEmpty() })
        assertEquals("true", events(start, "statusListener").single().json().getString("timeOver"))
        assertTrue(host.waitFor(2000) { !keepsScreenOn() })
        // Once the stream has ended, stopping answers Internal, just like stopping when nothing is
        // streaming.
        assertEquals(code(VideoPlayer_Content.APIInfo.StopRTMPStreaming, VideoPlayer_Content.ErrorCode.Internal), code(stop()))
    }

    @Test
    fun streamingRulesAnswerTheirErrors() {
        host.startCamera()
        // nothing streaming
        assertEquals(code(VideoPlayer_Content.APIInfo.StopRTMPStreaming, VideoPlayer_Content.ErrorCode.Internal), code(stop()))
        assertTrue(stream().ok)
        // A recording cannot start on the same target while it streams.
        val recording = host.answer("startRecording", """[{"target": "c1", "options": {"saveAppFolder": true}}]""")
        assertEquals(code(VideoPlayer_Content.APIInfo.StartRecording, VideoPlayer_Content.ErrorCode.Internal), code(recording))
        assertTrue(recording.payload, recording.json().getString("detail").contains("配信中に録画を開始することはできません"))
        assertTrue(stop().ok)
    }
}
