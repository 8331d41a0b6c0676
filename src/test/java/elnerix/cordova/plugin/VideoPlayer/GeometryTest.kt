/*
 * Drives the geometry actions through the host against a player started from a loopback origin,
 * then reads the views the controller holds. Each test that names p1 must call startPlayer first,
 * because every later call targets that player. The helpers turn the main reactive view's margins
 * and scale into its on-screen rectangle. They also check that a reply succeeded and echoes its
 * action. The last test checks the error messages for a target that does not exist and for a
 * malformed argument.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowView
import org.robolectric.shadows.ShadowWebView

/** The player's geometry calls on a started player (the MP4 at 10,20 sized 320x180), and what the views show. */
@RunWith(RobolectricTestRunner::class)
class GeometryTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host and
     * nothing carries over between tests.
     */
    private val host = PluginHost()
    /**
     * The WebView's own view, whose background, touch listener and parent frame the z-position and
     * deepest-layer tests read.
     */
    private val webView: View = host.appView.view

    /**
     * Runs init and then starts p1 at (10,20) with size 320x180, playing the origin's MP4. Every
     * assertShown below starts from this rectangle.
     */
    private fun startPlayer(origin: Origin): Reply {
        host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""")
        return host.answer("startPlayer", """[{"target":"p1","movieType":"VOD","movieURL":"${origin.url}/clip.mp4","strTime":0,"end_timestamp":0,"originX":10,"originY":20,"width":320,"height":180,"slow_play_rate":0.5,"fast_play_rate":2}]""", 20000)
    }

    /**
     * The non-null assertion fails a test at once if no main view exists, for instance when
     * startPlayer has not run.
     */
    private fun mainView() = host.controller.m_viewController.getMainReactiveView()!!

    /** Where the main layout shows on screen: it is laid out at stage size and scaled about its centre. */
    private fun shownRect(): List<Double> {
        val v = mainView()
        val lp = v.layoutParams as FrameLayout.LayoutParams
        // Scaling about the centre keeps the middle fixed, so the visible edge is the margin plus
        // half the width that was lost. If the stage were 1080 wide at scale 320/1080, it would
        // show 320 wide starting at leftMargin + (1080 - 320) / 2 = leftMargin + 380.
        return listOf(lp.leftMargin + lp.width * (1 - v.scaleX) / 2.0, lp.topMargin + lp.height * (1 - v.scaleY) / 2.0, lp.width * v.scaleX.toDouble(), lp.height * v.scaleY.toDouble())
    }

    /**
     * Margins are ints and scales are floats, so each value is compared with a one-pixel
     * tolerance. zip stops at the shorter list.
     */
    private fun assertShown(expected: List<Double>) = expected.zip(shownRect()).forEach { (e, a) -> assertEquals(e, a, 1.0) }

    /**
     * Prints the whole reply if it failed, then checks that the payload names the same action that
     * was called.
     */
    private fun assertAnswered(reply: Reply, action: String) {
        assertTrue(reply.toString(), reply.ok)
        assertEquals(action, JSONObject(reply.payload).getString("action"))
    }

    @Test
    fun changeNativePlayerPositionMovesThePlayer() = Origin().use { origin ->
        startPlayer(origin)
        // Before any change, the shown rectangle is exactly the start geometry.
        assertShown(listOf(10.0, 20.0, 320.0, 180.0))
        // Moving changes only the origin, and the size stays 320x180.
        val reply = host.answer("changeNativePlayerPosition", """[{"target":"p1","to":{"x":30,"y":40}}]""")
        assertAnswered(reply, "changeNativePlayerPosition")
        assertEquals("p1", JSONObject(reply.payload).getString("target"))
        assertShown(listOf(30.0, 40.0, 320.0, 180.0))
    }

    @Test
    fun changeNativePlayerSizeResizesThePlayerInPlace() = Origin().use { origin ->
        startPlayer(origin)
        // Resizing keeps the top-left corner at (10,20), so the player shrinks toward that corner
        // rather than about its centre.
        assertAnswered(host.answer("changeNativePlayerSize", """[{"target":"p1","size":{"width":200,"height":100}}]"""), "changeNativePlayerSize")
        assertShown(listOf(10.0, 20.0, 200.0, 100.0))
    }

    @Test
    fun changeNativePlayerDisplayPositionShiftsTheContent() = Origin().use { origin ->
        startPlayer(origin)
        assertAnswered(host.answer("changeNativePlayerDisplayPosition", """[{"target":"p1","to":{"x":5,"y":6}}]"""), "changeNativePlayerDisplayPosition")
        // The display position is read back as strings of doubles, so the int 5 comes back as
        // "5.0".
        assertEquals(mapOf("x" to "5.0", "y" to "6.0"), mainView().getDisplayPosition())
        // the drawing layer inside the player moves the other way, in stage pixels (5 and 6 times 1080/320)
        val layer = host.controller.m_viewController.getLayer(VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME)!!.layout
        val lp = layer.layoutParams as ViewGroup.MarginLayoutParams
        // 5 x 1080/320 = 16.875 and 6 x 1080/320 = 20.25. The int margins hold -16 and -20, so the
        // fraction is dropped toward zero.
        assertEquals(listOf(-16, -20), listOf(lp.leftMargin, lp.topMargin))
        // Shifting the content leaves the player's own rectangle where it was.
        assertShown(listOf(10.0, 20.0, 320.0, 180.0))
    }

    @Test
    fun zoomNativePlayerDisplayScalesTheContentWithinOneToFive() = Origin().use { origin ->
        startPlayer(origin)
        // A single zoom call sets both the content layer's scale and the display position.
        assertAnswered(host.answer("zoomNativePlayerDisplay", """[{"target":"p1","scale":2,"displayPosition":{"x":5,"y":6}}]"""), "zoomNativePlayerDisplay")
        val layer = host.controller.m_viewController.getLayer(VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME)!!.layout
        assertEquals(2f, layer.scaleX)
        assertEquals(mapOf("x" to "5.0", "y" to "6.0"), mainView().getDisplayPosition())
        // the stage doubled about its centre, then shifted by the display position: 540 - 16.875
        assertEquals(523, (layer.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
        // A scale of 9 is held at the upper bound of 5.
        host.answer("zoomNativePlayerDisplay", """[{"target":"p1","scale":9,"displayPosition":{"x":0,"y":0}}]""")
        assertEquals(5f, layer.scaleX)
        // A scale of 0.25 is raised to the lower bound of 1.
        host.answer("zoomNativePlayerDisplay", """[{"target":"p1","scale":0.25,"displayPosition":{"x":0,"y":0}}]""")
        assertEquals(1f, layer.scaleX)
        // None of the zooms moved or resized the player itself.
        assertShown(listOf(10.0, 20.0, 320.0, 180.0))
    }

    @Test
    fun rotateNativePlayerTurnsThePlayerByTheAngle() = Origin().use { origin ->
        startPlayer(origin)
        assertAnswered(host.answer("rotateNativePlayer", """[{"target":"p1","angle":90}]"""), "rotateNativePlayer")
        // The angle is applied directly as the view's rotation in degrees.
        assertEquals(90f, mainView().rotation)
        host.answer("rotateNativePlayer", """[{"target":"p1","angle":300}]""")
        // An angle of 300 leaves the view at 30 degrees, and this test fixes that mapping as
        // expected behaviour.
        assertEquals(30f, mainView().rotation)
    }

    @Test
    fun changeNativePlayerZPositionRestacksThePlayerAndTheWebViewBackground() = Origin().use { origin ->
        startPlayer(origin)
        // The shadow records the background colour set on the WebView, which the view itself
        // doesn't expose.
        val shadowWebView = Shadow.extract<ShadowWebView>(webView)
        // The player starts at z 0, level with the default.
        assertEquals(0f, mainView().z)
        // One pass-through hit area, 50x50, at the page's top-left.
        val area = """[{"type":"pass","origin":{"x":0,"y":0},"size":{"width":50,"height":50}}]"""
        assertAnswered(host.answer("changeNativePlayerZPosition", """[{"target":"p1","zPosition":-1,"options":{"webView_hitCheckArea":$area}}]"""), "changeNativePlayerZPosition")
        assertEquals(-1f, mainView().z)
        // under the page: the WebView turns transparent and routes touches through its hit areas
        assertEquals(Color.TRANSPARENT, shadowWebView.backgroundColor)
        assertNotNull(Shadow.extract<ShadowView>(webView).onTouchListener)
        // Putting the player back above the page needs no hit-area options.
        host.answer("changeNativePlayerZPosition", """[{"target":"p1","zPosition":2}]""")
        assertEquals(2f, mainView().z)
        // Above the page, the WebView's background is white again.
        assertEquals(Color.WHITE, shadowWebView.backgroundColor)
    }

    @Test
    fun changeDeepestLayerStylePaintsTheContentFrame() {
        // No player is started, because this style goes on the WebView's parent frame rather than
        // on a player.
        host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""")
        // Each colour component is a fraction between 0 and 1.
        val reply = host.answer("changeDeepestLayerStyle", """[{"style":{"backGroundColor":{"red":1,"green":0.5,"blue":0,"alpha":1}}}]""")
        assertAnswered(reply, "changeDeepestLayerStyle")
        // The background is read only once it has been set.
        host.waitFor(1000) { (webView.parent as View).background != null }
        // Each component is scaled by 255 and truncated: 0.5 gives 127.5, which becomes 127, and 1
        // gives 255.
        assertEquals(Color.argb(255, 255, 127, 0), ((webView.parent as View).background as ColorDrawable).color)
    }

    @Test
    fun geometryCallsAreAnsweredWithErrorsForAnUnknownTargetAndABadArgument() {
        host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""")
        fun errorOf(action: String, args: String): String {
            val reply = host.answer(action, args)
            assertFalse(reply.toString(), reply.ok)
            return JSONObject(reply.payload).getString("message")
        }
        // A valid angle with an unknown target gives the Internal error.
        assertEquals(VideoPlayer_Content.ErrorCode.Internal.message, errorOf("rotateNativePlayer", """[{"target":"nobody","angle":90}]"""))
        // The target is also unknown here, yet the error is Argument, so the malformed size (a
        // string instead of an object) is caught before the target lookup.
        assertEquals(VideoPlayer_Content.ErrorCode.Argument.message, errorOf("changeNativePlayerSize", """[{"target":"nobody","size":"big"}]"""))
    }
}
