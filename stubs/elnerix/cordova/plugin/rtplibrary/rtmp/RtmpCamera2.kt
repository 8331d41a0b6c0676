/*
 * Stand-in for the RTMP library's camera streaming client (elnerix.cordova.plugin.rtplibrary.rtmp),
 * which is served by no reachable registry. It speaks no RTMP: startStream opens a plain TCP
 * connection to the URL's host and port (1935 when the URL has none) on a background thread and
 * answers through ConnectCheckerRtmp with onConnectionSuccessRtmp, or onConnectionFailedRtmp with
 * the reason. The connection is then held until the server closes it or stopStream closes it, and
 * either way onDisconnectRtmp is reported: by the connection's thread when the server closed it, by
 * stopStream itself (on the caller's thread, before it returns) when it was stopped. Frames given
 * to its VideoEncoder are sent over the connection as they are, and written to the
 * recording while one runs. isStreaming is true from startStream until stopStream, also while a
 * lost connection is being retried.
 */
package elnerix.cordova.plugin.rtplibrary.rtmp

import android.content.Context
import android.util.Log
import elnerix.cordova.plugin.encoder.Frame
import elnerix.cordova.plugin.encoder.video.VideoEncoder
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import elnerix.cordova.plugin.rtplibrary.util.RecordController
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

class RtmpCamera2(context: Context, private val connectChecker: ConnectCheckerRtmp) {

    private val recordController = RecordController()
    val videoEncoder: VideoEncoder = VideoEncoder { frame ->
        recordController.recordVideo(frame)
        send(frame)
    }

    private var logs = true
    private var url: String? = null
    private var streaming = false
    private var socket: Socket? = null
    // Each connection attempt gets a new number; an older attempt's thread reports nothing more.
    private var attempt = 0
    private var reTries = 0

    val isRecording: Boolean
        get() = recordController.isRecording

    fun setLogs(enable: Boolean) {
        logs = enable
    }

    /**
     * The stand-in carries no audio, so there is nothing that can fail to prepare.
     */
    fun prepareAudio(): Boolean = true

    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, rotation: Int): Boolean =
        videoEncoder.prepare(width, height, fps, bitrate)

    @Synchronized
    fun isStreaming(): Boolean = streaming

    @Synchronized
    fun startStream(url: String) {
        this.url = url
        streaming = true
        connect(0)
    }

    /**
     * Drops the current connection and connects again after delay milliseconds.
     */
    @Synchronized
    fun reConnect(delay: Long) {
        if (!streaming) return
        connect(delay)
    }

    fun setReTries(reTries: Int) {
        this.reTries = reTries
    }

    /**
     * Uses one of the retries set by setReTries: reconnects after delay milliseconds and returns
     * true, or returns false when none is left.
     */
    @Synchronized
    fun reTry(delay: Long, reason: String): Boolean {
        if (reTries <= 0) return false
        reTries--
        log("retry after $delay ms: $reason")
        reConnect(delay)
        return true
    }

    fun stopStream() {
        val connected = synchronized(this) {
            streaming = false
            // A new attempt number keeps the connection's thread from reporting anything more.
            attempt++
            val open = socket
            open?.close()
            socket = null
            open != null
        }
        if (connected) {
            log("disconnected by stopStream")
            connectChecker.onDisconnectRtmp()
        }
    }

    fun startRecord(path: String, listener: RecordController.Listener?) {
        recordController.startRecord(path, listener)
    }

    fun stopRecord() {
        recordController.stopRecord()
    }

    /**
     * The stand-in counts no dropped frame, so there is nothing to reset.
     */
    fun resetDroppedVideoFrames() {
    }

    /**
     * The stand-in carries no audio, so there is no dropped audio frame to count.
     */
    fun resetDroppedAudioFrames() {
    }

    // Sends the frame's bytes over the open connection; a failed write is left to the connection's
    // thread, which sees the connection end.
    private fun send(frame: Frame) {
        val connection = synchronized(this) { socket } ?: return
        try {
            connection.getOutputStream().write(frame.buffer)
        } catch (e: Exception) {
        }
    }

    // Closes the current connection without a report and opens a new one on a background thread.
    private fun connect(delay: Long) {
        val number = ++attempt
        socket?.close()
        socket = null
        val target = url ?: ""
        Thread({ run(number, target, delay) }, "RtmpCamera2-$number").start()
    }

    private fun isCurrent(number: Int): Boolean = synchronized(this) { number == attempt && streaming }

    private fun run(number: Int, target: String, delay: Long) {
        if (delay > 0) Thread.sleep(delay)
        if (!isCurrent(number)) return
        val uri = try { URI(target) } catch (e: Exception) { null }
        val host = uri?.host
        if (uri == null || host == null || (uri.scheme != "rtmp" && uri.scheme != "rtmps")) {
            log("malformed url: $target")
            connectChecker.onConnectionFailedRtmp("Endpoint malformed, should be: rtmp://ip:port/appname/streamname")
            return
        }
        val port = if (uri.port == -1) 1935 else uri.port
        val connection = Socket()
        try {
            connection.connect(InetSocketAddress(host, port), 5000)
        } catch (e: Exception) {
            connection.close()
            if (!isCurrent(number)) return
            log("connection failed: $e")
            connectChecker.onConnectionFailedRtmp("Connection failed: $e")
            return
        }
        synchronized(this) {
            if (number != attempt || !streaming) {
                connection.close()
                return
            }
            socket = connection
        }
        log("connected to $host:$port")
        connectChecker.onConnectionSuccessRtmp()
        // Holds the connection until the server or stopStream closes it.
        try {
            val input = connection.getInputStream()
            val buffer = ByteArray(4096)
            while (input.read(buffer) >= 0) {
            }
        } catch (e: Exception) {
        }
        connection.close()
        synchronized(this) {
            if (number != attempt) return
            if (socket === connection) socket = null
        }
        log("disconnected from $host:$port")
        connectChecker.onDisconnectRtmp()
    }

    private fun log(message: String) {
        if (logs) Log.d("RtmpCamera2", message)
    }
}
