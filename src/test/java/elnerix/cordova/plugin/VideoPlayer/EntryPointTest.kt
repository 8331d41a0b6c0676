package elnerix.cordova.plugin.VideoPlayer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntryPointTest {
    @Test
    fun unknownActionIsAnsweredWithMissingAction() {
        val reply = PluginHost().answer("noSuchAction")
        assertFalse(reply.ok)
        assertEquals(VideoPlayer_Content.ErrorCode.MissingAction.message, JSONObject(reply.payload).getString("message"))
    }
}
