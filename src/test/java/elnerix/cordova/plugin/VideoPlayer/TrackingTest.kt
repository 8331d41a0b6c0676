package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image
import android.media.ImageReader
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader
import java.util.concurrent.atomic.AtomicInteger

/**
 * What a codec would render into the tracker player's image reader (no codec decodes here): each image's
 * planes hold [frame] as YUV 4:2:0 with interleaved chroma (Y, then U and V planes of pixel stride 2 over
 * one U V U V… buffer), the layout a device gives.
 */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class TrackingFrameImage : ShadowImageReader.ShadowSurfaceImage() {
    companion object {
        @Volatile var frame: Bitmap? = null
        val taken = AtomicInteger()
    }

    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        val bitmap = frame!!
        val w = bitmap.width
        val pixels = IntArray(w * bitmap.height).also { bitmap.getPixels(it, 0, w, 0, 0, w, bitmap.height) }
        fun r(p: Int) = Color.red(p)
        fun g(p: Int) = Color.green(p)
        fun b(p: Int) = Color.blue(p)
        val y = ByteArray(pixels.size) { pixels[it].let { p -> ((66 * r(p) + 129 * g(p) + 25 * b(p) + 128 shr 8) + 16).toByte() } }
        val uv = ByteArray(pixels.size / 2)
        for (j in 0 until pixels.size / 4) {
            val p = pixels[j / (w / 2) * 2 * w + j % (w / 2) * 2]
            uv[2 * j] = ((-38 * r(p) - 74 * g(p) + 112 * b(p) + 128 shr 8) + 128).toByte()
            uv[2 * j + 1] = ((112 * r(p) - 94 * g(p) - 18 * b(p) + 128 shr 8) + 128).toByte()
        }
        taken.incrementAndGet()
        return arrayOf(ImagePlane(y, w, 1), ImagePlane(uv.copyOfRange(0, uv.size - 1), w, 2), ImagePlane(uv.copyOfRange(1, uv.size), w, 2))
    }
}

/** startTracking / stopTracking on a started player, fed frames with two squares that move. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TrackingFrameImage::class])
class TrackingTest {
    private val host = PluginHost()
    private val origin = Origin()
    private val boxes = """[{"origin":{"x":20,"y":20},"size":{"width":30,"height":30}},{"origin":{"x":110,"y":70},"size":{"width":20,"height":20}}]"""

    @After
    fun close() = origin.close()

    private fun target(): TargetController {
        val appView = CordovaActivity::class.java.getDeclaredField("appView").apply { isAccessible = true }.get(host.activity) as CordovaWebView
        return (appView.pluginManager.getPlugin("VideoPlayer") as VideoPlayer_CordovaEntryPoint).getTargetController("p1")!!
    }

    /** init and startPlayer with the 160x120 clip, at the clip's size on the stage. */
    private fun startPlayer() {
        assertTrue(host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""").ok)
        assertTrue(host.answer("startPlayer", """[{"target":"p1","movieType":"VOD","movieURL":"${origin.url}/clip.mp4","strTime":0,"end_timestamp":0,"originX":0,"originY":0,"width":160,"height":120,"slow_play_rate":0.5,"fast_play_rate":2}]""", 15000).ok)
    }

    private fun startTracking(rects: String, options: String) = host.call("startTracking", """[{"target":"p1","rectList":$rects,"options":$options}]""", 15000)

    /** Frame k: a white 30x30 square at (20+4k, 20+2k) and a red 20x20 one at (110-3k, 70+k) on grey; none when [empty]. */
    private fun picture(k: Int, empty: Boolean = false): Bitmap {
        val pixels = IntArray(160 * 120) { i ->
            val x = i % 160
            val y = i / 160
            when {
                empty -> Color.rgb(30, 30, 30)
                x - 20 - 4 * k in 0 until 30 && y - 20 - 2 * k in 0 until 30 -> Color.WHITE
                x - 110 + 3 * k in 0 until 20 && y - 70 - k in 0 until 20 -> Color.RED
                else -> Color.rgb(30, 30, 30)
            }
        }
        return Bitmap.createBitmap(pixels, 160, 120, Bitmap.Config.ARGB_8888)
    }

    /** Renders [picture] into the tracker player's image reader, then lets the player play on a little. */
    private fun render(picture: Bitmap) {
        val reader = ExoPlayerController::class.java.getDeclaredField("m_imageReader").apply { isAccessible = true }
            .get(target().m_videoPlayer.m_playerTracker) as ImageReader
        TrackingFrameImage.frame = picture
        val before = TrackingFrameImage.taken.get()
        reader.surface.unlockCanvasAndPost(reader.surface.lockCanvas(null))
        assertTrue(host.waitFor(5000) { TrackingFrameImage.taken.get() > before })
        host.waitFor(150) { false }
    }

    /** The tracking events answered so far (the kept callback's "callListener" replies). */
    private fun events() = host.replies.filter { it.action == "startTracking" && it.payload.contains("[callListener]") }.map { JSONObject(it.payload) }

    private fun drawn() = target().m_canvasController.m_layerList.flatMap { it.itemList }.filterIsInstance<CanvasController.CanvasItemRect>()

    @Test
    fun startTrackingAnswersTheBoxesFollowedThroughTheFramesAndDrawsThem() {
        startPlayer()
        val started = startTracking(boxes, """{"frequency":10,"currentTime":0,"endTime":0.8,"outputInterval":0,"isWrite":true}""")
        assertTrue(started.toString(), started.single().ok && started.single().keep)
        var k = 0
        while (events().none { it.getString("resultCode") == "finish" } && k < 15) render(picture(k++))

        // every box answered is where the squares stand in one of the frames, and they moved
        val seen = events().flatMap { event -> (0 until event.getJSONArray("results").length()).map { event.getJSONArray("results").getJSONObject(it) } }.map { result ->
            val (a, b) = (0..1).map { result.getJSONArray("rectResult").getJSONObject(it) }
            fun JSONObject.box() = listOf(getJSONObject("origin").getString("x"), getJSONObject("origin").getString("y"), getJSONObject("size").getString("width"), getJSONObject("size").getString("height")).map { it.toDouble() }
            val frame = (0 until k).single { listOf(20.0 + 4 * it, 20.0 + 2 * it, 30.0, 30.0) == a.box() }
            assertEquals(listOf(110.0 - 3 * frame, 70.0 + frame, 20.0, 20.0), b.box())
            assertEquals("1.0", a.getString("confidence"))
            frame
        }
        assertTrue(seen.toString(), seen.isNotEmpty() && seen.max() >= 2 && seen == seen.sorted())
        assertEquals(listOf("false", "true", "false"), events().last().let { e -> listOf("continuation", "finish", "missing").map { e.getString(it) } })
        // and drawn on the layer where they were answered last
        val last = seen.last()
        assertEquals(setOf(listOf(20f + 4 * last, 20f + 2 * last, 30f), listOf(110f - 3 * last, 70f + last, 20f)), drawn().map { listOf(it.origin.x, it.origin.y, it.size.width) }.toSet())
    }

    @Test
    fun stopTrackingClosesTheTrackerPlayerAndClearsTheBoxes() {
        startPlayer()
        startTracking(boxes, """{"frequency":10,"currentTime":0,"endTime":0.1,"isWrite":true}""")
        var k = 0
        while (events().isEmpty() && k < 10) render(picture(k++))
        assertEquals(2, drawn().size)

        val stopped = host.answer("stopTracking", """[{"target":"p1"}]""", 15000)
        assertTrue(stopped.toString(), stopped.ok)
        assertEquals(0, drawn().size)
        assertNull(target().m_videoPlayer.m_playerTracker)
        assertNull(target().m_trackingController)
    }

    @Test
    fun wrongOptionsAreRefusedAndAVanishedTargetEndsTheRunAsMissing() {
        startPlayer()
        fun refused(options: String) = JSONObject(startTracking(boxes, options).single { it.status != 0 }.also { assertFalse(it.toString(), it.ok) }.payload).getString("errorCode")
        val code = "vp_${VideoPlayer_Content.APIInfo.StartTracking.actionID}_"
        assertEquals(code + VideoPlayer_Content.ErrorCode.Argument.errorNo, refused("""{"frequency":10,"currentTime":0,"endTime":1,"isRealTime":true}"""))
        assertEquals(code + VideoPlayer_Content.ErrorCode.Argument.errorNo, refused("""{"frequency":10,"currentTime":2,"endTime":1}"""))
        assertEquals(code + VideoPlayer_Content.ErrorCode.Internal.errorNo, refused("""{"currentTime":0,"endTime":1}"""))
        assertNull(target().m_videoPlayer.m_playerTracker)

        assertTrue(startTracking(boxes, """{"frequency":10,"currentTime":0,"endTime":3,"outputInterval":0}""").last().ok)
        render(picture(0))
        render(picture(1))
        render(picture(2, empty = true))
        assertTrue(host.waitFor(5000) { events().any { it.getString("resultCode") == "missing" } })
        val missing = events().last()
        assertEquals(listOf("missing", "true", "false", "0.0"), listOf(missing.getString("resultCode"), missing.getString("missing"), missing.getString("continuation"),
            missing.getJSONArray("results").getJSONObject(0).getJSONArray("rectResult").getJSONObject(0).getString("confidence")))
        // the run has ended: later frames are not tracked
        val count = events().size
        render(picture(3))
        host.waitFor(500) { false }
        assertEquals(count, events().size)
    }
}
