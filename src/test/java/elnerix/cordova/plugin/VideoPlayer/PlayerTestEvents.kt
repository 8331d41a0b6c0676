/*
 * Exercises the playback query and event actions through a PlayerTestRig, which starts players
 * from a loopback origin and gives the tests the host, the controllers and each player object.
 * Each test starts p1 first. Listener output is read through kept, which gathers the payloads of
 * the kept replies for one action. Several tests start a play without waiting for it to end and
 * later read its reply, whose reason names what stopped it: an event, a movie change or the app
 * going to the background.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.BitmapFactory
import android.util.Base64
import android.app.Instrumentation
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * getMovieDuration, getNativePlayerStatus, addPlayerEvent, removePlayerEvent, addPlayerEventListener,
 * addPlayerCurrentTimeListener, changeMovie, getImageFromNativePlayer, and the pause causes.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTestEvents {
    /**
     * Payloads of the replies kept open for one action, in the order they arrived. This is how
     * listener events arrive.
     */
    private fun PlayerTestRig.kept(action: String) = host.replies.filter { it.action == action && it.keep }.map { JSONObject(it.payload) }

    @Test
    fun getMovieDurationReadsAPlayerOrAnHlsUrl() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        assertEquals("3.0", rig.ok("getMovieDuration", """{"target":"p1"}""").getString("duration"))
        // Three signature cookies. The next assertion shows each name, without its CloudFront-
        // prefix, becoming a query parameter on the media playlist request.
        val signature = """[{"name":"CloudFront-Policy","value":"p","path":"/"},{"name":"CloudFront-Signature","value":"s","path":"/"},{"name":"CloudFront-Key-Pair-Id","value":"k","path":"/"}]"""
        assertEquals("3.0", rig.ok("getMovieDuration", """{"url":"${rig.origin.url}/master.m3u8","signature":$signature}""").getString("duration"))
        assertTrue(rig.origin.requests.contains("/index.m3u8?Policy=p&Signature=s&Key-Pair-Id=k"))
        // A signed URL that points at an MP4 rather than an HLS playlist is refused.
        assertFalse(rig.host.answer("getMovieDuration", """[{"url":"${rig.origin.url}/clip.mp4","signature":$signature}]""").ok)
        assertFalse(rig.host.answer("getMovieDuration", """[{"target":"nope"}]""").ok)
    }

    @Test
    fun getNativePlayerStatusReportsThePlayersState() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = true)
        val ready = rig.status("p1")
        assertEquals("video", ready.getString("type"))
        assertEquals("ready", ready.getString("status"))
        // The rate and the volume come back as strings of doubles.
        assertEquals("1.0", ready.getString("playbackRate"))
        assertEquals("1.0", ready.getString("volume"))
        // Seeking to 2.9 near the end of the 3-second clip makes the play that follows end
        // quickly.
        rig.ok("setPlayerCurrentTime", """{"target":"p1","time":2.9}""")
        rig.host.call("playPlayer", """[{"target":["p1"]}]""", 5000)
        assertEquals("ended", rig.status("p1").getString("status"))
        // An unknown target is not an error here; it reports the type "none".
        assertEquals("none", rig.status("nope").getString("type"))
    }

    @Test
    fun playerEventsReachTheListenerAndPauseAtTheirTime() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        rig.ok("addPlayerEventListener", """{"target":"p1"}""")
        // Two events: mark only reports, while stop also pauses at 1.0 s.
        rig.ok("addPlayerEvent", """{"target":"p1","events":[{"name":"mark","time":0.5},{"name":"stop","time":1.0,"isPause":true}]}""")
        // The play's reply comes when the stop event pauses it.
        val stopped = JSONObject(rig.host.answer("playPlayer", """[{"target":["p1"]}]""", 10000).payload)
        assertEquals("stop", stopped.getString("reason"))
        // the seek to the event's time runs on the main thread just after the pause; ExoPlayer may
        // play one work tick (10 ms) past it before the pause reaches its thread
        rig.host.waitFor(2000) { rig.time("p1") >= 1.0 }
        rig.time("p1").let { assertTrue(it.toString(), it in 1.0..1.03) }
        // Destructuring takes the first two listener payloads that carry a cause.
        val (mark, stop) = rig.kept("addPlayerEventListener").filter { it.has("cause") }
        assertEquals("mark", mark.getString("cause"))
        assertEquals("true", mark.getString("play"))
        // mark is reported some time after 0.5 s but before the pause at 1.0 s.
        assertTrue(mark.getString("currentTime").toDouble() in 0.5..1.0)
        assertEquals("stop", stop.getString("cause"))
        assertEquals("true", stop.getString("pause"))
        assertEquals("1.0", stop.getString("currentTime"))
        // without the pause event, playing goes on to the end
        rig.ok("removePlayerEvent", """{"target":"p1","eventNames":["stop"]}""")
        // Rewinding to 0 makes mark fire again on the second run.
        rig.ok("setPlayerCurrentTime", """{"target":"p1","time":0.0}""")
        val end = JSONObject(rig.host.answer("playPlayer", """[{"target":["p1"]}]""", 15000).payload)
        assertEquals("reachEnd", end.getString("reason"))
        // The listener saw both runs: mark and stop on the first, then mark and reaching the end
        // on the second.
        assertEquals(listOf("mark", "stop", "mark", "reachEnd"), rig.kept("addPlayerEventListener").filter { it.has("cause") }.map { it.getString("cause") })
    }

    @Test
    fun addPlayerCurrentTimeListenerSendsTheTimeWhileItChanges() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        rig.ok("addPlayerCurrentTimeListener", """{"target":"p1","enable":true,"frequency":0.2}""")
        fun times() = rig.kept("addPlayerCurrentTimeListener").filter { it.has("currentTime") }.map { it.getString("currentTime").toDouble() }
        rig.host.answer("playPlayer", """[{"target":["p1"]}]""", 15000)
        // Waits until a report reaches the end of the 3-second clip.
        assertTrue(rig.host.waitFor(2000) { times().last() >= 2.99 })
        assertTrue(times().toString(), times().size >= 5)
        // During a play from 0, the reported times never go backwards.
        assertEquals(times().sorted(), times())
        rig.ok("addPlayerCurrentTimeListener", """{"target":"p1","enable":false,"frequency":0.2}""")
        rig.ok("setPlayerCurrentTime", """{"target":"p1","time":1.0}""")
        // A predicate that is always false makes waitFor use its whole time, giving a disabled
        // listener the chance to report.
        rig.host.waitFor(600) { false }
        // The seek to 1.0 produced no report, so turning the listener off stopped its output.
        assertFalse(times().contains(1.0))
    }

    @Test
    fun changeMovieStopsThePlayAndPlaysTheOtherMovie() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        // Starts a play without waiting for it, so it is still running when changeMovie arrives.
        rig.host.call("playPlayer", """[{"target":["p1"]}]""", 100)
        // The new movie is the HLS master served through the rig's local URL, with the origin as
        // the playlist server.
        val changed = rig.host.answer("changeMovie", """[{"target":"p1","movieInfo":{"movieType":"VOD","movieURL":"${rig.local}/master.m3u8","playlistServerURL":"${rig.origin.url}/","strTime":0,"end_timestamp":0}}]""", 20000)
        assertTrue(changed.toString(), changed.ok)
        // The running play was answered with the reason "change movie".
        assertEquals("change movie", JSONObject(rig.host.replies.single { it.action == "playPlayer" }.payload).getString("reason"))
        // The new movie plays from the local server, the origin served its last segment, and the
        // player is loaded but not playing.
        assertTrue(rig.controller("p1")!!.m_videoPlayer.m_player!!.m_parameter.uri.startsWith(rig.local + "/"))
        assertTrue(rig.origin.requests.contains("/seg2.ts"))
        assertEquals(3000L, rig.exo("p1").duration)
        assertFalse(rig.exo("p1").isPlaying)
        assertFalse(rig.host.answer("changeMovie", """[{"target":"nope","movieInfo":{"movieType":"VOD","movieURL":"${rig.origin.url}/clip.mp4","strTime":0,"end_timestamp":0}}]""").ok)
    }

    @Test
    fun getImageFromNativePlayerGivesAnImageOfThePlayersSize() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        fun image(options: String): android.graphics.Bitmap {
            val data = rig.ok("getImageFromNativePlayer", """{"target":"p1"$options}""").getString("imageData")
            val bytes = Base64.decode(data, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        // Without a size option, the image has the player's own size, 160x120.
        image("").let { assertEquals(160 to 120, it.width to it.height) }
        image(""","options":{"size":{"width":80,"height":60}}""").let { assertEquals(80 to 60, it.width to it.height) }
        // An empty outputLayer list is refused.
        assertFalse(rig.host.answer("getImageFromNativePlayer", """[{"target":"p1","options":{"outputLayer":[]}}]""").ok)
    }

    @Test
    fun playStopsWhenTheAppGoesToTheBackground() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        // The play is still running, so nothing has been answered yet.
        assertTrue(rig.host.call("playPlayer", """[{"target":["p1"]}]""", 300).isEmpty())
        // the activity stops as when the user leaves the app
        Instrumentation().callActivityOnStop(rig.host.activity)
        // The play's reply is sent only once the stop has been handled.
        rig.host.waitFor(2000) { rig.host.replies.any { it.action == "playPlayer" } }
        assertEquals("appBackgrounding", JSONObject(rig.host.replies.single { it.action == "playPlayer" }.payload).getString("reason"))
        assertFalse(rig.exo("p1").isPlaying)
    }
}
