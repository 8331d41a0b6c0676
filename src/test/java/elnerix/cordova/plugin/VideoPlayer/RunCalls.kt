package elnerix.cordova.plugin.VideoPlayer

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The README's run command: starts the host app with the plugin and sends the calls listed in the JSON
 * file named by -Dcalls ([{"action": "init", "args": [{…}], "timeoutMs": 10000, "waitMs": 0}, …]),
 * printing every reply as it comes.
 */
@RunWith(RobolectricTestRunner::class)
class RunCalls {
    @Test
    fun run() {
        val host = PluginHost()
        val calls = JSONArray(File(System.getProperty("calls")).readText())
        var printed = 0
        fun print() { while (printed < host.replies.size) println("REPLY " + host.replies[printed++]) }
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            println("CALL ${call.getString("action")} ${call.optJSONArray("args") ?: "[]"}")
            host.call(call.getString("action"), (call.optJSONArray("args") ?: JSONArray()).toString(), call.optLong("timeoutMs", 10000))
            host.waitFor(call.optLong("waitMs", 0)) { false }
            print()
        }
    }
}
