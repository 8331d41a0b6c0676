// Stand-in for androidx.core.content.ContextCompat (AndroidX core): getDrawable hands on to the
// platform's Context.getDrawable.
package androidx.core.content

import android.content.Context
import android.graphics.drawable.Drawable

object ContextCompat {

    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? {
        return context.getDrawable(id)
    }
}
