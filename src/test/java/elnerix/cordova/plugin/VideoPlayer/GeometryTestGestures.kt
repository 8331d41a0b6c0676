/*
 * Checks the three gesture switches on a started player. Each enable call gets a kept reply, and
 * the gesture events are then sent on that reply's callback. The host's synthetic touches on the
 * main view drive the gestures. A pinch raises both the view scale and the content layer's scale,
 * a drag moves the display position at a fixed scale, and a double tap applies the scale and
 * position given when it was enabled. Turning all three off must leave the view untouched and add
 * nothing to the earlier callbacks.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pinch, drag and double tap on a started player: the host's fingers on the player's view. */
@RunWith(RobolectricTestRunner::class)
class GeometryTestGestures {
    private val host = PluginHost()

    private fun startPlayer(origin: Origin) {
        host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""")
        // init must come before startPlayer, and a failed start fails the gesture test right here.
        assertTrue(host.answer("startPlayer", """[{"target":"p1","movieType":"VOD","movieURL":"${origin.url}/clip.mp4","strTime":0,"end_timestamp":0,"originX":10,"originY":20,"width":320,"height":180,"slow_play_rate":0.5,"fast_play_rate":2}]""", 20000).ok)
    }

    private fun mainView() = host.controller.m_viewController.getMainReactiveView()!!

    /**
     * options is spliced after the enable field, so it must start with a comma. When enabling, the
     * callback is kept open for later events; when disabling, it is not.
     */
    private fun enable(action: String, enable: Boolean, options: String = ""): Reply {
        val reply = host.answer(action, """[{"target":"p1","enable":$enable$options}]""")
        assertTrue(reply.toString(), reply.ok)
        assertEquals(enable, reply.keep)
        return reply
    }

    /**
     * Two fingers on one row, six points each. One moves left from 400 to 300 and the other moves
     * right from 600 to 700, so the gap grows from 200 to 400.
     */
    private fun pinchOut() = host.touch(mainView(), *Array(6) { i -> 400f - i * 20 to 300f }, second = List(6) { i -> 600f + i * 20 to 300f })

    /**
     * One finger moves 90 left and 30 up, and the last point repeats the one before it.
     */
    private fun dragLeft() = host.touch(mainView(), 400f to 300f, 370f to 290f, 340f to 280f, 310f to 270f, 310f to 270f)

    private fun doubleTap() = host.doubleTap(mainView(), 400f, 300f)

    /**
     * Replies sharing the enable call's callback id. The first is the enable answer itself and is
     * dropped, which leaves only the gesture events.
     */
    private fun events(reply: Reply) = host.replies.filter { it.callbackId == reply.callbackId }.drop(1).map { JSONObject(it.payload) }

    @Test
    fun enableZoomNativePlayerDisplayWithPinchGestureLetsAPinchZoomThePlayer() = Origin().use { origin ->
        startPlayer(origin)
        val enabled = enable("enableZoomNativePlayerDisplayWithPinchGesture", true)
        pinchOut()
        val scale = mainView().m_viewScale
        // Any scale above 1.2 shows that the pinch took effect.
        assertTrue("$scale", scale > 1.2)
        val events = events(enabled)
        // distinct collapses the many zoom events into one entry, so this checks the order in
        // which each kind first appears.
        assertEquals(listOf("start", "zoom", "end"), events.map { it.getString("event") }.distinct())
        assertEquals(scale, events.last().getString("scale").toDouble(), 1e-9)
        assertEquals(mainView().getDisplayPosition()["x"]!!.toDouble(), events.last().getJSONObject("displayPosition").getString("x").toDouble(), 1e-6)
        // the player's content follows through ZoomDisplay
        val layer = host.controller.m_viewController.getLayer(VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME)!!.layout
        // The content layer takes up the new scale a little later, so the test waits for it.
        host.waitFor(1000) { layer.scaleX == scale.toFloat() }
        assertEquals(scale.toFloat(), layer.scaleX)
    }

    @Test
    fun enableMoveNativePlayerDisplayWithDragLetsADragMoveTheDisplayPosition() = Origin().use { origin ->
        startPlayer(origin)
        host.answer("zoomNativePlayerDisplay", """[{"target":"p1","scale":2,"displayPosition":{"x":5,"y":6}}]""")
        val enabled = enable("enableMoveNativePlayerDisplayWithDrag", true)
        // The enable reply reports the display position left by the earlier zoom.
        assertEquals("5.0", JSONObject(enabled.payload).getJSONObject("displayPosition").getString("x"))
        dragLeft()
        val position = mainView().getDisplayPosition()
        // Moving the finger left and up raises the display position on both axes.
        assertTrue("$position", position["x"]!!.toDouble() > 5.0 && position["y"]!!.toDouble() > 6.0)
        val events = events(enabled)
        // The five touch points yield exactly three events.
        assertEquals(3, events.size)
        assertEquals(position["x"], events.last().getJSONObject("displayPosition").getString("x"))
        // Dragging leaves the scale set by the zoom unchanged.
        assertEquals(2.0, mainView().m_viewScale, 0.0)
    }

    @Test
    fun enableResetNativePlayerDisplayWithDoubleTapLetsADoubleTapSetTheGivenZoom() = Origin().use { origin ->
        startPlayer(origin)
        host.answer("zoomNativePlayerDisplay", """[{"target":"p1","scale":3,"displayPosition":{"x":50,"y":60}}]""")
        // The double tap's target scale and position are given as options when it is enabled, not
        // when it fires.
        val enabled = enable("enableResetNativePlayerDisplayWithDoubleTap", true, ""","options":{"scale":2,"displayPosition":{"x":4,"y":8}}""")
        doubleTap()
        assertEquals(2.0, mainView().m_viewScale, 0.0)
        assertEquals(mapOf("x" to "4.0", "y" to "8.0"), mainView().getDisplayPosition())
        // One double tap sends exactly one event.
        val event = events(enabled).single()
        assertEquals("2.0", event.getString("scale"))
        assertEquals("4.0", event.getJSONObject("displayPosition").getString("x"))
    }

    @Test
    fun disabledGesturesLeaveThePlayerAndSendNothing() = Origin().use { origin ->
        startPlayer(origin)
        host.answer("zoomNativePlayerDisplay", """[{"target":"p1","scale":2,"displayPosition":{"x":5,"y":6}}]""")
        val enabled = listOf("enableZoomNativePlayerDisplayWithPinchGesture", "enableMoveNativePlayerDisplayWithDrag", "enableResetNativePlayerDisplayWithDoubleTap")
            .map { enable(it, true) }
        listOf("enableZoomNativePlayerDisplayWithPinchGesture", "enableMoveNativePlayerDisplayWithDrag", "enableResetNativePlayerDisplayWithDoubleTap")
            .forEach { enable(it, false) }
        // All three gestures are performed after being switched off.
        pinchOut(); dragLeft(); doubleTap()
        assertEquals(2.0, mainView().m_viewScale, 0.0)
        assertEquals(mapOf("x" to "5.0", "y" to "6.0"), mainView().getDisplayPosition())
        // Every kept callback from the enable calls stayed silent.
        enabled.forEach { assertEquals(listOf<JSONObject>(), events(it)) }
    }
}
