/*
 * Drives fullscreenNativePlayer on player p1 and checks how the plugin reacts to its on-screen
 * buttons, the back key and time passing. Every test but the last calls fullscreen() first: it
 * sends init and startPlayer, sends the fullscreen call with a timeout of 0 and polls until twelve
 * CustomImageButtons exist in the window. Buttons are found by walking the decor view and matching
 * buttonTag, and press and longPress let time pass so the UI settles. The fullscreen call is
 * answered when fullscreen ends, as a non-kept reply; kept replies carry play states, and
 * fullscreenReplies collects both.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.exoplayer2.Player
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * fullscreenNativePlayer on a started player (the MP4 at 10,20 sized 320x180), its buttons pressed as
 * the user presses them, and its end, which answers the call.
 */
@RunWith(RobolectricTestRunner::class)
class FullscreenTest {
    private val host = PluginHost()
    private val origin = Origin()

    @After
    fun close() = origin.close()

    /**
     * Reaches the ExoPlayer inside player p1; the !! checks throw if the player has not been
     * created.
     */
    private val exo get() = host.controller.m_videoPlayer.m_player!!.exoPlayer!!

    /**
     * Flattens a view tree depth-first, so the list order follows child order and each view comes
     * before its children.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: listOf())
    private fun buttons() = all(host.activity.window.decorView).filterIsInstance<CustomImageButton>()
    private fun button(tag: String) = buttons().single { it.buttonTag == tag }
    /**
     * Texts are listed in view-tree order, without CustomImageButton instances, so the movie title
     * comes last in the expected lists.
     */
    private fun texts() = all(host.activity.window.decorView).filterIsInstance<TextView>().filter { it !is CustomImageButton }.map { it.text.toString() }

    /** Starts the player, then fullscreen over a list of two entries (the same clip). */
    private fun fullscreen(play: Boolean, firstEntry: String = "") {
        host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""")
        assertTrue(host.answer("startPlayer", """[{"target":"p1","movieType":"VOD","movieURL":"${origin.url}/clip.mp4","strTime":0,"end_timestamp":0,"originX":10,"originY":20,"width":320,"height":180,"slow_play_rate":0.5,"fast_play_rate":2}]""", 20000).ok)
        // firstEntry is spliced inside the first entry's object, so a caller passes a leading
        // comma, e.g. ,"playTime":"1".
        val list = """[{"play_list_id":"a","play_list":"${origin.url}/clip.mp4","movieType":"VOD","text":"first","framerate":"30"$firstEntry},{"play_list_id":"b","play_list":"${origin.url}/clip.mp4","movieType":"VOD","text":"second"}]"""
        // With a timeout of 0 the call is only sent; its answer comes later, when fullscreen ends.
        host.call("fullscreenNativePlayer", """[{"target":"p1","listTarget":0,"callbackEnable":true,"list":$list,"play":$play,"slowPlay":false,"no_display":0,"slow_play_rate":0.5,"fast_play_rate":2,"refresh_token":"t"}]""", 0)
        // Twelve buttons are the eleven in the control row plus the stopwatch board's start
        // button.
        assertTrue(host.waitFor(5000) { buttons().size == 12 })
    }

    private fun press(tag: String) {
        button(tag).performClick()
        // The condition never holds, so this just waits out 200 ms for the click's effects.
        host.waitFor(200) { false }
    }

    private fun longPress(tag: String, whilePressed: () -> Unit) {
        val b = button(tag)
        // The long click starts the held action; whilePressed runs while it is still going.
        b.performLongClick()
        host.waitFor(300) { false }
        whilePressed()
        val t = SystemClock.uptimeMillis()
        // An ACTION_UP at the moment it is sent ends the hold, like a lifted finger.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0))
        host.waitFor(200) { false }
    }

    /** The replies to the fullscreen call: the play states (kept) and the final answer. */
    private fun fullscreenReplies() = host.replies.filter { it.action == "fullscreenNativePlayer" }

    private fun shownRect(): List<Double> {
        val v = host.controller.m_viewController.getMainReactiveView()!!
        val lp = v.layoutParams as FrameLayout.LayoutParams
        // The view scales about its centre, so its visible left is margin + width·(1−scaleX)/2:
        // width 320 at scaleX 0.5 shows 160 wide, starting 80 past the margin.
        return listOf(lp.leftMargin + lp.width * (1 - v.scaleX) / 2.0, lp.topMargin + lp.height * (1 - v.scaleY) / 2.0, lp.width * v.scaleX.toDouble(), lp.height * v.scaleY.toDouble())
    }

    @Test
    fun fullscreenNativePlayerFillsTheScreenWithItsControlsAndShrinkRestoresThePlayerAndAnswers() {
        fullscreen(play = true)
        val window = host.activity.windowManager.currentWindowMetrics.bounds
        val main = host.controller.m_viewController.getMainReactiveView()!!
        // In fullscreen the player fills the landscape screen: the longer window side as its
        // width, the shorter side plus one as its height, at 0,0.
        assertEquals(listOf(0.0, 0.0, maxOf(window.width(), window.height()).toDouble(), minOf(window.width(), window.height()) + 1.0), shownRect())
        assertEquals(Color.BLACK, (main.background as ColorDrawable).color)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)
        // eleven buttons in one row from left to right, the stopwatch board's start button hidden with its board
        val row = listOf("stopwatch", "head", "play", "slow", "prevframe", "nextframe", "prevvideo", "nextvideo", "digestplay", "loop", "shrink")
        assertEquals(row, buttons().filter { it.buttonTag in row }.sortedBy { it.x }.map { it.buttonTag })
        assertTrue(row.all { button(it).isShown && button(it).drawable != null })
        assertFalse(button("stopwatchStartButton").isShown)
        assertTrue(button("play").isSelected)
        // a touch on it that ends with no click keeps its selected image
        val t = SystemClock.uptimeMillis()
        // A touch that is cancelled never makes a click, so play must keep its selected image.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL).forEach { button("play").dispatchTouchEvent(MotionEvent.obtain(t, t, it, 1f, 1f, 0)) }
        assertEquals(CustomImageButton.ViewResourceType.selected, button("play").viewResourceType)
        assertEquals(listOf("0", "00", "00", "00", "first"), texts())
        // Nothing has been answered yet; the fullscreen call stays open while fullscreen lasts.
        assertEquals(listOf<Reply>(), fullscreenReplies())

        press("shrink")
        // Shrink ends fullscreen with one non-kept answer carrying the play states and the current
        // entry's id, plus one kept reply for entry a.
        val answer = fullscreenReplies().single { !it.keep }
        assertTrue(answer.ok)
        val result = JSONObject(answer.payload)
        assertEquals(listOf("true", "false", "false", "a"), listOf("playStatus", "slowPlayStatus", "fastPlayStatus", "play_list_id").map { result.getString(it) })
        assertEquals("a", JSONObject(fullscreenReplies().single { it.keep }.payload).getString("play_list_id"))
        // The player returns to its startPlayer rect (10, 20, 320, 180), each value within 1.
        listOf(10.0, 20.0, 320.0, 180.0).zip(shownRect()).forEach { (e, a) -> assertEquals(e, a, 1.0) }
        assertEquals(Color.TRANSPARENT, (main.background as ColorDrawable).color)
        assertEquals(listOf<CustomImageButton>(), buttons())
        // Once fullscreen has ended, callBackPressEvent returns false.
        assertFalse(Common_Utils.callBackPressEvent())
    }

    @Test
    fun playAndSlowButtonsPauseAndPlayAtTheChosenRate() {
        fullscreen(play = true)
        // Play toggles pausing; slow pressed while paused changes no play state, and the next play
        // resumes at the slow rate 0.5. Slow pressed again while playing returns the speed to 1.
        press("play")
        assertFalse(exo.playWhenReady)
        press("slow")
        assertFalse(exo.playWhenReady)
        press("play")
        assertTrue(exo.playWhenReady)
        assertEquals(0.5f, exo.playbackParameters.speed)
        press("slow")
        assertTrue(exo.playWhenReady)
        assertEquals(1f, exo.playbackParameters.speed)
    }

    @Test
    fun stopwatchShowsTheTimeSinceItsStartAndTheBackKeyEndReportsIt() {
        fullscreen(play = false)
        press("play")
        press("stopwatch")
        assertTrue(button("stopwatchStartButton").isShown)
        press("stopwatchStartButton")
        // the player's time ticks show the time since the start, one second on in the middle of the 3 s clip
        assertTrue(host.waitFor(5000) { texts()[2] == "01" })
        press("stopwatchStartButton")
        val shown = texts().take(4)
        // Only the first three texts are compared; shown[3] holds the hundredths, which depend on
        // when the board was stopped.
        assertEquals(listOf("0", "00", "01"), shown.take(3))
        press("stopwatch")
        assertFalse(button("stopwatchStartButton").isShown)
        assertEquals(listOf("0", "00", "00", "00"), texts().take(4))

        // the back key's handler, which an app hands on from its activity's onBackPressed
        assertTrue(Common_Utils.callBackPressEvent())
        host.waitFor(500) { fullscreenReplies().any { !it.keep } }
        val stopwatch = JSONObject(fullscreenReplies().single { it.keep }.payload).getJSONArray("stopwatch")
        assertEquals(1, stopwatch.length())
        // The measurement is 1 s plus the shown hundredths: a shown "37" expects 1.37, within
        // 0.011.
        assertEquals(1.0 + shown[3].toInt() / 100.0, stopwatch.getJSONObject(0).getString("measurement_time").toDouble(), 0.011)
        assertTrue(fullscreenReplies().single { !it.keep }.ok)
    }

    @Test
    fun frameButtonsStepOneFrameAndLongPressesPlayAtTheFrameAndFastRates() {
        fullscreen(play = false)
        press("nextframe")
        press("nextframe")
        // At the first entry's framerate of 30 a frame lasts about 33.3 ms, so two steps land near
        // 67 ms and one step back near 33 ms.
        assertEquals(67.0, exo.currentPosition.toDouble(), 1.0)
        press("prevframe")
        assertEquals(33.0, exo.currentPosition.toDouble(), 1.0)
        assertFalse(exo.playWhenReady)
        longPress("nextframe") {
            assertTrue(exo.playWhenReady)
            // A long press on nextframe plays at one third of normal speed until it is released.
            assertEquals(1f / 3f, exo.playbackParameters.speed, 1e-6f)
        }
        assertFalse(exo.playWhenReady)
        longPress("nextvideo") {
            assertTrue(exo.playWhenReady)
            // A long press on nextvideo plays at fast_play_rate 2 until it is released, then the
            // player pauses again.
            assertEquals(2f, exo.playbackParameters.speed)
        }
        assertFalse(exo.playWhenReady)
        val before = exo.currentPosition
        longPress("prevvideo") { host.waitFor(500) { false } }
        // A long press on prevvideo held for 500 ms moves the position back, and afterwards the
        // player is paused with play not selected.
        assertTrue("${exo.currentPosition} < $before", exo.currentPosition < before)
        assertFalse(exo.playWhenReady)
        assertFalse(button("play").isSelected)
    }

    @Test
    fun nextAndPrevVideoButtonsSwitchTheMovieAndReportThePlayStateOfTheLastOne() {
        fullscreen(play = true)
        // The resourceIndex pair of the two buttons flips from (1,0) to (0,1) when the second and
        // last entry is shown.
        assertEquals(listOf(1, 0), listOf(button("prevvideo").resourceIndex, button("nextvideo").resourceIndex))
        press("nextvideo")
        assertEquals("second", texts().last())
        assertEquals(listOf(0, 1), listOf(button("prevvideo").resourceIndex, button("nextvideo").resourceIndex))
        // Switching entries sends one kept reply with the state of the entry that was left, a.
        assertEquals("a", JSONObject(fullscreenReplies().single().payload).getString("play_list_id"))
        // Waits until the new movie is ready and set to autoplay before the next press.
        host.waitFor(3000) { exo.playbackState == Player.STATE_READY && host.controller.m_videoPlayer.m_player?.m_parameter?.autoPlay == true }
        press("nextvideo")
        // Pressing nextvideo at the last entry keeps the index at 1.
        assertEquals(1, host.controller.m_fullscreenTargetIndex)
        press("shrink")
        // The final answer names the entry shown when fullscreen ended, b.
        assertEquals("b", JSONObject(fullscreenReplies().single { !it.keep }.payload).getString("play_list_id"))
    }

    @Test
    fun digestPlaysTheMovieForItsPlayTimeThenTheNextAndLoopTakesTurns() {
        fullscreen(play = false, firstEntry = ""","playTime":"1"""")
        press("digestplay")
        assertEquals(TargetController.DigestType.digest, host.controller.m_fullscreenDigestType)
        assertTrue(exo.playWhenReady)
        // With playTime 1 the first entry plays for about a second, then digest moves on to the
        // second entry within 4 s.
        assertTrue(host.waitFor(4000) { texts().last() == "second" })
        assertEquals(1, host.controller.m_fullscreenTargetIndex)
        assertTrue(button("play").isSelected)
        // Each loop press moves the digest type one step, from digest to loopOne to loopAll and
        // back to none; leaving digest clears the digestplay button's selection.
        press("loop")
        assertEquals(TargetController.DigestType.loopOne, host.controller.m_fullscreenDigestType)
        assertFalse(button("digestplay").isSelected)
        press("loop")
        assertEquals(TargetController.DigestType.loopAll, host.controller.m_fullscreenDigestType)
        assertEquals(2, button("loop").resourceIndex)
        press("loop")
        assertEquals(TargetController.DigestType.none, host.controller.m_fullscreenDigestType)
    }

    @Test
    fun controlsFadeOutUnlessTheStopwatchBoardIsOpen() {
        fullscreen(play = false)
        val controls = host.controller.m_viewController.getLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME)!!
        press("stopwatch")
        // While the stopwatch board is open the controls never hide during 4 s; once it is closed
        // they hide within 5 s.
        assertFalse(host.waitFor(4000) { controls.hiddenCheck() })
        assertTrue(button("play").isShown)
        press("stopwatch")
        assertTrue(host.waitFor(5000) { controls.hiddenCheck() })
        assertFalse(button("play").isShown)
    }

    @Test
    fun aSeekbarShownBeforeGetsAFullscreenSeekbarAndTheOptionsHideDigestAndPlayStates() {
        host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""")
        host.answer("startPlayer", """[{"target":"p1","movieType":"VOD","movieURL":"${origin.url}/clip.mp4","strTime":0,"end_timestamp":0,"originX":10,"originY":20,"width":320,"height":180,"slow_play_rate":0.5,"fast_play_rate":2}]""", 20000)
        // A seekbar is drawn before fullscreen, so fullscreen gets its own seekbar in the
        // fullscreen seekbar layer.
        assertTrue(host.answer("drawSeekbar", """[{"target":"p1","origin":{"x":0,"y":150},"size":{"width":320,"height":20}}]""").ok)
        val list = """[{"play_list_id":"a","play_list":"${origin.url}/clip.mp4","movieType":"VOD","text":"first"}]"""
        // callbackEnable is false and no_display is 3; the test then expects digestplay hidden and
        // only the final answer, with no kept reply.
        host.call("fullscreenNativePlayer", """[{"target":"p1","listTarget":0,"callbackEnable":false,"list":$list,"play":false,"slowPlay":false,"no_display":3,"slow_play_rate":0.5,"fast_play_rate":2,"refresh_token":"t"}]""", 0)
        assertTrue(host.waitFor(5000) { buttons().size == 12 })
        val canvas = host.controller.m_canvasController
        assertTrue(canvas.m_layerList.single { it.name == VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME }.itemList.any { it is CanvasController.CanvasItemSeekbar })
        // The default layer holding the earlier seekbar is hidden while fullscreen shows.
        assertTrue(canvas.m_layerList.single { it.name == VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME }.hiddenCheck())
        assertFalse(button("digestplay").isShown)

        assertTrue(Common_Utils.callBackPressEvent())
        host.waitFor(500) { fullscreenReplies().isNotEmpty() }
        assertFalse(fullscreenReplies().single().keep)
        // After the back key ends fullscreen, only the default layer remains, shown again, and the
        // activity asks for portrait orientation.
        assertEquals(listOf(VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME), canvas.m_layerList.map { it.name })
        assertFalse(canvas.m_layerList.single().hiddenCheck())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, host.activity.requestedOrientation)
    }
}
