// Stand-in for androidx.appcompat.widget.AppCompatImageButton (AndroidX appcompat): a plain
// platform ImageButton.
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

open class AppCompatImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageButton(context, attrs)
