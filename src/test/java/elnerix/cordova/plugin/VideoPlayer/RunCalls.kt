package elnerix.cordova.plugin.VideoPlayer

import android.os.Environment
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/**
 * The README's run command: starts the host app with the plugin and sends the calls listed in the JSON
 * file named by -Dcalls ([{"action": "init", "args": [{…}], "timeoutMs": 10000, "waitMs": 0}, …]),
 * printing every reply as it comes. "{origin}" in the file is replaced by the URL of a loopback [Origin].
 */
@RunWith(RobolectricTestRunner::class)
class RunCalls {
    @Test
    fun run() {
        val host = PluginHost()
        // the free space the app's data partition reports (Robolectric's StatFs has none): the machine's own
        val data = File(host.activity.applicationInfo.dataDir)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (data.totalSpace / ShadowStatFs.BLOCK_SIZE).toInt(), (data.freeSpace / ShadowStatFs.BLOCK_SIZE).toInt(), (data.usableSpace / ShadowStatFs.BLOCK_SIZE).toInt())
        // "{origin}" in the file stands for the loopback Origin's URL (the test media)
        val origin = Origin()
        val calls = JSONArray(File(System.getProperty("calls")).readText().replace("{origin}", origin.url))
        var printed = 0
        fun print() { while (printed < host.replies.size) println("REPLY " + host.replies[printed++]) }
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            println("CALL ${call.getString("action")} ${call.optJSONArray("args") ?: "[]"}")
            host.call(call.getString("action"), (call.optJSONArray("args") ?: JSONArray()).toString(), call.optLong("timeoutMs", 10000))
            host.waitFor(call.optLong("waitMs", 0)) { false }
            print()
        }
        origin.close()
    }
}
