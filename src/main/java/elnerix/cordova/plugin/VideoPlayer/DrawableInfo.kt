/*
 * Pairs a drawable with the padding to apply around it; makeDrawableInfo builds one from a name,
 * or logs and returns null when no drawable comes back.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.drawable.Drawable
import android.util.Log

data class DrawableInfo(
    val drawable : Drawable,
    val padding : PaddingD
) {
    companion object {
        fun makeDrawableInfo(name : String, padding : PaddingD) : DrawableInfo? {
            val drw = Common_Utils.getDrawbleBody(name)
            if (drw != null) {
                return DrawableInfo(drw, padding)
            } else {
                Log.e("makeDrawableInfo", "${name} が取得できませんでした")
                return null
            }
        }
    }
}
