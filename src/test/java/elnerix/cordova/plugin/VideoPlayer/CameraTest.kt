/*
 * Exercises the camera and recording calls of the plugin under Robolectric, judging each by its
 * reply, by the shadowed MediaRecorder and by CameraSessionRequests.last, the capture request the
 * camera session last received. The public helpers cameraPlayer and startCamera reach target c1's
 * CameraPlayer through the plugin's controller and start that camera after init. The targets and
 * SCALER_CROP_REGION of the last request show which surfaces the session feeds and how it crops
 * the 1920x1080 sensor. Listener events from a recording come back as later replies on the
 * startRecording callbackId, told apart by the "[name]" tag in their detail.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.provider.MediaStore
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/** The camera player of [target], as the plugin that Cordova loaded holds it. */
fun PluginHost.cameraPlayer(target: String = "c1"): CameraPlayer = plugin.getTargetController(target)!!.m_cameraPlayer

/** init, then the camera of target c1 started with [options]; returns initCameraDevice's answer. */
fun PluginHost.startCamera(options: String = "{}"): Reply {
    // Fails the test at once if init is refused, so a later camera error cannot be blamed on init.
    assertTrue(answer("init", """[{"authAPI": "http://localhost:9/auth"}]""").ok)
    // The camera reply is returned unchecked, so a test can assert a permission or argument error
    // itself.
    return answer("initCameraDevice", """[{"target": "c1", "origin": {"x": 0, "y": 0}, "size": {"width": 320, "height": 240}, "options": $options}]""")
}

/**
 * JSONObject throws on a payload that is not a JSON object, so a malformed reply fails loudly.
 */
private fun Reply.json() = JSONObject(payload)
private fun code(reply: Reply) = reply.json().getString("errorCode")
/**
 * Builds the "vp_<actionID>_<errorNo>" code from the enums, so the tests never hard-code its
 * numbers.
 */
private fun code(api: VideoPlayer_Content.APIInfo, error: VideoPlayer_Content.ErrorCode) = "vp_${api.actionID}_${error.errorNo}"

/** Camera device and recording: getCameraInfo, initCameraDevice, changeOptionCameraDevice, start/stopRecording, getRecordingInfo, removeRecordingData. */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * JUnit 4 builds a fresh instance per test, so each test starts with its own host and reply
     * log.
     */
    private val host = PluginHost()
    /**
     * Each finished recording is compared byte for byte with these bytes.
     */
    private val clip = javaClass.getResourceAsStream("/media/clip.mp4")!!.readBytes()

    /**
     * Throws when no session request exists yet, so it is only called after a camera has started.
     */
    private fun request() = CameraSessionRequests.last!!
    private fun textureView() = host.cameraPlayer().m_textureView
    /**
     * Listener events share the start call's callbackId, so the "[name]" tag in detail is what
     * separates currentTimeListener from statusListener.
     */
    private fun events(id: String, detail: String) = host.replies.filter { it.callbackId == id && it.json().getString("detail").contains("[$detail]") }
    /**
     * Always targets c1, the camera that startCamera opened.
     */
    private fun record(options: String): Reply = host.answer("startRecording", """[{"target": "c1", "options": $options}]""")

    @Test
    fun getCameraInfoListsTheBackCameraWithItsPreviewSizes() {
        assertTrue(host.answer("init", """[{"authAPI": "http://localhost:9/auth"}]""").ok)
        val reply = host.answer("getCameraInfo")
        assertTrue(reply.ok)
        val camera = reply.json().getJSONArray("info").getJSONObject(0)
        // Exactly one camera is reported, and the checks below read it as element 0.
        assertEquals(1, reply.json().getJSONArray("info").length())
        assertEquals("0", camera.getString("cameraID"))
        assertEquals("back", camera.getString("position"))
        assertEquals("center", camera.getString("croppingType"))
        assertEquals("4.0", camera.getString("maxZoom"))
        val resolutions = camera.getJSONArray("resolutions")
        // The presets come back in ascending order, not in the device's own order.
        assertEquals(listOf("320x240", "640x360", "1280x720"), (0 until resolutions.length()).map { resolutions.getJSONObject(it).getString("preset") })
        // The second entry is 640x360, so a preset's height is reported as a number alongside its
        // name.
        assertEquals(360, resolutions.getJSONObject(1).getInt("height"))
    }

    @Test
    fun initCameraDeviceAsksForCameraAndMicrophoneOpensTheCameraAndAnswersTheResolution() {
        val reply = host.startCamera()
        // The reply is the failure message, so an error code shows up when this fails.
        assertTrue(reply.toString(), reply.ok)
        // no preset: the 16:9 size nearest 1280x720
        val resolution = reply.json().getJSONObject("resolution")
        assertEquals(1280, resolution.getInt("width"))
        assertEquals(720, resolution.getInt("height"))
        // both asked (the host grants only what is asked)
        assertEquals(PackageManager.PERMISSION_GRANTED, host.activity.checkSelfPermission(Manifest.permission.CAMERA))
        assertEquals(PackageManager.PERMISSION_GRANTED, host.activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO))
        // the preview runs into the TextureView shown in the player's view, uncropped (zoom 1)
        val view = textureView()
        assertTrue(view.isAttachedToWindow)
        assertEquals(View.VISIBLE, view.visibility)
        // One target means the session feeds only the preview surface while nothing records.
        assertEquals(1, request().targets.size)
        // The crop region spans the full sensor, so zoom 1 crops nothing.
        assertEquals(Rect(0, 0, 1920, 1080), request()[CaptureRequest.SCALER_CROP_REGION])
    }

    @Test
    fun initCameraDeviceWithoutCameraPermissionAnswersPermissionError() {
        // Set before startCamera, so each permission the plugin asks for is answered as denied.
        host.permissionAnswer = PackageManager.PERMISSION_DENIED
        val reply = host.startCamera()
        assertEquals(code(VideoPlayer_Content.APIInfo.InitCameraDevice, VideoPlayer_Content.ErrorCode.PermissionError), code(reply))
        // The detail carries the plugin's own permission message, not just the code.
        assertTrue(reply.payload, reply.json().getString("detail").contains("カメラ利用許可がありません"))
        // No capture request was ever made, so the camera was never opened.
        assertEquals(null, CameraSessionRequests.last)
    }

    @Test
    fun changeOptionCameraDeviceZoomsAndHidesInPlace() {
        host.startCamera()
        // Held so the test can tell an in-place change from a reopened camera.
        val device = host.cameraPlayer().m_cameraDevice
        val reply = host.answer("changeOptionCameraDevice", """[{"target": "c1", "options": {"zoom": 2.0, "isHide": true}}]""")
        assertTrue(reply.toString(), reply.ok)
        assertTrue(reply.payload, reply.json().getString("detail").contains("状態更新が完了しました"))
        assertEquals(1280, reply.json().getJSONObject("resolution").getInt("width"))
        // isHide gives INVISIBLE, not GONE, so the view keeps its place in the layout.
        assertEquals(View.INVISIBLE, textureView().visibility)
        // the centre half of the 1920x1080 sensor, in the running session
        assertEquals(Rect(480, 270, 1440, 810), request()[CaptureRequest.SCALER_CROP_REGION])
        // The same CameraDevice object, so the zoom and hide were applied without closing the
        // camera.
        assertSame(device, host.cameraPlayer().m_cameraDevice)
    }

    @Test
    fun changeOptionCameraDeviceRebuildsTheSessionForOtherOptionsAndRefusesNeitherCameraNorMicrophone() {
        host.startCamera("""{"zoom": 2.0}""")
        val device = host.cameraPlayer().m_cameraDevice
        val refused = host.answer("changeOptionCameraDevice", """[{"target": "c1", "options": {"useCamera": false, "useMicrophone": false}}]""")
        // Turning off both camera and microphone is refused as Internal, and the options stay as
        // they were.
        assertEquals(code(VideoPlayer_Content.APIInfo.ChangeOptionCameraDevice, VideoPlayer_Content.ErrorCode.Internal), code(refused))
        val reply = host.answer("changeOptionCameraDevice", """[{"target": "c1", "options": {"preset": "640x360"}}]""")
        assertTrue(reply.toString(), reply.ok)
        // The detail differs from the in-place change's, which tells a rebuild apart from an
        // update.
        assertTrue(reply.payload, reply.json().getString("detail").contains("カメラ起動が完了しました"))
        assertEquals(640, reply.json().getJSONObject("resolution").getInt("width"))
        assertEquals(360, reply.json().getJSONObject("resolution").getInt("height"))
        // the camera was closed and opened again, the zoom kept
        assertNotSame(device, host.cameraPlayer().m_cameraDevice)
        // Same 480/270 crop as zoom 2 gives, so the zoom set at start survived the rebuild.
        assertEquals(Rect(480, 270, 1440, 810), request()[CaptureRequest.SCALER_CROP_REGION])
        // the refused call left the options as they were: a zoom alone changes in place
        val zoom = host.answer("changeOptionCameraDevice", """[{"target": "c1", "options": {"zoom": 1.0}}]""")
        // Had the refused call stored its options, a zoom alone could not change in place here.
        assertTrue(zoom.payload, zoom.json().getString("detail").contains("状態更新が完了しました"))
    }

    @Test
    fun startAndStopRecordingLeaveTheRecordingInTheCameraFolder() {
        host.startCamera()
        val start = record("""{"fileName": "first", "saveAppFolder": true, "listenerFrameRate": 4}""")
        // keep means the callback stays open for later listener and status events.
        assertTrue(start.toString(), start.ok && start.keep)
        val file = File(start.json().getString("filePath"))
        // With saveAppFolder set, the file is named from fileName plus .mp4 inside a folder named
        // camera.
        assertEquals("camera/first.mp4", "${file.parentFile!!.name}/${file.name}")
        // while recording: the recorder takes the camera's frames into the temp file
        val recorder = shadowOf(host.cameraPlayer().m_mediaRecorder)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        assertEquals(1280, recorder.videoWidth)
        // The recorder's surface is added to the session targets alongside the preview while
        // recording.
        assertTrue(request().targets.contains(host.cameraPlayer().m_mediaRecorder!!.surface))
        val temp = File(recorder.outputPath)
        // Recording is written to a temp file in cameraTemp first; the final file appears only
        // after the stop.
        assertEquals("cameraTemp", temp.parentFile!!.name)
        assertTrue(temp.exists())
        // listenerFrameRate 4 sends currentTimeListener events while recording, so the test waits
        // for at least three.
        host.waitFor(5000) { events(start.callbackId, "currentTimeListener").size >= 3 }
        val times = events(start.callbackId, "currentTimeListener").map { it.json().getString("currentTime").toDouble() }
        // The times must rise strictly, and the first must fall between 0.2 and 1.0 s.
        assertTrue(times.toString(), times.size >= 3 && times.zipWithNext().all { (a, b) -> b > a } && times[0] in 0.2..1.0)

        val stop = host.answer("stopRecording", """[{"target": "c1"}]""")
        assertTrue(stop.toString(), stop.ok)
        // Exactly one status event follows the stop, and keep false closes the callback.
        val status = events(start.callbackId, "statusListener").single()
        assertFalse(status.keep)
        assertEquals("success", status.json().getString("status"))
        // timeOver is "false" because the recording ended by stopRecording, not by an end time.
        assertEquals("false", status.json().getString("timeOver"))
        assertArrayEquals(clip, file.readBytes())
        // The temp file is removed once its content is in the final file.
        assertFalse(temp.exists())
        // The session returns to the preview surface alone after the stop, which happens later, so
        // the test waits up to 2 s.
        host.waitFor(2000) { CameraSessionRequests.last?.targets?.size == 1 }
        assertEquals(1, request().targets.size)
    }

    @Test
    fun initCameraDeviceAgainSuspendsTheRecordingAndStartsTheCameraAnew() {
        host.startCamera()
        val start = record("""{"fileName": "cut", "saveAppFolder": true, "listenerFrameRate": 0}""")
        val device = host.cameraPlayer().m_cameraDevice
        // A second initCameraDevice arrives while recording, with a smaller preset.
        val again = host.answer("initCameraDevice", """[{"target": "c1", "origin": {"x": 0, "y": 0}, "size": {"width": 320, "height": 240}, "options": {"preset": "320x240"}}]""")
        assertTrue(again.toString(), again.ok)
        assertEquals(320, again.json().getJSONObject("resolution").getInt("width"))
        // The camera is reopened, not reused, after the recording is cut.
        assertNotSame(device, host.cameraPlayer().m_cameraDevice)
        val status = events(start.callbackId, "statusListener").single()
        assertEquals("success", status.json().getString("status"))
        // suspension "true" marks a recording ended by the restart, yet the status is still
        // success.
        assertEquals("true", status.json().getString("suspension"))
        // The file cut short by the restart is still saved in full.
        assertArrayEquals(clip, File(start.json().getString("filePath")).readBytes())
    }

    @Test
    fun recordingStopsByItselfAtItsEndTime() {
        host.startCamera()
        // No fileName and an endTime of 1 s: the recording stops by itself.
        val start = record("""{"saveAppFolder": true, "endTime": 1.0, "listenerFrameRate": 0}""")
        assertTrue(start.toString(), start.ok)
        val file = File(start.json().getString("filePath"))
        // Without a fileName the file is named from the package name and a date-time stamp, so the
        // name is only checked by pattern.
        assertTrue(file.name, file.name.matches(Regex("${Regex.escape(host.activity.packageName)}_\\d{8}_\\d{6}\\.mp4")))
        assertTrue(host.waitFor(5000) { events(start.callbackId, "statusListener").isNotEmpty() })
        // timeOver "true" shows the end time stopped the recording, not a stopRecording call.
        assertEquals("true", events(start.callbackId, "statusListener").single().json().getString("timeOver"))
        // listenerFrameRate 0 sends no currentTimeListener events at all.
        assertTrue(events(start.callbackId, "currentTimeListener").isEmpty())
        assertArrayEquals(clip, file.readBytes())
    }

    @Test
    fun getRecordingInfoListsTheRecordingsAndRemoveRecordingDataDeletesOne() {
        host.startCamera()
        // Two recordings are made and stopped one after the other, keeping their file paths.
        val paths = listOf("one", "two").map { name ->
            val start = record("""{"fileName": "$name", "saveAppFolder": true}""")
            assertTrue(host.answer("stopRecording", """[{"target": "c1"}]""").ok)
            start.json().getString("filePath")
        }
        // The listing is sorted by file name, so the check does not depend on the order the plugin
        // lists files.
        fun listed() = host.answer("getRecordingInfo").json().getJSONArray("info").let { info ->
            (0 until info.length()).map { info.getJSONObject(it).getString("fileName") to info.getJSONObject(it).getString("path") }.sortedBy { it.first } }
        assertEquals(listOf("one.mp4" to paths[0], "two.mp4" to paths[1]), listed())
        // The path goes in as a JSON-quoted string, so any slashes or quotes in it survive.
        val removed = host.answer("removeRecordingData", """[{"filePath": [${JSONObject.quote(paths[0])}]}]""")
        assertTrue(removed.toString(), removed.ok)
        assertFalse(File(paths[0]).exists())
        assertEquals(listOf("two.mp4" to paths[1]), listed())
        // a media store entry is deleted through the content resolver and named among the deleted
        val media = host.activity.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "three.mp4") })!!.toString()
        // The reply's filePath lists what was deleted, here the content URI itself.
        val deleted = host.answer("removeRecordingData", """[{"filePath": ["$media"]}]""").json().getJSONArray("filePath")
        assertEquals(listOf(media), (0 until deleted.length()).map { deleted.getString(it) })
    }

    @Test
    fun recordingRulesAnswerTheirErrors() {
        host.startCamera()
        // Most checks below use startRecording's action ID for their error codes.
        val api = VideoPlayer_Content.APIInfo.StartRecording
        // nothing recording
        assertEquals(code(VideoPlayer_Content.APIInfo.StopRecording, VideoPlayer_Content.ErrorCode.Internal), code(host.answer("stopRecording", """[{"target": "c1"}]""")))
        // neither destination
        assertEquals(code(api, VideoPlayer_Content.ErrorCode.Argument), code(record("""{"saveAppFolder": false}""")))
        val first = record("""{"fileName": "first", "saveAppFolder": true}""")
        assertTrue(first.ok)
        // already recording: the running start's callback blocks a second one
        val again = record("""{"fileName": "second", "saveAppFolder": true}""")
        // The second start is refused with Internal while the first recording runs.
        assertEquals(code(api, VideoPlayer_Content.ErrorCode.Internal), code(again))
        assertTrue(again.payload, again.json().getString("detail").contains("処理受付済みキャンセル"))
        // Stopping the first recording frees the camera for the duplicate-name check below.
        assertTrue(host.answer("stopRecording", """[{"target": "c1"}]""").ok)
        // a name already in the camera folder
        val same = record("""{"fileName": "first", "saveAppFolder": true}""")
        assertEquals(code(api, VideoPlayer_Content.ErrorCode.Internal), code(same))
        // A name already in the camera folder is refused with its own detail, not Argument.
        assertTrue(same.payload, same.json().getString("detail").contains("ローカル保存ファイル名重複"))
    }
}
