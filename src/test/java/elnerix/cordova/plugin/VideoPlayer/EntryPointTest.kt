/*
 * Exercises the plugin's entry points through a PluginHost with no player started. It covers init
 * answering the local server's port, the error replies for early, unknown and malformed calls, the
 * local HTTP server relaying playlists and segments from an Origin, and logShowUrlInfo. Expected
 * error codes are built from an API's actionID and an error's errorNo, so they follow the enum
 * values. JUnit creates a new instance for each test, so each test gets a fresh host from the
 * field.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The plugin's start in Cordova: init, the answers to wrong calls, the local HTTP server, logShowUrlInfo. */
@RunWith(RobolectricTestRunner::class)
class EntryPointTest {
    private val host = PluginHost()

    private fun code(reply: Reply) = JSONObject(reply.payload).getString("errorCode")
    /**
     * Builds the expected code string "vp_<actionID>_<errorNo>", matching the errorCode field that
     * the first code helper reads from a reply.
     */
    private fun code(api: VideoPlayer_Content.APIInfo, error: VideoPlayer_Content.ErrorCode) = "vp_${api.actionID}_${error.errorNo}"

    /**
     * Runs init, asserts it succeeded and returns the port it answered, parsed from a string to an
     * Int.
     */
    private fun init(): Int {
        val reply = host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""")
        assertTrue(reply.ok)
        return JSONObject(reply.payload).getString("port").toInt()
    }

    @Test
    fun initStartsTheLocalServerAndAnswersItsPort() {
        val port = init()
        val connection = URL("http://127.0.0.1:$port/unknown").openConnection() as HttpURLConnection
        // A path the server doesn't serve is answered with status 500, which shows a server is
        // listening on the answered port.
        assertEquals(500, connection.responseCode)
    }

    @Test
    fun callsBeforeInitUnknownActionsAndBadArgumentsAreAnsweredWithTheirErrors() {
        val early = host.answer("getInfoOffline")
        assertFalse(early.ok)
        // Before init, an action is answered with the Internal error for that action's API.
        assertEquals(code(VideoPlayer_Content.APIInfo.GetInfoOffline, VideoPlayer_Content.ErrorCode.Internal), code(early))
        init()
        val unknown = host.answer("noSuchAction")
        assertFalse(unknown.ok)
        // An unknown action is checked by the MissingAction message rather than by an error code.
        assertEquals(VideoPlayer_Content.ErrorCode.MissingAction.message, JSONObject(unknown.payload).getString("message"))
        val missing = host.answer("setPlayerCurrentTime", """[{"target": "p1"}]""")
        assertEquals(code(VideoPlayer_Content.APIInfo.SetPlayerCurrentTime, VideoPlayer_Content.ErrorCode.Argument), code(missing))
        val mistyped = host.answer("setPlayerCurrentTime", """[{"target": "p1", "time": "soon"}]""")
        // A missing time and a non-numeric time both give the Argument error.
        assertEquals(code(VideoPlayer_Content.APIInfo.SetPlayerCurrentTime, VideoPlayer_Content.ErrorCode.Argument), code(mistyped))
    }

    @Test
    fun localServerServesPlaylistsAndSegmentsFromTheOrigin() = Origin(extra = mapOf(
        "/empty.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nempty.ts\n#EXT-X-ENDLIST\n".toByteArray(), "/empty.ts" to ByteArray(0))).use { origin ->
        val port = init()
        val playlist = "${origin.url}/index.m3u8"
        // The playlist is preloaded before it is requested through the local server.
        assertTrue(host.answer("preload", """[{"refresh_token": "", "signature": [], "elms1": [{"video_m3u8": "$playlist", "time_sec": 0.0}]}]""").ok)
        // A local URL has the percent-encoded origin URL as its whole path, plus an optional query
        // string.
        fun get(url: String, query: String = "") = (URL("http://127.0.0.1:$port/" + URLEncoder.encode(url, "UTF-8") + query).openConnection() as HttpURLConnection)
        val served = get(playlist)
        assertEquals("application/vnd.apple.mpegurl", served.contentType)
        val text = served.inputStream.reader().readText()
        assertTrue(text, text.contains("#EXTINF"))
        val segment = "${origin.url}/seg1.ts"
        // The served playlist names its segments by their encoded origin URLs, so the player
        // fetches them through the local server too.
        assertTrue(text, text.contains(URLEncoder.encode(segment, "UTF-8")))
        // The segment bytes must equal the test resource /media/seg1.ts exactly.
        assertArrayEquals(javaClass.getResourceAsStream("/media/seg1.ts")!!.readBytes(), get(segment).inputStream.readBytes())
        val window = get(playlist, "?starttime=1.5&endtime=1.8").inputStream.reader().readText()
        // A window from 1.5 s to 1.8 s keeps only seg1 and drops the segments before and after it.
        assertTrue(window, window.contains("seg1") && !window.contains("seg0") && !window.contains("seg2"))
        // an empty segment is served empty
        assertTrue(host.answer("preload", """[{"refresh_token": "", "signature": [], "elms1": [{"video_m3u8": "${origin.url}/empty.m3u8", "time_sec": 0.0}]}]""").ok)
        // The read timeout makes a server that never answers fail the test instead of hanging it.
        assertEquals(0, get("${origin.url}/empty.ts").apply { readTimeout = 5000 }.inputStream.readBytes().size)
    }

    @Test
    fun logShowUrlInfoAnswersSuccess() {
        init()
        assertTrue(host.answer("logShowUrlInfo").ok)
    }
}
