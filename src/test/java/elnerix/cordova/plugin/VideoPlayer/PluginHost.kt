package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.android.exoplayer2.Player
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaBridge
import org.apache.cordova.CordovaWebView
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap
import javax.imageio.ImageIO

/** One reply, as the page receives it. */
data class Reply(val action: String, val callbackId: String, val status: Int, val keep: Boolean, val payload: String) {
    val ok get() = status == 0 || status == 1
    override fun toString() = "$action $callbackId ${if (ok) "OK" else "ERROR"} status=$status keep=$keep $payload"
}

/** The app's page: keeps every script the plugin evaluates in the WebView (sendPluginResultSync answers that way). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    companion object { val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf()) }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    @RealObject private lateinit var webView: WebView

    /** A loaded page takes the place its parent gives it… */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean = Shadow.directlyOn(webView, View::class.java, "setFrame",
        *listOf(left, top, right, bottom).map { ReflectionHelpers.ClassParameter.from(Int::class.java, it) }.toTypedArray())

    /** …and keeps every touch that reaches it (the plugin's hit-check listener routes some before). */
    @Implementation(methodName = "onTouchEvent")
    fun keepTouch(event: MotionEvent) = true
}

/** The camera's side of a capture session: keeps the repeating request of the running session. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class CameraSessionRequests : ShadowCameraCaptureSessionImpl() {
    companion object {
        @Volatile var last: CaptureRequest? = null
        @Volatile private var running: CameraSessionRequests? = null
    }

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        last = request
        running = this
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun close() {
        if (running === this) last = null
        super.close()
    }
}

/** An image's plane over [bytes] with its row and pixel strides. */
class ImagePlane(val bytes: ByteArray, val row: Int, val pixel: Int) : Image.Plane() {
    override fun getRowStride() = row
    override fun getPixelStride() = pixel
    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
}

/**
 * A YUV_420_888 image of [pixels] (ARGB, [w] by [h]) as a device's camera or decoder gives it: the Y plane, then
 * U and V planes of pixel stride 2 over one V U V U… buffer.
 */
class DeviceImage(private val w: Int, private val h: Int, pixels: IntArray) : Image() {
    private val planes: Array<Plane>

    init {
        fun y(p: Int) = (66 * Color.red(p) + 129 * Color.green(p) + 25 * Color.blue(p) + 128 shr 8) + 16
        fun u(p: Int) = (-38 * Color.red(p) - 74 * Color.green(p) + 112 * Color.blue(p) + 128 shr 8) + 128
        fun v(p: Int) = (112 * Color.red(p) - 94 * Color.green(p) - 18 * Color.blue(p) + 128 shr 8) + 128
        val vu = ByteArray(w * h / 2)
        for (j in 0 until w * h / 4) {
            val p = pixels[j / (w / 2) * 2 * w + j % (w / 2) * 2]
            vu[2 * j] = v(p).toByte()
            vu[2 * j + 1] = u(p).toByte()
        }
        planes = arrayOf(ImagePlane(ByteArray(w * h) { y(pixels[it]).toByte() }, w, 1), ImagePlane(vu.copyOfRange(1, vu.size), w, 2), ImagePlane(vu.copyOfRange(0, vu.size - 1), w, 2))
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() {}
}

/**
 * The device's image readers, in Robolectric's LEGACY and NATIVE graphics alike: a frame that the host's camera
 * sensor or video decoder renders ([render]) waits in the reader (at most maxImages, the oldest dropped) and is
 * announced to its listener on the listener's handler, as a device delivers it.
 */
@Implements(ImageReader::class)
class DeviceImageReader {
    companion object { val open: MutableSet<ImageReader> = Collections.synchronizedSet(mutableSetOf()) }
    @RealObject private lateinit var reader: ImageReader
    private val images = ArrayDeque<Image>()
    @Volatile private var listener: Pair<ImageReader.OnImageAvailableListener, Handler>? = null

    @Implementation
    protected fun nativeInit(weakSelf: Any, width: Int, height: Int, maxImages: Int, usage: Long, hardwareBufferFormat: Int, dataSpace: Int) {
        open.add(reader)
    }

    @Implementation
    protected fun nativeGetSurface() = Surface()

    @Implementation
    fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        this.listener = listener?.let { it to (handler ?: Handler(Looper.myLooper()!!)) }
    }

    @Implementation
    fun acquireNextImage(): Image? = synchronized(images) { images.removeFirstOrNull() }

    @Implementation
    fun acquireLatestImage(): Image? = synchronized(images) { images.lastOrNull().also { images.clear() } }

    @Implementation
    fun close() {
        open.remove(reader)
        listener = null
    }

    fun render(image: Image) {
        synchronized(images) {
            images.addLast(image)
            while (images.size > reader.maxImages) images.removeFirst()
        }
        listener?.let { (listener, handler) -> handler.post { if (reader in open) listener.onImageAvailable(reader) } }
    }
}

/**
 * The picture of frame [k] that the host's video decoder renders when no -Dframes folder is named: on grey, a white
 * 30x30 square at (10 + 2k, 10) and a red 20x20 one at (130 - 2k, 50 + k), in a 160x120 picture; none when [empty].
 */
fun squares(k: Int, empty: Boolean = false): BufferedImage = BufferedImage(160, 120, BufferedImage.TYPE_INT_ARGB).apply {
    for (y in 0 until 120) for (x in 0 until 160) setRGB(x, y, when {
        empty -> Color.rgb(30, 30, 30)
        x - 10 - 2 * k in 0 until 30 && y - 10 in 0 until 30 -> Color.WHITE
        x - 130 + 2 * k in 0 until 20 && y - 50 - k in 0 until 20 -> Color.RED
        else -> Color.rgb(30, 30, 30)
    })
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
    /** The app's Cordova WebView. */
    val appView: CordovaWebView
    /** The plugin as Cordova loaded it (at its first call). */
    val plugin get() = appView.pluginManager.getPlugin("VideoPlayer") as VideoPlayer_CordovaEntryPoint
    /**
     * The pictures the tracker players' video decoder renders, by frame (FRAME_RATE a second): the PNG files of the
     * folder named by -Dframes in name order, else [squares].
     */
    var decoderFrames: (Int) -> BufferedImage? = System.getProperty("frames")?.let { folder ->
        val files = File(folder).listFiles { file -> file.name.endsWith(".png", ignoreCase = true) }!!.sortedBy { it.name }
        ({ k: Int -> files.getOrNull(k)?.let { ImageIO.read(it) } })
    } ?: { k -> squares(k) }
    private val decodedFrames = WeakHashMap<ExoPlayerController, Int>()
    private var sensorFrameAt = 0L
    private val sensorImages = mutableMapOf<Pair<Int, Int>, DeviceImage>()

    companion object {
        /** The tracker players' video frame rate. */
        const val FRAME_RATE = 15
        /** The one colour the camera sensor sees (Y 150, U 90, V 170). */
        val SENSOR_COLOUR = Color.rgb(223, 137, 79)
        /** A tracker player's image reader, which its video decoder fills. */
        private val trackerReader = ExoPlayerController::class.java.getDeclaredField("m_imageReader").apply { isAccessible = true }
    }

    init {
        // replies left by an earlier host's threads are not this host's
        RecordingWebView.scripts.clear()
        CameraSessionRequests.last = null
        DeviceImageReader.open.clear()
        // the process's log, where the logcat stand-in reads it, with the time logcat shows
        System.getenv("VIDEOPLAYER_LOG_FILE")?.let { ShadowLog.stream = PrintStream(FileOutputStream(it, true), true) }
        ShadowLog.setTimeSupplier { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date()) }
        addBackCamera()
        activity = Robolectric.buildActivity(CordovaActivity::class.java).setup().get()
        activity.loadUrl("file:///android_asset/www/index.html")
        appView = CordovaActivity::class.java.getDeclaredField("appView").apply { isAccessible = true }.get(activity) as CordovaWebView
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
        // the camera sensor: every frame period (30 a second), each image reader the running capture session fills gets a frame
        if (System.nanoTime() - sensorFrameAt >= 33_000_000) {
            sensorFrameAt = System.nanoTime()
            CameraSessionRequests.last?.targets?.forEach { target ->
                val reader = synchronized(DeviceImageReader.open) { DeviceImageReader.open.firstOrNull { it.surface === target } } ?: return@forEach
                Shadow.extract<DeviceImageReader>(reader).render(sensorImages.getOrPut(reader.width to reader.height) {
                    DeviceImage(reader.width, reader.height, IntArray(reader.width * reader.height) { SENSOR_COLOUR }) })
            }
        }
        // the tracker players' video decoder: once a player is ready, the picture of the frame at its position goes into
        // its image reader, and the next picture each time the playing position reaches the next frame
        // (readers are made by the plugin: with none, nothing is asked of the plugin, which Cordova loads at its first call)
        if (DeviceImageReader.open.isEmpty()) return
        plugin.m_targetControllerList.toList().forEach { target ->
            val tracker = target.m_videoPlayer.m_playerTracker ?: return@forEach
            val player = tracker.exoPlayer?.takeIf { it.playbackState == Player.STATE_READY } ?: return@forEach
            val reader = trackerReader.get(tracker) as? ImageReader ?: return@forEach
            val k = (player.currentPosition * FRAME_RATE / 1000).toInt()
            if (decodedFrames.put(tracker, k) == k) return@forEach
            val picture = decoderFrames(k) ?: return@forEach
            val pixels = if (picture.width == reader.width && picture.height == reader.height) picture else BufferedImage(reader.width, reader.height, BufferedImage.TYPE_INT_ARGB).apply {
                createGraphics().apply { setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); drawImage(picture, 0, 0, width, height, null); dispose() } }
            Shadow.extract<DeviceImageReader>(reader).render(DeviceImage(reader.width, reader.height, pixels.getRGB(0, 0, reader.width, reader.height, null, 0, reader.width)))
        }
    }

    /** A touch of one or more fingers (pointer ids 0, 1…) at [at], in the gesture that began at [down]. */
    private fun fingers(down: Long, at: Long, action: Int, vararg points: Pair<Float, Float>): MotionEvent {
        val properties = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second; pressure = 1f; size = 1f } }
        return MotionEvent.obtain(down, at, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
    }

    /**
     * A finger on [view] at its own coordinates: down at the first point, moving through the others, up at the last.
     * With [second], a second finger goes down with the first at its own first point and moves with it through its
     * points (one for each of the first's), and goes up just before it: a pinch.
     */
    fun touch(view: View, vararg points: Pair<Float, Float>, second: List<Pair<Float, Float>> = emptyList()) {
        // a finger puts the window in touch mode (no focus highlight is drawn over a focused view then)
        val root = View::class.java.getMethod("getViewRootImpl").invoke(view)
        root.javaClass.getMethod("touchModeChanged", Boolean::class.javaPrimitiveType).invoke(root, true)
        idle()
        val down = SystemClock.uptimeMillis()
        val pointer = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        fun send(action: Int, i: Int, both: Boolean) = view.dispatchTouchEvent(fingers(down, SystemClock.uptimeMillis(), action,
            *(if (both) arrayOf(points[i], second[minOf(i, second.size - 1)]) else arrayOf(points[i]))))
        val two = second.isNotEmpty()
        points.indices.forEach { i ->
            // the player checks shapes under a moving finger at most every 20 ms
            if (i > 0 && (i < points.size - 1 || two)) Thread.sleep(25)
            when (i) {
                0 -> { send(MotionEvent.ACTION_DOWN, 0, false); if (two) send(MotionEvent.ACTION_POINTER_DOWN or pointer, 0, true) }
                points.size - 1 -> { if (two) { send(MotionEvent.ACTION_MOVE, i, true); send(MotionEvent.ACTION_POINTER_UP or pointer, i, true) }
                    send(MotionEvent.ACTION_UP, i, false) }
                else -> send(MotionEvent.ACTION_MOVE, i, two)
            }
        }
        waitFor(200) { false }
    }

    /** Two taps of one finger at (x, y) on [view], 150 ms apart: a double tap. */
    fun doubleTap(view: View, x: Float, y: Float) {
        val first = SystemClock.uptimeMillis()
        for (down in listOf(first, first + 150)) {
            view.dispatchTouchEvent(fingers(down, down, MotionEvent.ACTION_DOWN, x to y))
            view.dispatchTouchEvent(fingers(down, down + 50, MotionEvent.ACTION_UP, x to y))
        }
        waitFor(300) { false }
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
