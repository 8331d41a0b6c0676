/*
 * Stand-in for the RTMP library's recording controller (elnerix.cordova.plugin.rtplibrary.util),
 * which is served by no reachable registry. It writes the raw frames it is given, one after the
 * other, to the file it was started on, and tells its Listener when recording starts and stops.
 */
package elnerix.cordova.plugin.rtplibrary.util

import elnerix.cordova.plugin.encoder.Frame
import java.io.FileOutputStream
import java.io.IOException

class RecordController {

    enum class Status {
        RECORDING,
        STOPPED
    }

    fun interface Listener {
        fun onStatusChange(status: Status)
    }

    private var output: FileOutputStream? = null
    private var listener: Listener? = null

    val isRecording: Boolean
        @Synchronized get() = output != null

    /**
     * Opens (and empties) the file at path; an IOException from opening it is passed on.
     */
    @Synchronized
    @Throws(IOException::class)
    fun startRecord(path: String, listener: Listener?) {
        stopRecord()
        output = FileOutputStream(path)
        this.listener = listener
        listener?.onStatusChange(Status.RECORDING)
    }

    @Synchronized
    fun recordVideo(frame: Frame) {
        output?.write(frame.buffer)
    }

    @Synchronized
    fun stopRecord() {
        val stream = output ?: return
        output = null
        stream.close()
        listener?.onStatusChange(Status.STOPPED)
        listener = null
    }
}
