package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

// Shared by the DrawingTest* and TouchTest* classes: a started player, its views, their pixels and touches.

const val RED = """{"red":1,"green":0,"blue":0,"alpha":1}"""
const val GREEN = """{"red":0,"green":1,"blue":0,"alpha":1}"""
const val BLUE = """{"red":0,"green":0,"blue":1,"alpha":1}"""
const val OPAQUE_RED = 0xffff0000.toInt()
const val OPAQUE_GREEN = 0xff00ff00.toInt()
const val OPAQUE_BLUE = 0xff0000ff.toInt()

/** A host with player "p1" started on the origin's MP4, at (x, y) in the app's pixels, 320x160 (stage scale 1080/320). */
fun startedPlayer(origin: Origin, x: Int = 0, y: Int = 0, strTime: Int = 0): PluginHost {
    val host = PluginHost()
    host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""")
    val started = host.answer("startPlayer", """[{"target":"p1","movieType":"VOD","movieURL":"${origin.url}/clip.mp4","strTime":$strTime,"end_timestamp":0,"originX":$x,"originY":$y,"width":320,"height":160,"slow_play_rate":0.5,"fast_play_rate":2}]""", 15000)
    assertTrue(started.toString(), started.ok)
    return host
}

/** The answer of a call that must succeed, as JSON. */
fun PluginHost.ok(action: String, args: String): JSONObject {
    val reply = answer(action, args, 5000)
    assertTrue(reply.toString(), reply.ok)
    return JSONObject(reply.payload)
}

/** The answer of a call that must fail: its error code ("vp_<api>_<error>"). */
fun PluginHost.failure(action: String, args: String): String {
    val reply = answer(action, args, 5000)
    assertEquals(reply.toString(), 9, reply.status)
    return JSONObject(reply.payload).getString("errorCode")
}

val PluginHost.controller: TargetController get() = plugin.getTargetController("p1")!!

/** The player's view (its stage is 1080 wide: a point in the player's units is at x * stageScale). */
val PluginHost.playerView: ViewController.CustomRelativeLayout get() = controller.m_viewController.getMainReactiveView()!!

/** The frame that holds the WebView, the player and the separated layers: the app's screen. */
val PluginHost.screen: ViewGroup get() = playerView.parent as ViewGroup

/** The view drawn as the screen shows it. */
fun View.pixels(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

/** The pixels of the player's view at a point in the player's units. */
fun PluginHost.playerPixel(x: Double, y: Double): Int {
    val scale = playerView.getStageScale()
    return playerView.pixels().getPixel((x * scale).toInt(), (y * scale).toInt())
}

/** The kept replies of [action] after the [from]th reply, as JSON. */
fun PluginHost.events(action: String, from: Int): List<JSONObject> =
    replies.drop(from).filter { it.action == action && it.keep }.map { JSONObject(it.payload) }
