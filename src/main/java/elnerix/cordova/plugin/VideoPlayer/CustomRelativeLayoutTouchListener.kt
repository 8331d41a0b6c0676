/*
 * Passes each touch event on to the layout's own touch handling.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.view.MotionEvent
import android.view.View

class CustomRelativeLayoutTouchListener(private val layout: ViewController.CustomRelativeLayout):View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent?): Boolean {
        event?.let {
            return layout.touchEventAction(it)
        }
        // A null event is reported as consumed.
        return true
    }
}
