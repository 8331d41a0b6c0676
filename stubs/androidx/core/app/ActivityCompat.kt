// Stand-in for androidx.core.app.ActivityCompat (AndroidX core): checkSelfPermission hands on to
// the platform's Context.checkPermission for this process.
package androidx.core.app

import android.content.Context
import android.os.Process

object ActivityCompat {

    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
    }
}
