// Stand-in for androidx.core.content.res.ResourcesCompat (AndroidX core): getFont hands on to the
// platform's Resources.getFont.
package androidx.core.content.res

import android.content.Context
import android.graphics.Typeface

object ResourcesCompat {

    @JvmStatic
    fun getFont(context: Context, id: Int): Typeface? {
        return context.resources.getFont(id)
    }
}
