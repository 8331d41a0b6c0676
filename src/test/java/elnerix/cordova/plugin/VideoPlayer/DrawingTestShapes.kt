/*
 * Drives each draw* action and its update* form through a started player and checks the result by
 * reading single pixels of the player's view. Every test starts player p1 with startedPlayer,
 * sends JSON arguments through the handle helper, and samples points given in player units with
 * playerPixel, which multiplies them by the stage scale. Handle ids go "1", "2" in the order of
 * the draw calls. Each update* call names an existing handleID and must answer that same id, so a
 * moved shape has to clear its old place. A pixel of 0 is fully transparent, meaning nothing was
 * drawn there.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.time.Duration

/** The draw* actions and their update* forms: each answers its handle id and the layer shows the shape in its style. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingTestShapes {
    /**
     * Goes through ok, which fails the test unless the reply succeeded, and returns the handleID
     * as a string; the update calls send the id as a JSON number, but the answer is still compared
     * with strings such as "1".
     */
    private fun PluginHost.handle(action: String, args: String) = ok(action, args).getString("handleID")

    @Test
    fun drawRectAndOval_fillAndStrokeInTheirStyle() = Origin().use { origin ->
        val host = startedPlayer(origin)
        // The rect spans x 10..70 and y 10..50: (40,30) is its red centre, (10,30) lies on the
        // blue left edge under the 4-unit stroke, and (5,30) lies outside the stroke, so it stays
        // empty.
        assertEquals("1", host.handle("drawRect", """[{"target":"p1","origin":{"x":10,"y":10},"size":{"width":60,"height":40},"rotationAngle":0,"style":{"lineWidth":4,"lineColor":$BLUE,"fillColor":$RED}}]"""))
        assertEquals(OPAQUE_RED, host.playerPixel(40.0, 30.0))
        assertEquals(OPAQUE_BLUE, host.playerPixel(10.0, 30.0))
        assertEquals(0, host.playerPixel(5.0, 30.0))
        // The oval's bounds are x 10..70 and y 80..120, so its centre is (40,100) with semi-axes
        // 30 and 20; (12,82) is inside the bounds but outside the ellipse, since (28/30)² +
        // (18/20)² ≈ 1.68 > 1, so it must stay empty.
        assertEquals("2", host.handle("drawOval", """[{"target":"p1","origin":{"x":10,"y":80},"size":{"width":60,"height":40},"rotationAngle":0,"style":{"fillColor":$RED}}]"""))
        assertEquals(OPAQUE_RED, host.playerPixel(40.0, 100.0))
        assertEquals(0, host.playerPixel(12.0, 82.0))

        // updated in place: same handle, new place and colour
        assertEquals("1", host.handle("updateRect", """[{"target":"p1","handleID":1,"origin":{"x":100,"y":10},"size":{"width":60,"height":40},"rotationAngle":0,"style":{"fillColor":$GREEN}}]"""))
        // The rect now spans x 100..160: its old centre must be clear and (130,30) is its new
        // centre, so the item was redrawn rather than copied.
        assertEquals(0, host.playerPixel(40.0, 30.0))
        assertEquals(OPAQUE_GREEN, host.playerPixel(130.0, 30.0))
        // At width 30 the oval spans x 10..40 with its centre at (25,100); (60,100) was inside the
        // 60-wide oval and is now outside it.
        assertEquals("2", host.handle("updateOval", """[{"target":"p1","handleID":2,"origin":{"x":10,"y":80},"size":{"width":30,"height":40},"rotationAngle":0,"style":{"fillColor":$BLUE}}]"""))
        assertEquals(OPAQUE_BLUE, host.playerPixel(25.0, 100.0))
        assertEquals(0, host.playerPixel(60.0, 100.0))
        // Exactly two non-main items remain on the "default" layer, so both updates replaced their
        // items instead of adding new ones.
        assertEquals(2, host.controller.m_canvasController.getLayer("default")!!.itemList.count { !it.isMainCanvas })
    }

    @Test
    fun drawLineAndArc_strokeDashCurveAndChord() = Origin().use { origin ->
        val host = startedPlayer(origin)
        // The dash pattern of 10 on and 10 off starts at x=10, so x 10..20 is drawn (15), x 20..30
        // is a gap (25) and x 30..40 is drawn again (35).
        assertEquals("1", host.handle("drawLine", """[{"target":"p1","from":{"x":10,"y":10},"to":{"x":110,"y":10},"style":{"lineWidth":4,"lineColor":$BLUE,"dash":[10,10]}}]"""))
        assertEquals(OPAQUE_BLUE, host.playerPixel(15.0, 10.0))
        assertEquals(0, host.playerPixel(25.0, 10.0))
        assertEquals(OPAQUE_BLUE, host.playerPixel(35.0, 10.0))
        // a quadratic curve through its control point's pull: at t=0.5 it passes (60, 35)
        assertEquals("1", host.handle("updateLine", """[{"target":"p1","handleID":1,"from":{"x":10,"y":10},"to":{"x":110,"y":10},"style":{"lineWidth":4,"lineColor":$RED,"controlPoint":{"x":60,"y":60}}}]"""))
        // At t=0.5 a quadratic curve is 0.25·from + 0.5·control + 0.25·to: x = 2.5 + 30 + 27.5 =
        // 60 and y = 2.5 + 30 + 2.5 = 35.
        assertEquals(OPAQUE_RED, host.playerPixel(60.0, 35.0))
        // The straight path's midpoint (60,10) is no longer drawn, so the update replaced the
        // dashed line with the curve.
        assertEquals(0, host.playerPixel(60.0, 10.0))

        // 0 to 180 degrees runs clockwise through the bottom; the fill is the chord
        assertEquals("2", host.handle("drawArc", """[{"target":"p1","origin":{"x":200,"y":60},"radius":30,"startAngle":0,"endAngle":180,"style":{"lineWidth":2,"lineColor":$BLUE,"fillColor":$RED}}]"""))
        // With centre (200,60) and radius 30, the lower half spans y 60..90: (200,75) is inside
        // the chord's red fill, (200,90) is the circle's point at 90° under the blue stroke, and
        // (200,45) in the upper half is empty. This holds because y grows downward.
        assertEquals(OPAQUE_RED, host.playerPixel(200.0, 75.0))
        assertEquals(OPAQUE_BLUE, host.playerPixel(200.0, 90.0))
        assertEquals(0, host.playerPixel(200.0, 45.0))
        // Running from 180 to 360 degrees covers the upper half instead, so (200,45) turns green
        // and the old fill point (200,75) is cleared.
        assertEquals("2", host.handle("updateArc", """[{"target":"p1","handleID":2,"origin":{"x":200,"y":60},"radius":30,"startAngle":180,"endAngle":360,"style":{"fillColor":$GREEN}}]"""))
        assertEquals(OPAQUE_GREEN, host.playerPixel(200.0, 45.0))
        assertEquals(0, host.playerPixel(200.0, 75.0))
    }

    @Test
    fun drawPolygonAndPolygonalLine_closedAndFilledOrOpen() = Origin().use { origin ->
        val host = startedPlayer(origin)
        val triangle = """[{"x":10,"y":10},{"x":110,"y":10},{"x":60,"y":90}]"""
        assertEquals("1", host.handle("drawPolygon", """[{"target":"p1","points":$triangle,"style":{"lineWidth":2,"lineColor":$BLUE,"fillColor":$RED}}]"""))
        // (60,40) lies inside the triangle and (60,10) lies on its top edge, so both the red fill
        // and the blue stroke show.
        assertEquals(OPAQUE_RED, host.playerPixel(60.0, 40.0))
        assertEquals(OPAQUE_BLUE, host.playerPixel(60.0, 10.0))
        // the closing side (60,90)-(10,10) is drawn
        assertEquals(OPAQUE_BLUE, host.playerPixel(35.0, 50.0))
        val open = """[{"x":150,"y":10},{"x":250,"y":10},{"x":200,"y":90}]"""
        // (225,50) is the midpoint of the second segment (250,10)-(200,90), so it is stroked.
        // (200,40) lies inside the would-be triangle and (175,50) is the midpoint of the missing
        // side (200,90)-(150,10). Both stay empty, so the polygonal line is neither filled nor
        // closed, although it was given a fillColor.
        assertEquals("2", host.handle("drawPolygonalLine", """[{"target":"p1","points":$open,"style":{"lineWidth":4,"lineColor":$BLUE,"fillColor":$RED}}]"""))
        assertEquals(OPAQUE_BLUE, host.playerPixel(225.0, 50.0))
        assertEquals(0, host.playerPixel(200.0, 40.0))
        assertEquals(0, host.playerPixel(175.0, 50.0))

        // The square spans x 10..60 and y 100..150 with its centre at (35,125); the old triangle's
        // interior point (60,40) must clear.
        assertEquals("1", host.handle("updatePolygon", """[{"target":"p1","handleID":1,"points":[{"x":10,"y":100},{"x":60,"y":100},{"x":60,"y":150},{"x":10,"y":150}],"style":{"fillColor":$GREEN}}]"""))
        assertEquals(0, host.playerPixel(60.0, 40.0))
        assertEquals(OPAQUE_GREEN, host.playerPixel(35.0, 125.0))
        // Two points give a single segment along y=10, so the old second segment's point (225,50)
        // clears.
        assertEquals("2", host.handle("updatePolygonalLine", """[{"target":"p1","handleID":2,"points":[{"x":150,"y":10},{"x":250,"y":10}],"style":{"lineWidth":4,"lineColor":$GREEN}}]"""))
        assertEquals(OPAQUE_GREEN, host.playerPixel(200.0, 10.0))
        assertEquals(0, host.playerPixel(225.0, 50.0))
    }

    @Test
    fun drawImageAndBase64Image_resourceDataAndSpritesheet() = Origin().use { origin ->
        val host = startedPlayer(origin)
        val res = host.activity.resources
        // The same drawable the plugin is told to load is decoded here, so its pixel (2,2) can
        // serve as the expected colour 2 units into the drawn image.
        val play = BitmapFactory.decodeResource(res, res.getIdentifier("sp_2_play_off", "drawable", host.activity.packageName))
        assertEquals("1", host.handle("drawImage", """[{"target":"p1","imagePath":"drawable/sp_2_play_off","origin":{"x":10,"y":10},"size":{"width":36,"height":88},"rotationAngle":0}]"""))
        assertEquals(play.getPixel(2, 2), host.playerPixel(12.0, 12.0))
        assertEquals("1", host.handle("updateImage", """[{"target":"p1","handleID":1,"imagePath":"drawable/sp_2_play_off","origin":{"x":60,"y":10},"size":{"width":36,"height":88},"rotationAngle":0}]"""))
        // After the move to x=60 the old corner is clear, and the same source pixel appears 2
        // units into the new place.
        assertEquals(0, host.playerPixel(12.0, 12.0))
        assertEquals(play.getPixel(2, 2), host.playerPixel(62.0, 12.0))
        // A drawable name that does not resolve makes the call fail; failure asserts status 9 and
        // returns the error code.
        assertEquals("vp_6_2", host.failure("drawImage", """[{"target":"p1","imagePath":"drawable/no_such_image","origin":{"x":10,"y":10},"size":{"width":36,"height":88},"rotationAngle":0}]"""))

        // 20x10: green on the left half, blue on the right
        val image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.GREEN)
            // Columns 10..19 are repainted blue, so the left half stays green and the right half
            // is blue.
            for (x in 10 until 20) for (y in 0 until 10) setPixel(x, y, Color.BLUE)
        }
        // The image is sent as PNG bytes in base64 with NO_WRAP, because line breaks would break
        // the JSON string it is spliced into.
        val data = Base64.encodeToString(ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), Base64.NO_WRAP)
        // The 20x10 image drawn at 40x20 scales by 2: x 150..170 shows the green half and x
        // 170..190 the blue half, which (155,15) and (185,15) sample.
        assertEquals("2", host.handle("drawBase64Image", """[{"target":"p1","base64ImageData":"$data","origin":{"x":150,"y":10},"size":{"width":40,"height":20},"rotationAngle":0}]"""))
        assertEquals(OPAQUE_GREEN, host.playerPixel(155.0, 15.0))
        assertEquals(OPAQUE_BLUE, host.playerPixel(185.0, 15.0))
        // as a spritesheet of two 10x10 frames at 2 frames a second, the frame changes every 500 ms
        assertEquals("2", host.handle("updateBase64Image", """[{"target":"p1","handleID":2,"base64ImageData":"$data","origin":{"x":150,"y":10},"size":{"width":20,"height":20},"rotationAngle":0,"options":{"imageType":"spritesheet","frameSize":{"width":10,"height":10},"frameRate":2}}]"""))
        // Drawn 20x20 at (150,10), one 10x10 frame fills x 150..170, and (160,20) is its centre.
        // Frame one is the image's green half and frame two its blue half.
        val first = host.playerPixel(160.0, 20.0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val second = host.playerPixel(160.0, 20.0)
        // Comparing sets accepts either frame first; it asserts only that the 500 ms step showed
        // both colours.
        assertEquals(setOf(OPAQUE_GREEN, OPAQUE_BLUE), setOf(first, second))
        // The spritesheet is drawn only 20 wide now, so (185,15) from the earlier 40-wide image is
        // empty.
        assertEquals(0, host.playerPixel(185.0, 15.0))
    }

    @Test
    fun drawTextAndTextBox_textInItsStyleAndAnEditableBox() = Origin().use { origin ->
        val host = startedPlayer(origin)
        // Counts pixels that exactly match a colour in the 120x60-unit top-left area, converted to
        // view pixels. Blended edge pixels of the text don't match, so the checks use a lower
        // bound instead of an exact count.
        fun count(color: Int): Int {
            val s = host.playerView.getStageScale()
            val b = host.playerView.pixels()
            return (0 until (120 * s).toInt()).sumOf { x -> (0 until (60 * s).toInt()).count { y -> b.getPixel(x, y) == color } }
        }
        assertEquals("1", host.handle("drawText", """[{"target":"p1","text":"HHHH","origin":{"x":10,"y":10},"style":{"fontSize":20,"fillColor":$RED}}]"""))
        assertTrue(count(OPAQUE_RED) > 500)
        assertEquals("1", host.handle("updateText", """[{"target":"p1","handleID":1,"text":"HHHH","origin":{"x":10,"y":10},"style":{"fontSize":20,"fillColor":$GREEN}}]"""))
        // No red pixel is left after the update, so the text was redrawn in place and not
        // overlaid.
        assertEquals(0, count(OPAQUE_RED))
        assertTrue(count(OPAQUE_GREEN) > 500)

        // Remembers the reply count so events() looks only at replies that came after this draw
        // call.
        val from = host.replies.size
        assertEquals("2", host.handle("drawTextBox", """[{"target":"p1","text":"box","origin":{"x":150,"y":100},"size":{"width":60,"height":25},"editable":true,"textFontStyle":{"fontSize":12,"fillColor":$BLUE},"textInputStyle":{"inputType":"number","maxLength":5},"textBoxStyle":{"fillColor":$GREEN},"options":{"enableTextChangeEvent":true}}]"""))
        val layout = host.controller.m_canvasController.getLayer("default")!!.layout
        // The box is found as the only EditText among the layer layout's children; single() fails
        // if there is none or more than one.
        val box = (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<EditText>().single()
        val s = host.playerView.getStageScale().toFloat()
        assertEquals("box", box.text.toString())
        // Position and width are in view pixels, player units times the stage scale: with 1080/320
        // = 3.375, x 150 becomes 506.25.
        assertEquals(150 * s, box.x)
        assertEquals(100 * s, box.y)
        assertEquals((60 * s).toInt(), box.layoutParams.width)
        assertEquals(OPAQUE_BLUE, box.currentTextColor)
        assertEquals(InputType.TYPE_CLASS_NUMBER, box.inputType)
        // (152,102) lies inside the box, which spans x 150..210 and y 100..125, so it shows the
        // green textBoxStyle fill.
        assertEquals(OPAQUE_GREEN, host.playerPixel(152.0, 102.0))
        // typing is cut at maxLength and sent through the draw call's kept callback
        box.setText("1234567")
        // The condition never holds, so this just waits out the 200 ms and lets the clipping and
        // the event reply happen before the checks.
        host.waitFor(200) { false }
        assertEquals("12345", box.text.toString())
        // The last kept drawTextBox reply carries the clipped text, not the seven typed digits.
        assertEquals("12345", host.events("drawTextBox", from).last().getString("text"))

        // updated in place: the same box keeps what was typed, moves, and is no longer editable
        assertEquals("2", host.handle("updateTextBox", """[{"target":"p1","handleID":2,"origin":{"x":150,"y":120},"size":{"width":60,"height":25},"editable":false,"textFontStyle":{"fontSize":12},"textInputStyle":{},"textBoxStyle":{"fillColor":$RED}}]"""))
        // The update must reuse the same EditText instance rather than add a second box.
        assertEquals(box, (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<EditText>().single())
        assertEquals("12345", box.text.toString())
        assertEquals(120 * s, box.y)
        // editable false shows up as the box no longer being focusable.
        assertFalse(box.isFocusable)
        // The box now starts at y 120, so (152,122) shows its new red fill.
        assertEquals(OPAQUE_RED, host.playerPixel(152.0, 122.0))
    }

    @Test
    fun drawSeekbar_showsThePlayerPositionAndSeeksWhenDragged() = Origin().use { origin ->
        // strTime 1: the bar counts the time from 1 s into the clip
        val host = startedPlayer(origin, strTime = 1)
        val s = host.playerView.getStageScale().toFloat()
        // Scans the row at y=110, the middle of the 100..120 bar, across its 300-unit width.
        fun count(color: Int): Int {
            val b = host.playerView.pixels()
            return (0 until (300 * s).toInt()).count { b.getPixel(it, (110 * s).toInt()) == color }
        }
        assertEquals("1", host.handle("drawSeekbar", """[{"target":"p1","origin":{"x":0,"y":100},"size":{"width":300,"height":20},"barStyle":{"background":{"fillColor":$BLUE},"foreground":{"fillColor":$RED}},"cursorStyle":{"normal":{"radius":5,"fillColor":$RED}},"timeTextStyle":{"isHidden":true}}]"""))
        host.waitFor(300) { false }
        // at the start only the knob is red
        assertTrue(count(OPAQUE_RED) < 40)
        // dragged to the middle of the bar: the player seeks half the length and the bar shows it
        host.touch(host.playerView, 10 * s to 110 * s, 100 * s to 110 * s, 150 * s to 110 * s)
        host.waitFor(300) { false }
        // The expected current time is 2.5 s, allowing 0.05 s either way.
        assertEquals(2.5, host.ok("getPlayerCurrentTime", """[{"target":"p1"}]""").getString("currentTime").toDouble(), 0.05)
        // The red run from x=0 to the knob should be about 150 units, around 506 view pixels, give
        // or take 20.
        assertEquals(150 * s, count(OPAQUE_RED).toFloat(), 20f)

        assertEquals("1", host.handle("updateSeekbar", """[{"target":"p1","handleID":1,"origin":{"x":0,"y":100},"size":{"width":300,"height":20},"barStyle":{"background":{"fillColor":$BLUE},"foreground":{"fillColor":$GREEN}},"cursorStyle":{"normal":{"radius":5,"fillColor":$GREEN}}}]"""))
        // After the restyle the green run has the same length, so the update keeps the position
        // and changes only the colours.
        assertEquals(150 * s, count(OPAQUE_GREEN).toFloat(), 20f)
        // The blue background is still visible to the right of the knob.
        assertNotEquals(0, count(OPAQUE_BLUE))
    }
}
