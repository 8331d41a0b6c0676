package elnerix.cordova.plugin.VideoPlayer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** getLog: the process's log lines (read through `logcat`) of a time window, up to a size. */
@RunWith(RobolectricTestRunner::class)
class GetLogTest {
    private val host = PluginHost()

    /** The text getLog answers for the window [from, to] (ms since the epoch) and the size limit. */
    private fun getLog(from: Long, to: Long, maxSize: String = ""): String {
        val now = System.currentTimeMillis()
        val reply = host.answer("getLog", """[{"options": {"startTime": ${(now - from) / 1000.0}, "endTime": ${(now - to) / 1000.0}$maxSize}}]""")
        assertTrue(reply.toString(), reply.ok)
        return JSONObject(reply.payload).getString("text")
    }

    @Test
    fun getLogAnswersThePluginsOwnLinesOfTheWindow() {
        // two calls with quiet gaps after them; a window is counted back from when getLog runs, so each
        // is taken with a second's margin
        val initAt = System.currentTimeMillis()
        host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""")
        val initEnd = System.currentTimeMillis()
        Thread.sleep(2500)
        val showAt = System.currentTimeMillis()
        host.answer("logShowUrlInfo")
        val showEnd = System.currentTimeMillis()
        Thread.sleep(2500)

        val first = getLog(initAt - 1000, initEnd + 1000)
        assertTrue(first, first.contains("start action[init]") && first.contains("ep_init : end [true]"))
        assertFalse(first, first.contains("logShowUrlInfo"))
        val second = getLog(showAt - 1000, showEnd + 1000)
        assertTrue(second, second.contains("start action[logShowUrlInfo]") && second.contains("ep_logShowUrlInfo"))
        assertFalse(second, second.contains("ep_init"))
        // each line as logcat prints it: date, time, pid, tid, level, tag
        second.lines().forEach { assertTrue(it, Regex("""^\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} +\d+ +\d+ [VDIWEAF] .*""").matches(it)) }
        assertEquals("", getLog(initEnd + 1000, showAt - 1000))
    }

    @Test
    fun maxSizeKeepsTheNewestLinesOfTheWindow() {
        val initAt = System.currentTimeMillis()
        host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""")
        val initEnd = System.currentTimeMillis()
        Thread.sleep(2500)
        val all = getLog(initAt - 1000, initEnd + 1000).lines()
        // maxSize is in megabytes; a line counts its UTF-8 bytes and 2 more
        fun size(lines: List<String>) = lines.sumOf { it.toByteArray().size + 2 }
        val limit = 0.0005
        val bytes = (limit * 1024 * 1024).toInt()
        assertTrue(size(all) > bytes)
        val kept = getLog(initAt - 1000, initEnd + 1000, ""","maxSize": $limit""").lines()
        assertEquals(all.takeLast(kept.size), kept)
        assertTrue(size(kept) <= bytes && size(all.takeLast(kept.size + 1)) > bytes)
    }
}
