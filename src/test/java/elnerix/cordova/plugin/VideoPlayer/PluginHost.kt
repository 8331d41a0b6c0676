package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Looper
import android.util.Size
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaBridge
import org.apache.cordova.CordovaWebView
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** One reply, as the page receives it. */
data class Reply(val action: String, val callbackId: String, val status: Int, val keep: Boolean, val payload: String) {
    val ok get() = status == 0 || status == 1
    override fun toString() = "$action $callbackId ${if (ok) "OK" else "ERROR"} status=$status keep=$keep $payload"
}

/** Keeps every script the plugin evaluates in the WebView (sendPluginResultSync answers that way). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    companion object { val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf()) }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/**
 * The device's recorder: Robolectric's MediaRecorder keeps only its settings, this one also writes its output
 * file as a device does: created when recording starts, the finished MP4 (here the test clip, 3 s) at stop.
 */
@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        File(outputPath).createNewFile()
    }

    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(javaClass.getResourceAsStream("/media/clip.mp4")!!.readBytes())
    }
}

/**
 * The host app's part: Cordova's own CordovaActivity loads the plugin named by res/xml/config.xml,
 * and each call goes in through Cordova's bridge as the page's cordova.exec sends it.
 */
class PluginHost {
    val activity: CordovaActivity
    private val bridge: CordovaBridge
    private val secret: Int
    val replies: MutableList<Reply> = mutableListOf()
    private val actions = mutableMapOf<String, String>()
    private var nextId = 0
    /** The user's answer to the permission dialogs the plugin opens (PERMISSION_GRANTED or PERMISSION_DENIED). */
    var permissionAnswer = PackageManager.PERMISSION_GRANTED
    private var answeredRequest: Any? = null
    private val watchedViews = mutableSetOf<TextureView>()
    private val viewsToDraw = mutableSetOf<TextureView>()

    init {
        // replies left by an earlier host's threads are not this host's
        RecordingWebView.scripts.clear()
        // the process's log, where the logcat stand-in reads it, with the time logcat shows
        System.getenv("VIDEOPLAYER_LOG_FILE")?.let { ShadowLog.stream = PrintStream(FileOutputStream(it, true), true) }
        ShadowLog.setTimeSupplier { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date()) }
        addBackCamera()
        activity = Robolectric.buildActivity(CordovaActivity::class.java).setup().get()
        activity.loadUrl("file:///android_asset/www/index.html")
        val appView = CordovaActivity::class.java.getDeclaredField("appView").apply { isAccessible = true }.get(activity) as CordovaWebView
        val engine = appView.engine
        bridge = engine.javaClass.getDeclaredField("bridge").apply { isAccessible = true }.get(engine) as CordovaBridge
        secret = bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0").toInt()
        idle()
    }

    /** The device's camera: one back camera with its PRIVATE (preview), JPEG and YUV_420_888 sizes. */
    private fun addBackCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SCALER_CROPPING_TYPE, CameraCharacteristics.SCALER_CROPPING_TYPE_CENTER_ONLY)
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                for (size in listOf(Size(1280, 720), Size(320, 240), Size(640, 360)))
                    // the map takes the HAL's formats: PRIVATE and YUV_420_888 keep their numbers, JPEG is BLOB (0x21)
                    for (format in listOf(ImageFormat.PRIVATE, 0x21, ImageFormat.YUV_420_888)) addOutputSize(format, size)
            }.build())
        }
        val cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        shadowOf(cameraManager).addCamera("0", characteristics)
    }

    /** Sends one call as cordova.exec(ok, fail, "VideoPlayer", action, args) and waits for its answer. */
    fun call(action: String, args: String = "[{}]", timeoutMs: Long = 10000): List<Reply> {
        val id = "VideoPlayer${++nextId}"
        actions[id] = action
        collect(bridge.jsExec(secret, "VideoPlayer", action, id, args))
        waitFor(timeoutMs) { replies.any { it.callbackId == id && it.status != 0 } }
        return replies.filter { it.callbackId == id }
    }

    /** The first answer of a call, or fails when none came. */
    fun answer(action: String, args: String = "[{}]", timeoutMs: Long = 10000): Reply =
        call(action, args, timeoutMs).firstOrNull { it.status != 0 } ?: throw AssertionError("$action: no answer")

    /** Lets the main looper and the plugin's threads run until [done] or the timeout. */
    fun waitFor(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(5)
        }
    }

    /**
     * What the device does between looper turns: answers the activity's permission request as the user does
     * (the result reaches the activity as the system delivers it), and gives each camera TextureView that gets
     * attached a SurfaceTexture and tells its listener, as its first drawing does (and the reverse as soon as it
     * is detached).
     * ExoPlayer's TextureView is left alone: no codec renders into it here.
     */
    private fun device() {
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredRequest }?.let { request ->
            answeredRequest = request
            if (permissionAnswer == PackageManager.PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            val result = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { permissionAnswer })
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result)
        }
        fun textureViews(view: View): List<TextureView> = if (view is TextureView) listOf(view) else
            (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { textureViews(group.getChildAt(it)) } } ?: emptyList()
        val attached = textureViews(activity.window.decorView).filter { view ->
            view.surfaceTextureListener?.javaClass?.name?.startsWith("com.google.android.exoplayer2") == false }
        (attached - watchedViews).forEach { view ->
            watchedViews.add(view)
            viewsToDraw.add(view)
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) { viewsToDraw.add(view) }
                override fun onViewDetachedFromWindow(v: View) {
                    viewsToDraw.remove(view)
                    view.surfaceTexture?.let { if (view.surfaceTextureListener?.onSurfaceTextureDestroyed(it) == true) it.release() }
                }
            })
        }
        viewsToDraw.filter { it.isAttachedToWindow }.forEach { view ->
            viewsToDraw.remove(view)
            view.setSurfaceTexture(SurfaceTexture(0))
            view.surfaceTextureListener?.onSurfaceTextureAvailable(view.surfaceTexture!!, view.width, view.height)
        }
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        device()
        collect(bridge.jsRetrieveJsMessages(secret, false))
        synchronized(RecordingWebView.scripts) {
            RecordingWebView.scripts.forEach { script ->
                Regex("(?s)^cordova\\.callbackFromNative\\('([^']*)',(?:true|false),(\\d+),\\[(.*)],(true|false)\\);$").find(script)?.destructured?.let { (id, status, payload, keep) ->
                    val text = if (payload.startsWith("\"")) JSONArray("[$payload]").getString(0) else payload
                    replies.add(Reply(actions[id] ?: "", id, status.toInt(), keep.toBoolean(), text))
                }
            }
            RecordingWebView.scripts.clear()
        }
    }

    /** Decodes the bridge's message queue: "<length> <message>" repeated. */
    private fun collect(encoded: String?) {
        var i = 0
        val s = encoded ?: return
        while (i < s.length && s[i].isDigit()) {
            val space = s.indexOf(' ', i)
            val message = s.substring(space + 1, space + 1 + s.substring(i, space).toInt())
            i = space + 1 + message.length
            if (message[0] != 'S' && message[0] != 'F') continue
            val (head, id, body) = message.split(' ', limit = 3)
            val payload = when (body.firstOrNull()) {
                's', 'n' -> body.substring(1)
                't' -> "true"
                'f' -> "false"
                'N' -> "null"
                else -> body
            }
            replies.add(Reply(actions[id] ?: "", id, head.substring(2).toInt(), head[1] == '1', payload))
        }
    }
}
