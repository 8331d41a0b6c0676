/*
 * Makes the indicator mask and indicator visible; a null view is skipped.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.view.View

suspend fun showPhotoIndicator(player: CameraPlayer) {
    player.m_indicatorMask?.visibility = View.VISIBLE
    player.m_indicator?.visibility = View.VISIBLE
}
