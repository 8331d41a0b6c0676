// Stand-in for androidx.appcompat.widget.ContentFrameLayout (AndroidX appcompat): the FrameLayout
// that holds an AppCompatActivity's content view.
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class ContentFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
