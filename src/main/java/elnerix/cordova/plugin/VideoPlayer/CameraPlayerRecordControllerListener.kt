/*
 * Implements RecordController.Listener by logging each recording status change at debug level,
 * with no other effect.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import elnerix.cordova.plugin.rtplibrary.util.RecordController

class CameraPlayerRecordControllerListener: RecordController.Listener {
    override fun onStatusChange(status: RecordController.Status) {
        Log.d("onStatusChange", status.toString())
    }
}
