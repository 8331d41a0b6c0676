/*
 * Starts a player on p1 through startedPlayer and registers touch listeners whose callbacks stay
 * kept. Each test then drives fingers on host.screen and reads only the events that arrived after
 * a recorded reply index. Native graphics mode gives drawn shapes real pixels, so a hit on a shape
 * depends on what is painted. Points in the events are relative to the player or to a separated
 * layer's origin, and reactivePoint is relative to the hit shape's origin; the tests trace these
 * by subtraction. The last two tests put the player behind the WebView and check how
 * setWebViewHitCheckArea's pass and block areas decide whether the page keeps a touch.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * addTouchBegan/Move/EndEventListener, addDrawingTouchEventListener and setWebViewHitCheckArea: touches on the
 * app's screen come back through the kept callbacks with the point in the player and the shape hit.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TouchTest {
    /**
     * A 40x20 rectangle at (x, y) on the named layer; options is pasted after layerName unchanged,
     * so it must begin with a comma.
     */
    private fun rect(color: String, x: Int, y: Int, layer: String = "default", options: String = "") =
        """[{"target":"p1","origin":{"x":$x,"y":$y},"size":{"width":40,"height":20},"rotationAngle":0,"style":{"fillColor":$color},"options":{"layerName":"$layer"$options}}]"""

    /**
     * The coordinates arrive as strings and are parsed to doubles.
     */
    private fun JSONObject.point(name: String) = getJSONObject(name).let { it.getString("x").toDouble() to it.getString("y").toDouble() }

    private fun assertPoint(x: Double, y: Double, point: Pair<Double, Double>) {
        // Allows 0.01 for float rounding.
        assertEquals(x, point.first, 0.01)
        assertEquals(y, point.second, 0.01)
    }

    private fun PluginHost.listen(action: String, args: String = """[{"target":"p1"}]""") {
        // Uses a 5 s timeout; the reply must succeed and keep its callback, or later events could
        // not arrive on it.
        val reply = answer(action, args, 5000)
        assertTrue(reply.toString(), reply.ok && reply.keep)
    }

    @Test
    fun touchListeners_sendBeganMoveAndEndWithThePointInThePlayer() = Origin().use { origin ->
        val host = startedPlayer(origin, x = 10, y = 20)
        host.listen("addTouchBeganEventListener")
        host.listen("addTouchMoveEventListener")
        host.listen("addTouchEndEventListener")
        // Replies before this index belong to setup; events() reads only the later ones.
        val from = host.replies.size
        // Down at (30, 40), one move to (50, 60), up at (70, 80).
        host.touch(host.screen, 30f to 40f, 50f to 60f, 70f to 80f)
        val began = host.events("addTouchBeganEventListener", from).single()
        // 30 - 10 and 40 - 20 give (20, 20) in the player.
        assertPoint(20.0, 20.0, began.point("viewPoint"))
        assertPoint(20.0, 20.0, began.point("contentPoint"))
        assertEquals("mainView", began.getString("layerName"))
        assertEquals("false", began.getString("isSeparation"))
        // (50 - 10, 60 - 20) = (40, 40).
        assertPoint(40.0, 40.0, host.events("addTouchMoveEventListener", from).single().point("viewPoint"))
        // (70 - 10, 80 - 20) = (60, 60).
        assertPoint(60.0, 60.0, host.events("addTouchEndEventListener", from).single().point("viewPoint"))
    }

    @Test
    fun addDrawingTouchEventListener_reportsTheUpperShapeUnderTheFinger() = Origin().use { origin ->
        val host = startedPlayer(origin)
        // zPosition 5 puts the top layer above the default layer.
        host.ok("createDrawingLayer", """[{"target":"p1","name":"top","options":{"zPosition":5}}]""")
        // Red on the default layer and blue on top cover the same spot, from (10, 10) to (50, 30).
        host.ok("drawRect", rect(RED, 10, 10))
        host.ok("drawRect", rect(BLUE, 10, 10, "top"))
        // a shape with its own touch events answers through its draw call's kept callback
        val drawOval = host.answer("drawOval", """[{"target":"p1","origin":{"x":100,"y":10},"size":{"width":40,"height":20},"rotationAngle":0,"style":{"fillColor":$GREEN},"options":{"enableTouchEvent":true}}]""", 5000)
        assertTrue(drawOval.keep)
        host.listen("addDrawingTouchEventListener")

        var from = host.replies.size
        // Down and up at one point with no move gives only began and end.
        host.touch(host.screen, 20f to 15f, 20f to 15f)
        val hits = host.events("addDrawingTouchEventListener", from)
        assertEquals(listOf("began", "end"), hits.map { it.getString("eventType") })
        val hit = hits.first()
        // Handle 2 is the blue rect, drawn second; the red one under it (handle 1) is not
        // reported.
        assertEquals("2", hit.getString("handleID"))
        assertEquals("top", hit.getString("layerName"))
        assertEquals("Rect", hit.getString("drawingType"))
        assertPoint(20.0, 15.0, hit.point("viewPoint"))
        // The finger at (20, 15) minus the shape's origin (10, 10).
        assertPoint(10.0, 5.0, hit.point("reactivePoint"))

        from = host.replies.size
        host.touch(host.screen, 120f to 20f, 120f to 20f)
        // The oval spans (100, 10) to (140, 30), so (120, 20) hits handle 3 for both began and
        // end.
        assertEquals(listOf("3", "3"), host.events("addDrawingTouchEventListener", from).map { it.getString("handleID") })
        val ovalHits = host.replies.drop(from).filter { it.callbackId == drawOval.callbackId }.map { JSONObject(it.payload) }
        assertEquals(listOf("began", "end"), ovalHits.map { it.getString("eventType") })
        assertEquals("Oval", ovalHits.first().getString("drawingType"))

        // off every shape: no drawing callback
        from = host.replies.size
        // (300, 150) lies outside all three shapes.
        host.touch(host.screen, 300f to 150f, 300f to 150f)
        assertTrue(host.events("addDrawingTouchEventListener", from).isEmpty())

        // only the layers named in targetLayer are reported; the oval's own callback still answers
        host.listen("addDrawingTouchEventListener", """[{"target":"p1","options":{"targetLayer":["top"]}}]""")
        from = host.replies.size
        host.touch(host.screen, 120f to 20f, 120f to 20f)
        // The oval is on the default layer, so the filtered listener stays silent for it.
        assertTrue(host.events("addDrawingTouchEventListener", from).isEmpty())
        // The oval's own callback still gets began and end.
        assertEquals(2, host.replies.drop(from).count { it.callbackId == drawOval.callbackId })
    }

    @Test
    fun separatedLayer_takesTouchesOnItsShapesAndPassesTheRestToThePlayer() = Origin().use { origin ->
        val host = startedPlayer(origin)
        host.listen("addTouchBeganEventListener")
        host.listen("addDrawingTouchEventListener")
        // A separated layer with its own area, 100x50 from (200, 100), above the player.
        host.ok("createDrawingLayer", """[{"target":"p1","name":"sep","options":{"zPosition":3,"isSeparation":true,"separationOrigin":{"x":200,"y":100},"separationSize":{"width":100,"height":50}}}]""")
        // Its rect is placed in layer coordinates, so on screen it covers (210, 110) to (250,
        // 130).
        host.ok("drawRect", rect(RED, 10, 10, "sep"))
        // Waits a fixed 100 ms before touching.
        host.waitFor(100) { false }

        var from = host.replies.size
        host.touch(host.screen, 215f to 115f, 215f to 115f)
        val began = host.events("addTouchBeganEventListener", from).single()
        assertEquals("sep", began.getString("layerName"))
        assertEquals("true", began.getString("isSeparation"))
        // (215 - 200, 115 - 100) = (15, 15), relative to the layer.
        assertPoint(15.0, 15.0, began.point("viewPoint"))
        assertEquals("sep", host.events("addDrawingTouchEventListener", from).first().getString("layerName"))

        from = host.replies.size
        // Inside the layer's area but off its shape, so the touch falls through to the player.
        host.touch(host.screen, 280f to 140f, 280f to 140f)
        val below = host.events("addTouchBeganEventListener", from).single()
        assertEquals("mainView", below.getString("layerName"))
        // The player's own point equals the screen point.
        assertPoint(280.0, 140.0, below.point("viewPoint"))
    }

    @Test
    fun setWebViewHitCheckArea_routesWebViewTouchesToTheUpperPlayerViewBehindIt() = Origin().use { origin ->
        val host = startedPlayer(origin)
        host.listen("addTouchBeganEventListener")
        host.listen("addDrawingTouchEventListener")
        // both behind the WebView: the player at z -5, a separated layer under it at -8, each with a shape at (210, 110) on screen
        host.ok("changeNativePlayerZPosition", """[{"target":"p1","zPosition":-5}]""")
        host.ok("createDrawingLayer", """[{"target":"p1","name":"sep","options":{"zPosition":-3,"isSeparation":true,"separationOrigin":{"x":200,"y":100},"separationSize":{"width":100,"height":50}}}]""")
        host.ok("drawRect", rect(RED, 10, 10, "sep"))
        // Drawn at (210, 110) on the player's default layer, so it covers (220, 120) just as the
        // separated layer's rect does.
        host.ok("drawRect", rect(BLUE, 210, 110))
        // the page keeps every touch on it while no area is set
        var from = host.replies.size
        host.touch(host.screen, 220f to 120f, 220f to 120f)
        // No reply at all, because the WebView consumed the touch.
        assertTrue(host.replies.drop(from).isEmpty())
        // One pass area over 320x160, with a 20x30 block area in its corner.
        assertEquals("vp_57_0", host.ok("setWebViewHitCheckArea", """[{"hitCheckArea":[{"type":"pass","origin":{"x":0,"y":0},"size":{"width":320,"height":160}},{"type":"block","origin":{"x":0,"y":0},"size":{"width":20,"height":30}}]}]""").getString("errorCode"))

        from = host.replies.size
        host.touch(host.screen, 220f to 120f, 220f to 120f)
        // The touch now reaches the player, and the drawing hit is its blue rect (handle 2 on
        // default), not the separated layer's red one.
        assertEquals("mainView", host.events("addTouchBeganEventListener", from).single().getString("layerName"))
        val hit = host.events("addDrawingTouchEventListener", from).first()
        assertEquals("default", hit.getString("layerName"))
        assertEquals("2", hit.getString("handleID"))

        // a block area and the outside of the pass areas keep the touch in the WebView
        for (point in listOf(10f to 20f, 300f to 200f)) {
            from = host.replies.size
            // The same point for down and up.
            host.touch(host.screen, point, point)
            assertTrue(host.replies.drop(from).isEmpty())
        }
        // an invalid area type is refused and leaves the areas as they were
        assertEquals("vp_57_2", host.failure("setWebViewHitCheckArea", """[{"hitCheckArea":[{"type":"other","origin":{"x":0,"y":0},"size":{"width":1,"height":1}}]}]"""))
        from = host.replies.size
        // (100, 100) is inside the pass area and outside the block, so it still reaches the player
        // under the areas set before.
        host.touch(host.screen, 100f to 100f, 100f to 100f)
        assertEquals(1, host.events("addTouchBeganEventListener", from).size)
    }

    @Test
    fun setWebViewHitCheckArea_givesAWebViewTouchToTheUpperOfTwoTextBoxes() = Origin().use { origin ->
        val host = startedPlayer(origin)
        host.ok("changeNativePlayerZPosition", """[{"target":"p1","zPosition":-5}]""")
        // a lower layer made after the default one: the default layer's text box is the upper one
        host.ok("createDrawingLayer", """[{"target":"p1","name":"low","options":{"zPosition":-1}}]""")
        // Both boxes share this geometry, from (100, 50) to (160, 75), so (120, 60) falls on both.
        val box = """"origin":{"x":100,"y":50},"size":{"width":60,"height":25},"editable":true,"textFontStyle":{},"textInputStyle":{},"textBoxStyle":{}"""
        host.ok("drawTextBox", """[{"target":"p1","text":"upper",$box}]""")
        host.ok("drawTextBox", """[{"target":"p1","text":"lower",$box,"options":{"layerName":"low"}}]""")
        host.ok("setWebViewHitCheckArea", """[{"hitCheckArea":[{"type":"pass","origin":{"x":0,"y":0},"size":{"width":320,"height":160}}]}]""")
        // Finds the one CustomEditText among the layer's child views.
        fun textBox(layer: String) = host.controller.m_canvasController.getLayer(layer)!!.layout.let { l ->
            (0 until l.childCount).map { l.getChildAt(it) }.filterIsInstance<CanvasController.CanvasItemTextBox.CustomEditText>().single()
        }
        // The content view's first child is the WebView.
        val webView: View = host.screen.getChildAt(0)
        val now = SystemClock.uptimeMillis()
        // Sent straight to the WebView rather than through host.touch; true means the touch was
        // handled.
        assertTrue(webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120f, 60f, 0)))
        assertTrue(textBox("default").isTouchBegan)
        // Only the upper box sees the touch.
        assertFalse(textBox("low").isTouchBegan)
        assertTrue(webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 120f, 60f, 0)))
        // Lifting the finger ends the touch.
        assertFalse(textBox("default").isTouchBegan)
    }
}
