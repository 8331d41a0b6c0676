/*
 * Runs the plugin's startTracking and stopTracking actions through a PluginHost against a clip
 * that Origin serves. It checks the tracking events answered on the kept callback and the
 * rectangles left on the canvas. Each test calls startPlayer first. startTracking gives back the
 * replies to its own call, while events() reads the events that follow from host.replies. A
 * waitFor whose predicate is never true serves as a fixed pause before checking that nothing more
 * arrived.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** startTracking / stopTracking on a started player, whose tracker player the host's decoder feeds with two squares that move ([squares]). */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val host = PluginHost()
    private val origin = Origin()
    /**
     * The two boxes sit where the squares stand in frame 0 by the formulas checked below: the
     * first at x = 10 + 2*0 = 10, the second at x = 130 - 2*0 = 130 and y = 50 + 0 = 50.
     */
    private val boxes = """[{"origin":{"x":10,"y":10},"size":{"width":30,"height":30}},{"origin":{"x":130,"y":50},"size":{"width":20,"height":20}}]"""

    @After
    fun close() = origin.close()

    /** init and startPlayer with the 160x120 clip, at the clip's size on the stage. */
    private fun startPlayer() {
        assertTrue(host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""").ok)
        assertTrue(host.answer("startPlayer", """[{"target":"p1","movieType":"VOD","movieURL":"${origin.url}/clip.mp4","strTime":0,"end_timestamp":0,"originX":0,"originY":0,"width":160,"height":120,"slow_play_rate":0.5,"fast_play_rate":2}]""", 15000).ok)
    }

    /**
     * The options string is pasted into the JSON as it stands, and the result is a list of
     * replies, checked with single() or last().
     */
    private fun startTracking(rects: String, options: String) = host.call("startTracking", """[{"target":"p1","rectList":$rects,"options":$options}]""", 15000)

    /** The tracking events answered so far (the kept callback's "callListener" replies). */
    private fun events() = host.replies.filter { it.action == "startTracking" && it.payload.contains("[callListener]") }.map { JSONObject(it.payload) }

    private fun drawn() = host.controller.m_canvasController.m_layerList.flatMap { it.itemList }.filterIsInstance<CanvasController.CanvasItemRect>()

    @Test
    fun startTrackingAnswersTheBoxesFollowedThroughTheFramesAndDrawsThem() {
        startPlayer()
        val started = startTracking(boxes, """{"frequency":10,"currentTime":0,"endTime":0.8,"outputInterval":0,"isWrite":true}""")
        assertTrue(started.toString(), started.single().ok && started.single().keep)
        assertTrue(host.waitFor(10000) { events().any { it.getString("resultCode") == "finish" } })

        // every box answered is where the squares stand in one of the frames, and they moved
        val seen = events().flatMap { event -> (0 until event.getJSONArray("results").length()).map { event.getJSONArray("results").getJSONObject(it) } }.map { result ->
            val (a, b) = (0..1).map { result.getJSONArray("rectResult").getJSONObject(it) }
            fun JSONObject.box() = listOf(getJSONObject("origin").getString("x"), getJSONObject("origin").getString("y"), getJSONObject("size").getString("width"), getJSONObject("size").getString("height")).map { it.toDouble() }
            // Finds the frame whose first square matches the first box, using x = 10 + 2*frame, so
            // x 22 gives frame 6; single() fails when none of the 45 frames matches.
            val frame = (0 until 45).single { listOf(10.0 + 2 * it, 10.0, 30.0, 30.0) == a.box() }
            // At frame 6 the second square must then be at (118, 56), with width and height 20.
            assertEquals(listOf(130.0 - 2 * frame, 50.0 + frame, 20.0, 20.0), b.box())
            assertEquals("1.0", a.getString("confidence"))
            frame
        }
        // The frames must never go back and must reach at least 6, so the boxes really moved.
        assertTrue(seen.toString(), seen.isNotEmpty() && seen.max() >= 6 && seen == seen.sorted())
        assertEquals(listOf("false", "true", "false"), events().last().let { e -> listOf("continuation", "finish", "missing").map { e.getString(it) } })
        // and drawn on the layer where they were answered last
        val last = seen.last()
        // With a last frame of 6 this set is {[22, 10, 30], [118, 56, 20]}, compared as floats.
        assertEquals(setOf(listOf(10f + 2 * last, 10f, 30f), listOf(130f - 2 * last, 50f + last, 20f)), drawn().map { listOf(it.origin.x, it.origin.y, it.size.width) }.toSet())
    }

    @Test
    fun stopTrackingClosesTheTrackerPlayerAndClearsTheBoxes() {
        startPlayer()
        // 5 a second, below the decoder's 15: stopped during the run, which ends as suspended
        startTracking(boxes, """{"frequency":5,"currentTime":0,"endTime":2.5,"outputInterval":0,"isWrite":true}""")
        assertTrue(host.waitFor(10000) { events().isNotEmpty() })
        // Both boxes are drawn once the first event has come.
        assertEquals(2, drawn().size)

        val stopped = host.answer("stopTracking", """[{"target":"p1"}]""", 15000)
        assertTrue(stopped.toString(), stopped.ok)
        assertEquals(listOf("finish", "true"), events().last().let { e -> listOf(e.getString("resultCode"), e.getString("suspend")) })
        assertEquals(0, drawn().size)
        // The stop drops the tracker player and the tracking controller as well as the drawn
        // boxes.
        assertNull(host.controller.m_videoPlayer.m_playerTracker)
        assertNull(host.controller.m_trackingController)

        // an end past the 3 s clip: once its frames have run out, a stop still ends the run
        startTracking(boxes, """{"frequency":10,"currentTime":0,"endTime":4,"outputInterval":0,"isWrite":true}""")
        assertTrue(host.waitFor(10000) { events().any { it.getJSONArray("results").getJSONObject(0).getString("currentTime").toDouble() >= 2.9 } })
        // A fixed 500 ms pause, so the clip's frames have run out before the stop.
        host.waitFor(500) { false }
        assertTrue(host.answer("stopTracking", """[{"target":"p1"}]""", 15000).ok)
        assertEquals(listOf("finish", "true"), events().last().let { e -> listOf(e.getString("resultCode"), e.getString("suspend")) })
    }

    @Test
    fun wrongOptionsAreRefusedAndAVanishedTargetEndsTheRunAsMissing() {
        startPlayer()
        // Takes the one reply with a nonzero status, asserts that it failed and returns its
        // errorCode, which has the form vp_<actionID>_<errorNo>.
        fun refused(options: String) = JSONObject(startTracking(boxes, options).single { it.status != 0 }.also { assertFalse(it.toString(), it.ok) }.payload).getString("errorCode")
        val code = "vp_${VideoPlayer_Content.APIInfo.StartTracking.actionID}_"
        assertEquals(code + VideoPlayer_Content.ErrorCode.Argument.errorNo, refused("""{"frequency":10,"currentTime":0,"endTime":1,"isRealTime":true}"""))
        assertEquals(code + VideoPlayer_Content.ErrorCode.Argument.errorNo, refused("""{"frequency":10,"currentTime":2,"endTime":1}"""))
        // Without a frequency, the refusal comes as Internal, not Argument.
        assertEquals(code + VideoPlayer_Content.ErrorCode.Internal.errorNo, refused("""{"currentTime":0,"endTime":1}"""))
        // No refused start leaves a tracker player behind.
        assertNull(host.controller.m_videoPlayer.m_playerTracker)

        // the squares are gone from the third frame on
        host.decoderFrames = { k -> squares(k, empty = k >= 2) }
        assertTrue(startTracking(boxes, """{"frequency":10,"currentTime":0,"endTime":3,"outputInterval":0}""").last().ok)
        assertTrue(host.waitFor(5000) { events().any { it.getString("resultCode") == "missing" } })
        val missing = events().last()
        // In the missing event there is no continuation, and the first box is answered with
        // confidence 0.0.
        assertEquals(listOf("missing", "true", "false", "0.0"), listOf(missing.getString("resultCode"), missing.getString("missing"), missing.getString("continuation"),
            missing.getJSONArray("results").getJSONObject(0).getJSONArray("rectResult").getJSONObject(0).getString("confidence")))
        // the run has ended: later frames are not tracked
        val count = events().size
        host.waitFor(500) { false }
        // The count taken before the pause still holds, so no event came after missing was
        // answered.
        assertEquals(count, events().size)
    }
}
