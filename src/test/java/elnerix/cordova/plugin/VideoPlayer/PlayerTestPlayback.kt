/*
 * Exercises the plugin's playback actions end to end. Each test builds a PlayerTestRig, starts one
 * or two players by target id, and sends actions through the Cordova bridge. It then checks both
 * the JSON answers and the ExoPlayer state behind each target. rig.ok fails the test unless the
 * call succeeds, while host.call and host.answer let a test see pending or failing calls.
 * playPlayer stays open until playing stops, so its answer is read later from the host's recorded
 * replies, and closing the rig through use exits every player.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * playPlayer, pausePlayer, changeRatePlayer, forwardPlayer, backwardPlayer, headSeekPlayer, setPlayerCurrentTime,
 * getPlayerCurrentTime, setPlayerVolume, setPlayTimeRange.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTestPlayback {
    /**
     * Gathers every recorded reply to the action from all calls so far, so a test can see answers
     * that arrived after its call returned.
     */
    private fun PlayerTestRig.replyOf(action: String) = host.replies.filter { it.action == action }.map { JSONObject(it.payload) }

    @Test
    fun playAndPausePlayerTakeAListOfPlayers() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        rig.start("p2", hls = true)
        // playPlayer answers only when the playing stops
        assertTrue(rig.host.call("playPlayer", """[{"target":["p1","p2"]}]""", 500).isEmpty())
        assertTrue(rig.exo("p1").isPlaying && rig.exo("p2").isPlaying)
        assertTrue(rig.time("p1") > 0.0 && rig.time("p2") > 0.0)
        rig.ok("pausePlayer", """{"target":["p1","p2"]}""")
        assertFalse(rig.exo("p1").isPlaying || rig.exo("p2").isPlaying)
        // the call is answered once, by the first player that stops
        val stop = rig.replyOf("playPlayer").single()
        assertEquals("apiControl", stop.getString("reason"))
        assertEquals("true", stop.getString("playStoped"))
        assertEquals("false", stop.getString("reachEnd"))
        // A single target that was never started makes the whole call answer with an error status.
        assertFalse(rig.host.answer("playPlayer", """[{"target":["p1","nope"]}]""").ok)
    }

    @Test
    fun playPlayerAnswersAtTheEndOrWhenAnotherPlayTakesOver() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = true)
        // The 100 ms wait only lets this first play start; its callback stays open.
        rig.host.call("playPlayer", """[{"target":["p1"]}]""", 100)
        // A second play of the same target closes the first with reason overwrite, then runs to
        // the movie's end within the 15 s wait.
        val end = rig.host.answer("playPlayer", """[{"target":["p1"]}]""", 15000)
        // Replies are appended in arrival order, so the overwrite answer comes first and the end
        // answer second.
        val (first, second) = rig.replyOf("playPlayer")
        assertEquals("overwrite", first.getString("reason"))
        assertEquals("false", first.getString("playStoped"))
        assertEquals(JSONObject(end.payload).toString(), second.toString())
        assertEquals("reachEnd", second.getString("reason"))
        assertEquals("true", second.getString("reachEnd"))
        // After the end, the position stays at the movie's last time, 3 s here.
        assertEquals(3.0, rig.time("p1"), 0.05)
    }

    @Test
    fun changeRatePlayerPlaysAtTheRateAndBackwardsWhenNegative() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        rig.ok("changeRatePlayer", """{"target":"p1","rate":2.0}""")
        assertEquals(2.0f, rig.exo("p1").playbackParameters.speed)
        assertTrue(rig.exo("p1").isPlaying)
        assertEquals("2.0", rig.status("p1").getString("playbackRate"))
        rig.ok("pausePlayer", """{"target":["p1"]}""")
        rig.ok("setPlayerCurrentTime", """{"target":"p1","time":1.0}""")
        rig.ok("changeRatePlayer", """{"target":"p1","rate":-1.0}""")
        assertEquals("-1.0", rig.status("p1").getString("playbackRate"))
        // Paused at 1.0 s, a negative rate plays backwards, so the position drops below 0.8 within
        // 5 s.
        assertTrue(rig.host.waitFor(5000) { rig.time("p1") < 0.8 })
        // backwards down to the movie's start, where it stops
        assertTrue(rig.host.waitFor(5000) { rig.time("p1") == 0.0 })
        assertFalse(rig.exo("p1").isPlaying)
    }

    @Test
    fun forwardBackwardAndHeadSeekStepAFrameOrGoToTheStart() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = true)
        rig.ok("setPlayerCurrentTime", """{"target":"p1","time":1.5}""")
        rig.ok("forwardPlayer", """{"target":"p1"}""")
        // one frame at the default 30 fps
        assertEquals(1.5 + 1 / 30.0, rig.time("p1"), 0.003)
        rig.ok("backwardPlayer", """{"target":"p1"}""")
        // A backward step from 1.5333 undoes the forward one; the 0.003 tolerance is under a tenth
        // of a frame (0.0333 s).
        assertEquals(1.5, rig.time("p1"), 0.003)
        rig.ok("backwardPlayer", """{"target":"p1"}""")
        // A second backward step lands one frame before the starting point, at 1.4667, and
        // stepping leaves the player paused.
        assertEquals(1.5 - 1 / 30.0, rig.time("p1"), 0.003)
        assertFalse(rig.exo("p1").isPlaying)
        rig.ok("headSeekPlayer", """{"target":"p1"}""")
        // With no range, the head is exactly 0 in both the plugin's seconds and ExoPlayer's
        // milliseconds.
        assertEquals(0.0, rig.time("p1"), 0.0)
        assertEquals(0L, rig.exo("p1").currentPosition)
        // with a time range, the head is the range's start, and a step does not leave the range
        rig.ok("setPlayTimeRange", """{"target":"p1","start":1.0,"end":2.0}""")
        rig.ok("headSeekPlayer", """{"target":"p1"}""")
        assertEquals(1.0, rig.time("p1"), 0.0)
        rig.ok("backwardPlayer", """{"target":"p1"}""")
        assertEquals(1.0, rig.time("p1"), 0.0)
    }

    @Test
    fun setPlayerCurrentTimeSeeksWithinTheMovieAndGetPlayerCurrentTimeReadsIt() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        assertEquals(0.0, rig.time("p1"), 0.0)
        rig.ok("setPlayerCurrentTime", """{"target":"p1","time":1.5}""")
        // Seconds map to ExoPlayer milliseconds: 1.5 becomes 1500.
        assertEquals(1500L, rig.exo("p1").currentPosition)
        assertEquals(1.5, rig.time("p1"), 0.0)
        // A time past the movie's end is held at its 3 s length, and a negative time is held at 0.
        rig.ok("setPlayerCurrentTime", """{"target":"p1","time":9.0}""")
        assertEquals(3.0, rig.time("p1"), 0.002)
        rig.ok("setPlayerCurrentTime", """{"target":"p1","time":-2.0}""")
        assertEquals(0.0, rig.time("p1"), 0.0)
        assertFalse(rig.host.answer("getPlayerCurrentTime", """[{"target":"nope"}]""").ok)
    }

    @Test
    fun setPlayerVolumeSetsThePlayersVolumeWithinZeroToOne() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        rig.ok("setPlayerVolume", """{"target":"p1","volume":0.25}""")
        assertEquals(0.25f, rig.exo("p1").volume)
        assertEquals("0.25", rig.status("p1").getString("volume"))
        // Volumes outside 0..1 are clamped: 1.7 gives 1.0 and -1.0 gives 0.0.
        rig.ok("setPlayerVolume", """{"target":"p1","volume":1.7}""")
        assertEquals(1.0f, rig.exo("p1").volume)
        rig.ok("setPlayerVolume", """{"target":"p1","volume":-1.0}""")
        assertEquals(0.0f, rig.exo("p1").volume)
    }

    @Test
    fun setPlayTimeRangeMovesIntoTheRangeAndPlayStopsAtItsEnd() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        // Setting the range moves the position from 0 to the range start, 1.0.
        rig.ok("setPlayTimeRange", """{"target":"p1","start":1.0,"end":2.0}""")
        assertEquals(1.0, rig.time("p1"), 0.0)
        // Playing then stops exactly at the range end, 2.0, and answers with reason reachEnd.
        val end = JSONObject(rig.host.answer("playPlayer", """[{"target":["p1"]}]""", 15000).payload)
        assertEquals("reachEnd", end.getString("reason"))
        assertEquals(2.0, rig.time("p1"), 0.0)
        assertFalse(rig.exo("p1").isPlaying)
        // A seek to 2.8, past the range, is held at the range end, 2.0.
        rig.ok("setPlayerCurrentTime", """{"target":"p1","time":2.8}""")
        assertEquals(2.0, rig.time("p1"), 0.0)
    }
}
