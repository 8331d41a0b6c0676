/*
 * Tests the shape editing calls on target p1 of a player from startedPlayer, judging each by
 * single pixels read back from the player view. NATIVE graphics mode has Robolectric draw real
 * pixels, so colour checks see actual rendering. Handle IDs follow drawing order from 1 and, as
 * the "4" after three draws and a clearAllShape shows, are not reused. An unknown handle or layer
 * is answered with an error code ending in _2, and neither drawing nor layer contents change.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** moveShape, scaleShape, rotateShape, setZPosition, clearShape, clearAllShape on drawn shapes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingTestEdit {
    /**
     * A 40x20 rectangle at (x, y); at 10, 10 it covers x 10 to 50 and y 10 to 30, so (30, 20) lies
     * inside it.
     */
    private fun rect(color: String, x: Int, y: Int, layer: String = "default") =
        """[{"target":"p1","origin":{"x":$x,"y":$y},"size":{"width":40,"height":20},"rotationAngle":0,"style":{"fillColor":$color},"options":{"layerName":"$layer"}}]"""

    @Test
    fun moveScaleAndRotateShape_changeTheShapeInPlace() = Origin().use { origin ->
        val host = startedPlayer(origin)
        host.ok("drawRect", rect(RED, 10, 10))
        // "to" is the new origin: the rect now spans 100 to 140 and 50 to 70, which clears (30,
        // 20) and covers (120, 60).
        assertEquals("1", host.ok("moveShape", """[{"target":"p1","handleID":1,"to":{"x":100,"y":50}}]""").getString("handleID"))
        assertEquals(0, host.playerPixel(30.0, 20.0))
        assertEquals(OPAQUE_RED, host.playerPixel(120.0, 60.0))
        // twice the size about its centre (120, 60): 80x40
        assertEquals(0, host.playerPixel(85.0, 45.0))
        assertEquals("1", host.ok("scaleShape", """[{"target":"p1","handleID":1,"scale":2}]""").getString("handleID"))
        // Scaled about (120, 60) to 80x40, the rect spans 80 to 160 and 40 to 80, so (85, 45) is
        // now inside.
        assertEquals(OPAQUE_RED, host.playerPixel(85.0, 45.0))
        // a quarter turn about its centre: 40x80
        assertEquals("1", host.ok("rotateShape", """[{"target":"p1","handleID":1,"rotationAngle":90}]""").getString("handleID"))
        // Turned 90° about (120, 60), the rect spans x 100 to 140 and y 20 to 100, so (120, 25) is
        // inside and (85, 60) is outside.
        assertEquals(OPAQUE_RED, host.playerPixel(120.0, 25.0))
        assertEquals(0, host.playerPixel(85.0, 60.0))
    }

    @Test
    fun setZPosition_raisesAShapeOverALaterOne() = Origin().use { origin ->
        val host = startedPlayer(origin)
        // Red spans x 10 to 50 and blue x 30 to 70, so both cover (40, 20).
        host.ok("drawRect", rect(RED, 10, 10))
        host.ok("drawRect", rect(BLUE, 30, 10))
        // The later shape is drawn on top where the two overlap.
        assertEquals(OPAQUE_BLUE, host.playerPixel(40.0, 20.0))
        assertEquals("1", host.ok("setZPosition", """[{"target":"p1","handleID":1,"zPosition":1}]""").getString("handleID"))
        // zPosition 1 puts the first shape over the second on the same layer.
        assertEquals(OPAQUE_RED, host.playerPixel(40.0, 20.0))
    }

    @Test
    fun clearShapeAndClearAllShape_removeShapesAndKeepTheLayers() = Origin().use { origin ->
        val host = startedPlayer(origin)
        // A second layer, so clearAllShape can be checked across layers.
        host.ok("createDrawingLayer", """[{"target":"p1","name":"top","options":{"zPosition":5}}]""")
        host.ok("drawRect", rect(RED, 10, 10))
        host.ok("drawRect", rect(BLUE, 100, 10))
        host.ok("drawRect", rect(GREEN, 200, 10, "top"))
        // Handle 2 is the blue rect, the second drawn, at x 100 to 140.
        assertEquals("2", host.ok("clearShape", """[{"target":"p1","handleID":2}]""").getString("handleID"))
        assertEquals(0, host.playerPixel(120.0, 20.0))
        assertEquals(OPAQUE_RED, host.playerPixel(30.0, 20.0))

        // vp_29_0 is clearAllShape's success code.
        assertEquals("vp_29_0", host.ok("clearAllShape", """[{"target":"p1"}]""").getString("errorCode"))
        assertEquals(0, host.playerPixel(30.0, 20.0))
        assertEquals(0, host.playerPixel(220.0, 20.0))
        // Handle 1 was removed by clearAllShape, so clearShape now finds nothing.
        assertEquals("vp_28_2", host.failure("clearShape", """[{"target":"p1","handleID":1}]"""))
        // the layers stay
        assertEquals("4", host.ok("drawRect", rect(GREEN, 200, 10, "top")).getString("handleID"))
        assertEquals(OPAQUE_GREEN, host.playerPixel(220.0, 20.0))
    }

    @Test
    fun unknownHandleIdsAndLayers_areAnsweredWithAnError() = Origin().use { origin ->
        val host = startedPlayer(origin)
        host.ok("drawRect", rect(RED, 10, 10))
        assertEquals("vp_13_2", host.failure("updateRect", """[{"target":"p1","handleID":9,"origin":{"x":10,"y":10},"size":{"width":40,"height":20},"rotationAngle":0,"style":{}}]"""))
        assertEquals("vp_30_2", host.failure("moveShape", """[{"target":"p1","handleID":9,"to":{"x":100,"y":50}}]"""))
        assertEquals("vp_31_2", host.failure("scaleShape", """[{"target":"p1","handleID":9,"scale":2}]"""))
        assertEquals("vp_32_2", host.failure("rotateShape", """[{"target":"p1","handleID":9,"rotationAngle":90}]"""))
        assertEquals("vp_58_2", host.failure("setZPosition", """[{"target":"p1","handleID":9,"zPosition":1}]"""))
        assertEquals("vp_28_2", host.failure("clearShape", """[{"target":"p1","handleID":9}]"""))
        assertEquals("vp_12_2", host.failure("drawRect", rect(BLUE, 10, 10, "none")))
        // nothing was changed or added
        assertEquals(OPAQUE_RED, host.playerPixel(30.0, 20.0))
        // One shape besides the main canvas item, so the failed calls added nothing to the default
        // layer.
        assertEquals(1, host.controller.m_canvasController.getLayer("default")!!.itemList.count { !it.isMainCanvas })
    }
}
