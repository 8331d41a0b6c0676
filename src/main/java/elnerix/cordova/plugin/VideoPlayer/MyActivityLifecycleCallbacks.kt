/*
 * Observes activity lifecycle at the Application level and logs every callback. Only the started
 * and stopped events are forwarded to Lifecycle_Util's handler registries. It fires for every
 * activity in the app, so two activities can trigger the handlers on each transition.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

class MyActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    private val s_ClassName = MyActivityLifecycleCallbacks::class.java.name

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d(s_ClassName, "call onActivityCreated");
    }

    /**
     * Android calls this on the main thread, and the handlers run synchronously here.
     */
    override fun onActivityStarted(activity: Activity) {
        Log.d(s_ClassName, "call onActivityStarted");
        Lifecycle_Util.runActivityStartedHandler();
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d(s_ClassName, "call onActivityResumed");
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d(s_ClassName, "call onActivityPaused");
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d(s_ClassName, "call onActivityStopped");
        Lifecycle_Util.runActivityStoppedHandler();
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        Log.d(s_ClassName, "call onActivitySaveInstanceState");
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d(s_ClassName, "call onActivityDestroyed");
    }
}
