package elnerix.cordova.plugin.VideoPlayer

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaBridge
import org.apache.cordova.CordovaWebView
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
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

    init {
        // the process's log, where the logcat stand-in reads it, with the time logcat shows
        System.getenv("VIDEOPLAYER_LOG_FILE")?.let { ShadowLog.stream = PrintStream(FileOutputStream(it, true), true) }
        ShadowLog.setTimeSupplier { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date()) }
        activity = Robolectric.buildActivity(CordovaActivity::class.java).setup().get()
        activity.loadUrl("file:///android_asset/www/index.html")
        val appView = CordovaActivity::class.java.getDeclaredField("appView").apply { isAccessible = true }.get(activity) as CordovaWebView
        val engine = appView.engine
        bridge = engine.javaClass.getDeclaredField("bridge").apply { isAccessible = true }.get(engine) as CordovaBridge
        secret = bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0").toInt()
        idle()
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

    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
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
