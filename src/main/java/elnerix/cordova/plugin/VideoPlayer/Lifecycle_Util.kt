/*
 * Keeps two keyed registries of callbacks that run whenever an activity of the application starts
 * or stops. Both are fed by one shared MyActivityLifecycleCallbacks, which setLifecycleCallback
 * registers on the Application. Handlers run only while that registration is in place.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity

class Lifecycle_Util {
    companion object
    {
        val s_ClassName: String = Common_Utils::class.java.name

        val s_ActivityLifecycleCallbacks = MyActivityLifecycleCallbacks()

        // Adding a handler under a key that already exists replaces the earlier handler.
        val s_ActivityStarted_handlers = mutableMapOf<String, () -> Unit>()
        val s_ActivityStopped_handlers = mutableMapOf<String, () -> Unit>()

        public fun setLifecycleCallback(activity: Activity)
        {
            activity.getApplication().registerActivityLifecycleCallbacks(s_ActivityLifecycleCallbacks);
        }

        public fun removeLifecycleCallback(activity: Activity)
        {
            activity.getApplication().unregisterActivityLifecycleCallbacks(s_ActivityLifecycleCallbacks);
        }

        public fun addActivityStartedHandler(key:String, handler: ()->Unit) {
            s_ActivityStarted_handlers.put(key, handler);
        }

        public fun removeActivityStartedHandler(key:String) {
            s_ActivityStarted_handlers.remove(key);
        }

        public fun runActivityStartedHandler() {
            // Handlers run in insertion order. A handler must not add or remove entries in this
            // map while it runs, because that would break the iteration.
            for ((key, item) in s_ActivityStarted_handlers) {
                item.invoke()
            }
        }

        public fun addActivityStoppedHandler(key:String, handler: ()->Unit) {
            s_ActivityStopped_handlers.put(key, handler);
        }

        public fun removeActivityStoppedHandler(key:String) {
            s_ActivityStopped_handlers.remove(key);
        }

        public fun runActivityStoppedHandler() {
            for ((key, item) in s_ActivityStopped_handlers) {
                item.invoke()
            }
        }

    }
}
