/*
 * Exercises the offline storage actions against an Origin test server, which serves the playlists,
 * segments and clips that the saves download. Items land under the app's fileservice_storage
 * folder. Each play_list_id gets its own folder holding an info.txt and each downloaded file,
 * named by its URL-encoded URL, which saved() rebuilds. save() sends saveStorage with a list built
 * by hls() or mp4(). The cancel tests pass timeoutMs 0 so the call returns at once, then read the
 * later answer through saveAnswer(). freeSpace() fixes the data partition's reported space so the
 * answers' "empty" value is known, and every test calls init before any storage action.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.os.Environment
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.URLEncoder

/** The offline storage jobs: saveStorage, removeStorage, getInfoOffline, cancelDownloadOffline, cancelDownloadIdOffline. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * JUnit makes a new instance per test, so each test has its own host.
     */
    private val host = PluginHost()
    /**
     * Lazy, so the data directory is read on first use, once the host's activity exists.
     */
    private val storage by lazy { File(host.activity.applicationInfo.dataDir, "fileservice_storage") }
    /** 1.5 MiB, saved as 1 MB */
    private val big = ByteArray(1536 * 1024) { it.toByte() }

    private fun init() = assertTrue(host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""").ok)
    private fun json(reply: Reply) = JSONObject(reply.payload)
    private fun code(api: VideoPlayer_Content.APIInfo, error: VideoPlayer_Content.ErrorCode) = "vp_${api.actionID}_${error.errorNo}"
    /**
     * The file that a download of url is saved to: the id's folder, then the URL encoded as UTF-8
     * so that its slashes and colon stay within one file name.
     */
    private fun saved(id: String, url: String) = File(storage, "$id/" + URLEncoder.encode(url, "UTF-8"))
    /**
     * start and end become timestamp and end_timestamp; both default to 0.0.
     */
    private fun hls(id: String, url: String, start: Double = 0.0, end: Double = 0.0) =
        """{"play_list_id": "$id", "play_list": "$url", "timestamp": $start, "end_timestamp": $end}"""
    /**
     * A plain file item names its URL through segmentURL rather than play_list.
     */
    private fun mp4(id: String, url: String) = """{"play_list_id": "$id", "segmentURL": "$url", "timestamp": 0, "end_timestamp": 0}"""
    /**
     * Items are joined with the default ", " separator into the list array; refresh_token and
     * signature are sent empty.
     */
    private fun save(offlineId: String, vararg items: String, timeoutMs: Long = 10000) =
        host.call("saveStorage", """[{"refresh_token": "", "offline_id": "$offlineId", "signature": [], "list": [${items.joinToString()}]}]""", timeoutMs)
    /** The answer of the saveStorage call for [offlineId], once it comes. */
    private fun saveAnswer(offlineId: String): JSONObject {
        // Waits up to 10 s for a saveStorage reply with a nonzero status that carries this
        // offline_id; if none arrives, the first() below throws.
        host.waitFor(10000) { host.replies.any { it.action == "saveStorage" && it.status != 0 && json(it).optString("offline_id") == offlineId } }
        return json(host.replies.first { it.action == "saveStorage" && it.status != 0 && json(it).optString("offline_id") == offlineId })
    }
    /** 1000 MiB free on the data partition, where the replies' "empty" is read. */
    private fun freeSpace() = ShadowStatFs.registerStats(Environment.getDataDirectory(), 512000, 256000, 256000)

    @Test
    fun saveStorageSavesEachItemWithItsInfoAndAnswersTheirSizes() = Origin(extra = mapOf("/big.mp4" to big)).use { origin ->
        init()
        freeSpace()
        // Two items in one call: an HLS playlist limited to the window from 1.5 s to 2.5 s, and a
        // plain mp4.
        val reply = save("o1", hls("p1", "${origin.url}/master.m3u8", 1.5, 2.5), mp4("p2", "${origin.url}/big.mp4")).single()
        val answer = json(reply)
        assertEquals(code(VideoPlayer_Content.APIInfo.SaveStorage, VideoPlayer_Content.ErrorCode.Success), answer.getString("errorCode"))
        // Sizes come back as strings keyed by id: p1's small files give "0" and the 1.5 MiB clip
        // gives "1", so any fraction of a unit is dropped.
        assertEquals("""{"p1":"0","p2":"1"}""", answer.getJSONObject("info").toString())
        assertEquals("1000", answer.getString("empty"))
        assertEquals("o1", answer.getString("offline_id"))
        // info.txt holds one key:value pair per line, in this fixed order.
        assertEquals("play_list_id:p1\nbaseurl:${origin.url}/master.m3u8\nstarttime:1.5\nendtime:2.5\nversion:2.0", File(storage, "p1/info.txt").readText())
        // the playlists and the segments of the window 1.5-2.5 s: seg1 (1-2 s) and seg2, not seg0
        for (name in listOf("master.m3u8", "index.m3u8", "seg1.ts", "seg2.ts")) assertTrue(name, saved("p1", "${origin.url}/$name").exists())
        assertFalse(saved("p1", "${origin.url}/seg0.ts").exists())
        assertArrayEquals(big, saved("p2", "${origin.url}/big.mp4").readBytes())
        assertTrue(File(storage, "p2/info.txt").readText().startsWith("play_list_id:p2\nbaseurl:${origin.url}/big.mp4\n"))
    }

    @Test
    fun saveStorageAnswersTheFailedIdsWithTheirError() = Origin().use { origin ->
        init()
        // One item downloads and the other (missing.m3u8) does not.
        val failed = json(save("o1", hls("p1", "${origin.url}/index.m3u8"), hls("p3", "${origin.url}/missing.m3u8")).single())
        assertEquals(code(VideoPlayer_Content.APIInfo.SaveStorage, VideoPlayer_Content.ErrorCode.DownloadError), failed.getString("errorCode"))
        // Only the failed id is named, and the next lines show that the good item is still kept.
        assertEquals("""["p3"]""", failed.getJSONArray("play_list_id").toString())
        assertEquals("o1", failed.getString("offline_id"))
        assertTrue(File(storage, "p1/info.txt").exists())
        assertFalse(File(storage, "p3/info.txt").exists())
        // an id that leaves the storage folder is refused and nothing is written outside it
        val outside = json(save("o1", mp4("../p4", "${origin.url}/clip.mp4")).single())
        assertEquals(code(VideoPlayer_Content.APIInfo.SaveStorage, VideoPlayer_Content.ErrorCode.Internal), outside.getString("errorCode"))
        // storage.parentFile is the data directory, where "../p4" would have landed.
        assertFalse(File(storage.parentFile, "p4").exists())
        // Without a list, the call is refused as an argument error.
        val noList = json(host.answer("saveStorage", """[{"refresh_token": "", "offline_id": "o1", "signature": []}]"""))
        assertEquals(code(VideoPlayer_Content.APIInfo.SaveStorage, VideoPlayer_Content.ErrorCode.Argument), noList.getString("errorCode"))
    }

    @Test
    fun removeStorageDeletesTheSavedItemsAndNamesTheMissingOnes() = Origin().use { origin ->
        init()
        assertTrue(save("o1", hls("p1", "${origin.url}/index.m3u8"), mp4("p2", "${origin.url}/clip.mp4")).single().ok)
        // "nope" was never saved.
        val partly = json(host.answer("removeStorage", """[{"offline_id": "o1", "play_list_id": ["p1", "nope"]}]"""))
        // One missing id makes the whole answer Internal, yet the present id (p1) is still
        // deleted.
        assertEquals(code(VideoPlayer_Content.APIInfo.RemoveStorage, VideoPlayer_Content.ErrorCode.Internal), partly.getString("errorCode"))
        assertEquals("""["nope"]""", partly.getJSONArray("play_list_id").toString())
        assertFalse(File(storage, "p1").exists())
        assertTrue(File(storage, "p2/info.txt").exists())
        // When every id exists, the answer is Success and lists the removed ids.
        val removed = json(host.answer("removeStorage", """[{"offline_id": "o1", "play_list_id": ["p2"]}]"""))
        assertEquals(code(VideoPlayer_Content.APIInfo.RemoveStorage, VideoPlayer_Content.ErrorCode.Success), removed.getString("errorCode"))
        assertEquals("""["p2"]""", removed.getJSONArray("play_list_id").toString())
        assertEquals("o1", removed.getString("offline_id"))
        assertFalse(File(storage, "p2").exists())
    }

    @Test
    fun getInfoOfflineListsTheSavedItemsWithTheirSizesAndTheFreeSpace() = Origin(extra = mapOf("/big.mp4" to big)).use { origin ->
        init()
        freeSpace()
        assertTrue(save("o1", mp4("p2", "${origin.url}/big.mp4")).single().ok)
        // the camera's recordings live beside the items and are not listed
        assertTrue(File(storage, "camera").mkdir())
        val answer = json(host.answer("getInfoOffline"))
        assertEquals(code(VideoPlayer_Content.APIInfo.GetInfoOffline, VideoPlayer_Content.ErrorCode.Success), answer.getString("errorCode"))
        // Only the saved item is listed, not the camera folder.
        assertEquals("""{"p2":"1"}""", answer.getJSONObject("info").toString())
        assertEquals("1000", answer.getString("empty"))
    }

    @Test
    fun cancelDownloadIdOfflineCancelsTheRunningSaveOfThatIdOnly() = Origin(delayMs = 1500).use { origin ->
        init()
        // timeoutMs 0 keeps the call from waiting; the Origin's 1500 ms delay keeps the download
        // running.
        save("o1", hls("p1", "${origin.url}/master.m3u8"), timeoutMs = 0)
        save("o2", mp4("p2", "${origin.url}/clip.mp4"), timeoutMs = 0)
        // Waiting for the first request makes sure o1's save is under way before it is canceled.
        assertTrue(host.waitFor(5000) { "/master.m3u8" in origin.requests })
        assertTrue(host.answer("cancelDownloadIdOffline", """[{"offline_id": "o1"}]""").ok)
        val canceled = saveAnswer("o1")
        assertEquals(code(VideoPlayer_Content.APIInfo.SaveStorage, VideoPlayer_Content.ErrorCode.Canceled), canceled.getString("errorCode"))
        // The canceled answer names the ids of that save, and nothing of p1 is kept.
        assertEquals("""["p1"]""", canceled.getJSONArray("play_list_id").toString())
        assertFalse(File(storage, "p1/info.txt").exists())
        // The other save is left to finish.
        assertEquals(code(VideoPlayer_Content.APIInfo.SaveStorage, VideoPlayer_Content.ErrorCode.Success), saveAnswer("o2").getString("errorCode"))
        assertTrue(File(storage, "p2/info.txt").exists())
    }

    @Test
    fun cancelDownloadOfflineCancelsEveryRunningSave() = Origin(delayMs = 2000).use { origin ->
        init()
        save("o1", hls("p1", "${origin.url}/master.m3u8"), timeoutMs = 0)
        save("o2", mp4("p2", "${origin.url}/clip.mp4"), timeoutMs = 0)
        // Both saves must have started before the cancel.
        assertTrue(host.waitFor(5000) { origin.requests.containsAll(listOf("/master.m3u8", "/clip.mp4")) })
        assertTrue(host.answer("cancelDownloadOffline").ok)
        for (id in listOf("o1", "o2"))
            // Each running save answers Canceled on its own call.
            assertEquals(code(VideoPlayer_Content.APIInfo.SaveStorage, VideoPlayer_Content.ErrorCode.Canceled), saveAnswer(id).getString("errorCode"))
        assertFalse(File(storage, "p1/info.txt").exists())
        assertFalse(File(storage, "p2/info.txt").exists())
    }

    @Test
    fun removeStorageCancelsARunningSaveOfItsOfflineIdBeforeDeleting() = Origin(delayMs = 1500).use { origin ->
        init()
        save("o1", hls("p1", "${origin.url}/master.m3u8"), timeoutMs = 0)
        // The save must be in progress when removeStorage arrives.
        assertTrue(host.waitFor(5000) { origin.requests.isNotEmpty() })
        val removed = json(host.answer("removeStorage", """[{"offline_id": "o1", "play_list_id": ["p1"]}]"""))
        // removeStorage answers Success, and the save it interrupts answers Canceled.
        assertEquals(code(VideoPlayer_Content.APIInfo.RemoveStorage, VideoPlayer_Content.ErrorCode.Success), removed.getString("errorCode"))
        assertEquals(code(VideoPlayer_Content.APIInfo.SaveStorage, VideoPlayer_Content.ErrorCode.Canceled), saveAnswer("o1").getString("errorCode"))
        // Nothing of p1 is left behind.
        assertFalse(File(storage, "p1").exists())
    }

    @Test
    fun whatSaveStorageSavedPlaysOfflineWithoutTheOrigin() = Origin().use { origin ->
        init()
        // Saves the window from 0.5 s to 3.0 s before any player opens it.
        assertTrue(save("o1", hls("p1", "${origin.url}/index.m3u8", 0.5, 3.0)).single().ok)
        // The number of requests the Origin has seen so far; the last line checks that playing
        // adds none.
        val asked = origin.requests.size
        // each player starts 0.5 s into seg0 and loads all three segments from there
        for (target in listOf("t1", "t2", "t3", "t4", "t5", "t6")) {
            assertTrue(target, host.answer("offlinePlayer", """[{"target": "$target", "play_list_id": "p1", "originX": 0, "originY": 0, "width": 160, "height": 120, "slow_play_rate": 0.5, "fast_play_rate": 2.0}]""", 15000).ok)
            // The reported duration is the saved window's end, 3.0.
            assertEquals("3.0", json(host.answer("getMovieDuration", """[{"target": "$target"}]""")).getString("duration"))
        }
        // Playing read only the stored files.
        assertEquals(asked, origin.requests.size)
    }
}
