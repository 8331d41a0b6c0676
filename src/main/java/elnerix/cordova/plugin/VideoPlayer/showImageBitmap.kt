package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ImageView

/**
 * Shows one camera frame in the player's ImageView. Changes views, so callers run it on the main
 * dispatcher. The ImageView is added to the parent layout on the first frame only; while
 * m_parentView is null the frame is dropped.
 */
fun showImageBitmap(player: CameraPlayer, bitmap: Bitmap) {
    with(player) {
        if (m_parentView == null) {
            return
        }
        // setViewInfo may already have attached the view; a view with a parent is not added again.
        if (m_ImageView.parent == null) {
            m_ImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            m_parentView!!.addView(m_ImageView)
            // Makes the parent transparent with a hardware layer, so the shown frame is
            // not covered by a background fill.
            m_parentView!!.setBackgroundColor(Color.TRANSPARENT)
            m_parentView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            m_parentView!!.getBackground()?.setAlpha(0);
        }

        m_ImageView.setImageBitmap(bitmap)
        m_ImageView.invalidate()
    }
}
