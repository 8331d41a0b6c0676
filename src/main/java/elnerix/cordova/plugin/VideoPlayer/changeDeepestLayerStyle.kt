/*
 * Paints the web view's parent ContentFrameLayout with an ARGB color built from the map's
 * components.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Color
import androidx.appcompat.widget.ContentFrameLayout

/** 最深部レイヤーのスタイルを変更する */
fun VideoPlayer_CordovaEntryPoint.changeDeepestLayerStyle( backGroundColor: Map<String,Any> )
{
    // Each component is multiplied by 255 and truncated by toInt, so 0.5 gives 127.5 and then 127;
    // a non-Float value makes the cast throw.
    val red    = 255f * (backGroundColor["red"]   as Float);
    val green  = 255f * (backGroundColor["green"] as Float);
    val blue   = 255f * (backGroundColor["blue"]  as Float);
    val alpha  = 255f * (backGroundColor["alpha"] as Float);
    (this.webView.view.parent as ContentFrameLayout).setBackgroundColor( Color.argb( alpha.toInt(), red.toInt(), green.toInt(), blue.toInt() ) );
}
