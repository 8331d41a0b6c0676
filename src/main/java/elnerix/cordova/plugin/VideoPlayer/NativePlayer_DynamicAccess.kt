/*
 * Asks through reflection whether a separate LocalServer plugin reports itself as started, so this
 * code has no compile-time link to that plugin. Any failure is logged as a warning and treated as
 * false: a missing class, a missing isStart method or a non-Boolean return.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log

class NativePlayer_DynamicAccess {
    companion object
    {
        private val myClassName = NativePlayer_DynamicAccess::class.java.name

        fun isLocalServer(): Boolean {
            var result = false;
            try {
                var localServerClass: Class<*> = Class.forName("elnerix.cordova.plugin.LocalServer.LocalServer");
                val isStartMethod = localServerClass.getMethod("isStart");
                // The class object is passed as the receiver, and a static isStart ignores it.
                result = isStartMethod.invoke(localServerClass) as Boolean;
            }
            catch (e: Exception) {
                Log.w(Common_Utils.createLogHeader(myClassName, "isLocalServer"), e.toString());
                result = false;
            }
            return result;
        }
    }
}
