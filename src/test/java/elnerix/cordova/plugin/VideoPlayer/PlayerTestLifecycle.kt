/*
 * Covers how a player comes into being and goes away. A player can be started over HLS from the
 * origin, refused or timed out, played from saved offline data or from a recording file, hidden
 * and shown, and exited. Streamed and offline sources leave the controller's parameter URI on the
 * rig's local server, while a recording keeps a file URI. Tests that build their own JSON share
 * one geometry, placing the player at (10,20) with size 160x120.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.view.TextureView
import android.view.View
import com.google.android.exoplayer2.Player
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** startPlayer, offlinePlayer, playRecordingData, showPlayer, hidePlayer, exitPlayer. */
@RunWith(RobolectricTestRunner::class)
class PlayerTestLifecycle {
    /**
     * A JSON fragment without braces, spliced into each call's object after the movie fields.
     */
    private val geometry = """"originX":10,"originY":20,"width":160,"height":120,"slow_play_rate":0.5,"fast_play_rate":2"""

    @Test
    fun startPlayerPlaysHlsThroughTheLocalServerUnderTheWebViewAtItsPlaceAndSize() = PlayerTestRig().use { rig ->
        val reply = rig.start("p1", hls = true, more = ""","options":{"zPosition":-1}""")
        assertTrue(reply.toString(), reply.ok)
        // the plugin fetched the stream from the origin and ExoPlayer plays it from the local server
        assertTrue(rig.origin.requests.containsAll(listOf("/master.m3u8", "/index.m3u8", "/seg0.ts", "/seg1.ts", "/seg2.ts")))
        assertTrue(rig.controller("p1")!!.m_videoPlayer.m_player!!.m_parameter.uri.startsWith(rig.local + "/"))
        assertEquals(Player.STATE_READY, rig.exo("p1").playbackState)
        assertEquals(3000L, rig.exo("p1").duration)
        // the player's layout: beside the WebView, below it, shown, holding the video's TextureView, drawn at (10, 20) 160x120
        val layout = rig.layouts().single()
        assertTrue(layout.z < rig.webView.view.z)
        assertEquals(View.VISIBLE, layout.visibility)
        assertTrue((0 until layout.childCount).any { layout.getChildAt(it) is TextureView })
        val params = layout.layoutParams as android.view.ViewGroup.MarginLayoutParams
        // The same centre-scaled arithmetic as the geometry tests, checked to within one pixel.
        assertEquals(10.0, params.leftMargin + params.width * (1 - layout.scaleX) / 2.0, 1.0)
        assertEquals(20.0, params.topMargin + params.height * (1 - layout.scaleY) / 2.0, 1.0)
        assertEquals(160.0, params.width * layout.scaleX.toDouble(), 1.0)
        assertEquals(120.0, params.height * layout.scaleY.toDouble(), 1.0)
    }

    @Test
    fun startPlayerRefusesBadUrlsAndAnswersAnUnreachableMovieAfterItsTimeout() = PlayerTestRig().use { rig ->
        val badType = rig.host.answer("startPlayer", """[{"target":"p1","movieType":"BAD","movieURL":"${rig.origin.url}/clip.mp4","strTime":0,"end_timestamp":0,$geometry}]""")
        assertEquals(VideoPlayer_Content.ErrorCode.Argument.message, JSONObject(badType.payload).getString("message"))
        // A missing movieURL is also an Argument error.
        val noUrl = rig.host.answer("startPlayer", """[{"target":"p1","movieType":"VOD","strTime":0,"end_timestamp":0,$geometry}]""")
        assertEquals(VideoPlayer_Content.ErrorCode.Argument.message, JSONObject(noUrl.payload).getString("message"))
        // The origin answers 404 for none.mp4. With timeout 1.0, the start gives up and answers
        // Internal.
        val missing = rig.host.answer("startPlayer", """[{"target":"p1","movieType":"VOD","movieURL":"${rig.origin.url}/none.mp4","strTime":0,"end_timestamp":0,$geometry,"options":{"timeout":1.0}}]""")
        assertFalse(missing.ok)
        assertEquals(VideoPlayer_Content.ErrorCode.Internal.message, JSONObject(missing.payload).getString("message"))
        assertTrue(rig.origin.requests.contains("/none.mp4"))
        // The failed player stays known, with the status "error".
        assertEquals("error", rig.status("p1").getString("status"))
    }

    @Test
    fun offlinePlayerPlaysASavedPlaylistOrMp4WithoutTheOrigin() = PlayerTestRig().use { rig ->
        rig.ok("saveStorage", """{"refresh_token":"","offline_id":"o1","signature":[],"list":[{"play_list_id":"pl1","play_list":"${rig.origin.url}/master.m3u8","timestamp":0,"end_timestamp":0},{"play_list_id":"pl2","segmentURL":"${rig.origin.url}/clip.mp4","timestamp":0,"end_timestamp":0}]}""", 20000)
        // Request count after saving. Playing offline must add no requests.
        val fetched = rig.origin.requests.size
        for (target in listOf("pl1", "pl2")) {
            rig.ok("offlinePlayer", """{"target":"$target","play_list_id":"$target",$geometry}""", 20000)
            assertTrue(rig.controller(target)!!.m_videoPlayer.m_player!!.m_parameter.uri.startsWith(rig.local + "/"))
            assertEquals(3000L, rig.exo(target).duration)
            // Each saved item plays through to the end.
            assertTrue(rig.host.answer("playPlayer", """[{"target":["$target"]}]""", 15000).payload.contains(""""reachEnd":"true""""))
        }
        assertEquals(fetched, rig.origin.requests.size)
        val unknown = rig.host.answer("offlinePlayer", """[{"target":"p3","play_list_id":"nope",$geometry}]""")
        // An unknown play_list_id gives DownloadError.
        assertEquals(VideoPlayer_Content.ErrorCode.DownloadError.message, JSONObject(unknown.payload).getString("message"))
    }

    @Test
    fun playRecordingDataPlaysAFileOfTheCameraFolder() = PlayerTestRig().use { rig ->
        val folder = File(rig.host.activity.applicationInfo.dataDir, "fileservice_storage/camera").apply { mkdirs() }
        val file = File(folder, "rec.mp4").apply { writeBytes(PlayerTestLifecycle::class.java.getResourceAsStream("/media/clip.mp4")!!.readBytes()) }
        // getRecordingInfo lists the file just written, and its path is passed back unchanged.
        val listed = rig.ok("getRecordingInfo", "{}").getJSONArray("info").getJSONObject(0).getString("path")
        assertEquals(file.path, listed)
        rig.ok("playRecordingData", """{"target":"p1","filePath":"$listed",$geometry}""", 20000)
        val uri = rig.controller("p1")!!.m_videoPlayer.m_player!!.m_parameter.uri
        // A recording plays straight from its file, not through the local server.
        assertTrue(uri, uri.startsWith("file:") && uri.endsWith(file.path))
        assertEquals(3000L, rig.exo("p1").duration)
        val missing = rig.host.answer("playRecordingData", """[{"target":"p2","filePath":"${folder.path}/none.mp4",$geometry}]""")
        // A file that is missing from the folder gives DownloadError.
        assertEquals(VideoPlayer_Content.ErrorCode.DownloadError.message, JSONObject(missing.payload).getString("message"))
    }

    @Test
    fun hideAndShowPlayerHideAndShowItsLayout() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        rig.ok("hidePlayer", """{"target":"p1"}""")
        // Hiding sets the layout to GONE, so it also gives up its space.
        assertEquals(View.GONE, rig.layouts().single().visibility)
        rig.ok("showPlayer", """{"target":"p1"}""")
        assertEquals(View.VISIBLE, rig.layouts().single().visibility)
        assertFalse(rig.host.answer("showPlayer", """[{"target":"nope"}]""").ok)
    }

    @Test
    fun exitPlayerEndsAWaitingPlayAndRemovesTheView() = PlayerTestRig().use { rig ->
        rig.start("p1", hls = false)
        // Held before the exit so its state can still be read once the controller is gone.
        val player = rig.exo("p1")
        // Starts a play and returns at once, before it ends.
        val play = rig.host.call("playPlayer", """[{"target":["p1"]}]""", 100)
        assertTrue(play.isEmpty())
        rig.ok("exitPlayer", """{"target":"p1"}""")
        // The exit answers the waiting play with the reason "exit", removes the layout and the
        // controller, and leaves the player idle.
        val stopped = rig.host.replies.single { it.action == "playPlayer" }
        assertTrue(stopped.payload, stopped.payload.contains(""""reason":"exit""""))
        assertTrue(rig.layouts().isEmpty())
        assertNull(rig.controller("p1"))
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals("none", rig.status("p1").getString("type"))
    }
}
