package elnerix.cordova.plugin.VideoPlayer

import android.view.ViewGroup
import org.json.JSONObject
import org.junit.Assert.assertTrue

/** What the player tests share: the host app with the plugin initialised, and a loopback origin with the test media. */
class PlayerTestRig : AutoCloseable {
    val origin = Origin()
    val host = PluginHost()
    /** The plugin's local server, as init answers it. */
    val local = "http://localhost:" + JSONObject(host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""").payload).getString("port")
    val webView = host.appView

    /** startPlayer at (10, 20) 160x120 with [more] JSON members; the HLS stream goes through the local server. */
    fun start(target: String, hls: Boolean, more: String = "", timeoutMs: Long = 20000): Reply {
        val url = if (hls) """"movieURL":"$local/master.m3u8","playlistServerURL":"${origin.url}/"""" else """"movieURL":"${origin.url}/clip.mp4""""
        return host.answer("startPlayer", """[{"target":"$target","movieType":"VOD",$url,"strTime":0,"end_timestamp":0,"originX":10,"originY":20,"width":160,"height":120,"slow_play_rate":0.5,"fast_play_rate":2$more}]""", timeoutMs)
    }

    /** The answer's payload; fails unless the call succeeded. */
    fun ok(action: String, args: String, timeoutMs: Long = 10000): JSONObject {
        val reply = host.answer(action, "[$args]", timeoutMs)
        assertTrue(reply.toString(), reply.ok)
        return JSONObject(reply.payload)
    }

    fun time(target: String) = ok("getPlayerCurrentTime", """{"target":"$target"}""").getString("currentTime").toDouble()
    fun status(target: String) = ok("getNativePlayerStatus", """{"target":"$target"}""")

    /** The plugin's own state behind a target, to see what ExoPlayer really does. */
    val plugin = host.plugin
    fun controller(target: String) = plugin.getTargetController(target)
    fun exo(target: String) = controller(target)!!.m_videoPlayer.m_player!!.exoPlayer!!

    /** The native layouts beside the WebView, in its parent. */
    fun layouts(): List<ViewController.CustomRelativeLayout> {
        val parent = webView.view.parent as ViewGroup
        return (0 until parent.childCount).mapNotNull { parent.getChildAt(it) as? ViewController.CustomRelativeLayout }
    }

    /** Ends the players, so that no timer of theirs outlives the test. */
    override fun close() {
        plugin.m_targetControllerList.map { it.m_id }.forEach { host.call("exitPlayer", """[{"target":"$it"}]""", 3000) }
        origin.close()
    }
}
