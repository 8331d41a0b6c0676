/*
 * Tests the drawing layer calls on target p1 of a started player, judging layer order by pixels
 * read from the player and placement by the hit rects of views on the screen. A layer with
 * isSeparation set becomes its own CustomRelativeLayout on the host's screen, found by its m_name;
 * its z follows zPosition and its place follows separationOrigin, separationSize and its dock.
 * Layers are referred to by name everywhere, so a name in use, an unknown name or the plugin's own
 * default layer is refused with an error code ending in _2.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Rect
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** createDrawingLayer, changeOptionDrawingLayer, removeDrawingLayer on a started player. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingTestLayers {
    /**
     * A 40x20 rectangle at (x, y) on the named layer; at the default 10, 10 it covers (20, 20).
     */
    private fun rect(layer: String, color: String, x: Int = 10, y: Int = 10) =
        """[{"target":"p1","origin":{"x":$x,"y":$y},"size":{"width":40,"height":20},"rotationAngle":0,"style":{"fillColor":$color},"options":{"layerName":"$layer"}}]"""

    /**
     * Only screen children of type CustomRelativeLayout named "sep" count; null means the
     * separated view is gone.
     */
    private fun separated(host: PluginHost): ViewController.CustomRelativeLayout? =
        (0 until host.screen.childCount).map { host.screen.getChildAt(it) }.filterIsInstance<ViewController.CustomRelativeLayout>().firstOrNull { it.m_name == "sep" }

    /**
     * getHitRect gives the view's bounds in its parent's coordinates.
     */
    private fun screenRect(view: View) = Rect().also { view.getHitRect(it) }

    @Test
    fun createDrawingLayer_addsANamedLayerOverTheLowerOnes() = Origin().use { origin ->
        val host = startedPlayer(origin)
        assertEquals("vp_3_0", host.ok("createDrawingLayer", """[{"target":"p1","name":"top","options":{"zPosition":5}}]""").getString("errorCode"))
        // drawn first on top, then on the default layer: the top layer's shape is what shows
        host.ok("drawRect", rect("top", BLUE))
        host.ok("drawRect", rect("default", RED))
        // Blue shows though red was drawn later, so the layer's zPosition, not drawing order,
        // decides which is on top.
        assertEquals(OPAQUE_BLUE, host.playerPixel(20.0, 20.0))
        // a name in use is refused
        assertEquals("vp_3_2", host.failure("createDrawingLayer", """[{"target":"p1","name":"top"}]"""))
    }

    @Test
    fun changeOptionDrawingLayer_changesItsZPositionAndFadesItOut() = Origin().use { origin ->
        val host = startedPlayer(origin)
        host.ok("createDrawingLayer", """[{"target":"p1","name":"top","options":{"zPosition":5}}]""")
        host.ok("drawRect", rect("top", BLUE))
        host.ok("drawRect", rect("default", RED))
        // zPosition -1 puts the top layer beneath the default one.
        assertEquals("vp_5_0", host.ok("changeOptionDrawingLayer", """[{"target":"p1","name":"top","options":{"zPosition":-1}}]""").getString("errorCode"))
        assertEquals(OPAQUE_RED, host.playerPixel(20.0, 20.0))

        // a fading layer that starts faded: hidden until a touch on the player, then it fades again after 3 s
        host.ok("changeOptionDrawingLayer", """[{"target":"p1","name":"top","options":{"zPosition":5,"isFadeout":true,"fadeoutAtFirst":true}}]""")
        val top = host.controller.m_canvasController.getLayer("top")!!.layout
        assertEquals(View.INVISIBLE, top.visibility)
        assertEquals(OPAQUE_RED, host.playerPixel(20.0, 20.0))
        // A touch on the player shows the faded layer again.
        host.touch(host.playerView, 900f to 450f, 900f to 450f)
        assertEquals(View.VISIBLE, top.visibility)
        assertEquals(OPAQUE_BLUE, host.playerPixel(20.0, 20.0))
        // Hidden again after its 3 s delay; the 6 s limit leaves room for slow runs.
        assertTrue(host.waitFor(6000) { top.visibility == View.INVISIBLE })

        // Changing options for a name that does not exist is refused.
        assertEquals("vp_5_2", host.failure("changeOptionDrawingLayer", """[{"target":"p1","name":"none","options":{"zPosition":1}}]"""))
    }

    @Test
    fun separatedLayer_isItsOwnViewOverThePlayerAndFollowsItsDock() = Origin().use { origin ->
        val host = startedPlayer(origin)
        host.ok("createDrawingLayer", """[{"target":"p1","name":"sep","options":{"zPosition":3,"isSeparation":true,"separationOrigin":{"x":200,"y":100},"separationSize":{"width":100,"height":50},"dock":"right"}}]""")
        // A condition that never holds makes this a plain 100 ms pause for the new view to be
        // placed.
        host.waitFor(100) { false }
        val sep = separated(host)!!
        // The view's z takes the layer's zPosition.
        assertEquals(3f, sep.z)
        // Origin 200, 100 and size 100x50 give the screen rect 200 to 300 by 100 to 150.
        assertEquals(Rect(200, 100, 300, 150), screenRect(sep))
        // its shapes are drawn on it, at its own stage scale (twice its size here)
        host.ok("drawRect", rect("sep", BLUE))
        // At twice the size the rect spans x 20 to 100 and y 20 to 60 on the view, so (40, 40) is
        // blue.
        assertEquals(OPAQUE_BLUE, sep.pixels().getPixel(40, 40))
        // The layer's own layout shows the same pixel.
        assertEquals(OPAQUE_BLUE, host.controller.m_canvasController.getLayer("sep")!!.layout.pixels().getPixel(40, 40))

        // docked to the right: the player's right edge moves 120 left, so does the layer
        host.ok("changeNativePlayerSize", """[{"target":"p1","size":{"width":200,"height":100}}]""")
        host.waitFor(100) { false }
        // The right edge moves 120 left, so 200 − 120 = 80, and the width of 100 is kept.
        assertEquals(Rect(80, 100, 180, 150), screenRect(sep))
        // a new place given by changeOptionDrawingLayer
        host.ok("changeOptionDrawingLayer", """[{"target":"p1","name":"sep","options":{"zPosition":4,"isSeparation":true,"separationOrigin":{"x":0,"y":0},"separationSize":{"width":100,"height":50}}}]""")
        host.waitFor(100) { false }
        // With no dock given, the new origin places the view exactly where stated.
        assertEquals(Rect(0, 0, 100, 50), screenRect(sep))
        assertEquals(4f, sep.z)
    }

    @Test
    fun removeDrawingLayer_answersTheHandleIdsItHeld() = Origin().use { origin ->
        val host = startedPlayer(origin)
        host.ok("createDrawingLayer", """[{"target":"p1","name":"sep","options":{"isSeparation":true,"separationOrigin":{"x":200,"y":100},"separationSize":{"width":100,"height":50}}}]""")
        host.ok("drawRect", rect("default", RED))
        host.ok("drawRect", rect("sep", BLUE))
        host.ok("drawRect", rect("sep", GREEN, 50))
        val removed = host.ok("removeDrawingLayer", """[{"target":"p1","name":"sep"}]""")
        // Handles 2 and 3 were drawn on sep, so they are listed as strings in drawing order.
        assertEquals("""["2","3"]""", removed.getJSONArray("handleIDs").toString())
        // The separated view is taken off the screen along with the layer.
        assertEquals(null, separated(host))
        assertFalse(host.controller.m_canvasController.m_layerList.any { it.name == "sep" })
        // its shapes are gone with it, the default layer's stays
        assertEquals("vp_28_2", host.failure("clearShape", """[{"target":"p1","handleID":2}]"""))
        assertEquals(OPAQUE_RED, host.playerPixel(20.0, 20.0))
        // the plugin's own layers and unknown names are refused
        assertEquals("vp_4_2", host.failure("removeDrawingLayer", """[{"target":"p1","name":"default"}]"""))
        assertEquals("vp_4_2", host.failure("removeDrawingLayer", """[{"target":"p1","name":"sep"}]"""))
    }
}
