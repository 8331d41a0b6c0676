// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX appcompat is served only by
// Google's repository). Cordova 10.1.1's CordovaActivity extends it and calls only Activity
// members on it; like AppCompat's delegate, setContentView hosts the view in a ContentFrameLayout.
package androidx.appcompat.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.ContentFrameLayout

open class AppCompatActivity : Activity() {

    override fun setContentView(view: View?) {
        val content = ContentFrameLayout(this)
        super.setContentView(content)
        content.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
