/*
 * Drives the plugin's cache jobs through a PluginHost under Robolectric and checks what they leave
 * in the activity's fileservice_cache folder. Each test answers init first, then sends preload,
 * clearCache, createCacheTrash or searchResultNotification. Cached files are found by the
 * URL-encoded address they came from, so a test can tell which playlists and segments were fetched
 * from the Origin and which were not. The Origin's request log shows what was actually fetched and
 * with which query. Error replies are compared as "vp_<actionID>_<errorNo>" strings built from the
 * APIInfo and ErrorCode enums, so the expected codes follow those enums.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributeView
import java.nio.file.attribute.FileTime

/** The cache jobs: preload, clearCache, createCacheTrash, searchResultNotification. */
@RunWith(RobolectricTestRunner::class)
class CacheTest {
    /**
     * JUnit 4 builds a new instance of the class for each test method, so every test gets its own
     * host with an empty reply log.
     */
    private val host = PluginHost()
    /**
     * Resolved on first use from the host's activity; the tests list this folder and look files up
     * in it by name.
     */
    private val cache by lazy { File(host.activity.cacheDir, "fileservice_cache") }

    /**
     * Each test runs this before any cache job and fails at once if init is refused.
     */
    private fun init() = assertTrue(host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""").ok)
    /**
     * JSONObject.getString throws when errorCode is absent, so a reply without one fails the test
     * rather than comparing as a mismatch.
     */
    private fun code(reply: Reply) = JSONObject(reply.payload).getString("errorCode")
    /**
     * Builds the error code the plugin is expected to answer, so the test never hard-codes the
     * enum numbers.
     */
    private fun code(api: VideoPlayer_Content.APIInfo, error: VideoPlayer_Content.ErrorCode) = "vp_${api.actionID}_${error.errorNo}"
    private fun cached(url: String) = File(cache, URLEncoder.encode(url, "UTF-8"))
    /**
     * Items are raw JSON object strings joined with ", " into the elms1 array, and the whole
     * argument is a one-element JSON array.
     */
    private fun preload(vararg items: String, signature: String = "[]") =
        host.answer("preload", """[{"refresh_token": "", "signature": $signature, "elms1": [${items.joinToString()}]}]""")

    @Test
    fun preloadPutsThePlaylistsAndTheSegmentsOfTheWindowInTheCache() = Origin().use { origin ->
        init()
        val reply = preload("""{"video_m3u8": "${origin.url}/master.m3u8", "time_sec": 2.0}""")
        // Compares the full error code rather than the ok flag, so a success answered under
        // another action's ID would also fail.
        assertEquals(code(VideoPlayer_Content.APIInfo.Preload, VideoPlayer_Content.ErrorCode.Success), code(reply))
        // the master names its variant by its cached name; the window [2, 8] s takes seg1 (1-2 s) and seg2, not seg0
        assertTrue(cached("${origin.url}/master.m3u8").readText().contains(URLEncoder.encode("${origin.url}/index.m3u8", "UTF-8")))
        // The rewritten variant playlist points at its segments by their cached names as well.
        assertTrue(cached("${origin.url}/index.m3u8").readText().contains(URLEncoder.encode("${origin.url}/seg2.ts", "UTF-8")))
        // The cached segment must match the served resource byte for byte, not merely exist.
        assertEquals(javaClass.getResource("/media/seg1.ts")!!.readBytes().toList(), cached("${origin.url}/seg1.ts").readBytes().toList())
        assertTrue(cached("${origin.url}/seg2.ts").exists())
        // seg0 ends before the 2 s start of the window, so it is never fetched.
        assertFalse(cached("${origin.url}/seg0.ts").exists())
    }

    @Test
    fun preloadSendsTheSignatureWithEveryRequestAndFailsWhenAnItemCannotLoad() = Origin().use { origin ->
        init()
        val signature = """[{"name": "CloudFront-Policy", "value": "P1", "path": "/"}, {"name": "CloudFront-Signature", "value": "S1", "path": "/"}, {"name": "CloudFront-Key-Pair-Id", "value": "K1", "path": "/"}, {"name": "Other", "value": "O1"}]"""
        // With time_sec 0 the window takes seg0 to seg2, so the four requests are the index
        // playlist plus those three segments.
        assertTrue(preload("""{"video_m3u8": "${origin.url}/index.m3u8", "time_sec": 0}""", signature = signature).ok)
        // an entry without a path is skipped
        assertEquals(4, origin.requests.size)
        // Each request ends with the three values as Policy, Signature and Key-Pair-Id, in the
        // order given, without their CloudFront- prefix. Other is absent from the query. The
        // request list is the failure message so a wrong query shows up in full.
        assertTrue(origin.requests.toString(), origin.requests.all { it.endsWith("?Policy=P1&Signature=S1&Key-Pair-Id=K1") })
        // one item that is no HLS, or whose playlist is missing, fails the whole preload
        val notHls = preload("""{"video_m3u8": "${origin.url}/clip.mp4", "time_sec": 0}""", """{"video_m3u8": "${origin.url}/index.m3u8", "time_sec": 0}""")
        // clip.mp4 comes first, yet the HLS item after it does not rescue the call: the whole
        // reply is Internal.
        assertEquals(code(VideoPlayer_Content.APIInfo.Preload, VideoPlayer_Content.ErrorCode.Internal), code(notHls))
        val missing = preload("""{"video_m3u8": "${origin.url}/missing.m3u8", "time_sec": 0}""")
        assertEquals(code(VideoPlayer_Content.APIInfo.Preload, VideoPlayer_Content.ErrorCode.Internal), code(missing))
    }

    @Test
    fun clearCacheEmptiesTheCacheAndForgetsWhatWasLoaded() = Origin().use { origin ->
        init()
        val item = """{"video_m3u8": "${origin.url}/index.m3u8", "time_sec": 0}"""
        assertTrue(preload(item).ok)
        // Proves the first preload wrote something before the clear is judged.
        assertTrue(cache.list()!!.isNotEmpty())
        assertTrue(host.answer("clearCache").ok)
        assertEquals(emptyList<String>(), cache.list()!!.toList())
        // loaded again from the origin, not taken for already there
        origin.requests.clear()
        assertTrue(preload(item).ok)
        // Exactly the four fetches of a fresh load, in sorted order, so no file was treated as
        // already cached after clearCache.
        assertEquals(listOf("/index.m3u8", "/seg0.ts", "/seg1.ts", "/seg2.ts"), origin.requests.sorted())
        assertTrue(cached("${origin.url}/seg0.ts").exists())
    }

    @Test
    fun createCacheTrashWritesThatManyGigabytesIn400KiBFiles() {
        init()
        assertTrue(host.answer("createCacheTrash", """[{"size": 0.001}]""").ok)
        // ceil(0.001 GiB / 400 KiB) = 3
        val files = cache.listFiles()!!.sortedBy { it.name }
        // 0.001 × 1024³ is about 1,073,742 bytes; divided by 409,600 bytes per file that is 2.62,
        // rounded up to 3, so the total slightly overshoots the request.
        assertEquals(3, files.size)
        files.forEachIndexed { i, f ->
            assertTrue(f.name, f.name.matches(Regex("\\d{8}_\\d{6}_0000000$i\\.trash")))
            assertEquals(400 * 1024L, f.length())
        }
    }

    @Test
    fun searchResultNotificationDeletesTheLeastRecentlyUsedFilesAboveTheCeiling() {
        init()
        val now = System.currentTimeMillis()
        // sparse files of 200 MiB, used 1 h, 3 h and 2 h ago
        fun file(name: String, hoursAgo: Int) = File(cache, name).also {
            // setLength makes a 200 MiB file without writing data, so the test stays fast and
            // light on disk.
            RandomAccessFile(it, "rw").use { f -> f.setLength(200L * 1024 * 1024) }
            // setTimes takes (lastModified, lastAccess, create), so only the last access time is
            // set; null leaves the other two unchanged.
            Files.getFileAttributeView(it.toPath(), BasicFileAttributeView::class.java).setTimes(null, FileTime.fromMillis(now - hoursAgo * 3600_000L), null)
        }
        val a = file("a", 1)
        val b = file("b", 3)
        // 400 MiB is under the 512 MiB ceiling: nothing goes
        assertTrue(host.answer("searchResultNotification").ok)
        assertTrue(a.exists() && b.exists())
        val c = file("c", 2)
        // 600 MiB: the oldest used goes, which brings it under
        assertTrue(host.answer("searchResultNotification").ok)
        // With a at 1 h, c at 2 h and b at 3 h, b is the oldest; removing it takes 600 MiB down to
        // 400 MiB, under 512 MiB, so a and c stay.
        assertFalse(b.exists())
        assertTrue(a.exists() && c.exists())
    }
}
