/*
 * Delivers Cordova plugin results to JavaScript through Cordova's private members, reached by
 * reflection. The CallbackContext extension marks the context finished and hands the result to the
 * CordovaWebViewImpl extension. That extension encodes a JsMessage and evaluates it on the UI
 * thread at once, without going through the message queue. The NativeToJsMessageQueue extension
 * instead appends the message to the queue under the queue's lock and signals the active bridge
 * mode. Both paths drop a NO_RESULT that keeps the callback.
 */
package org.apache.cordova

import android.util.Log
import java.util.LinkedList

/**
 * CallbackContextを使用して、アプリのメイン画面を継続した状態でプラグインの結果をアプリに送信
 */
fun CallbackContext.sendPluginResultSync(pluginResult: PluginResult) {

    // Checking and setting finished under one lock means only one result without keepCallback gets
    // past this point; after that, later results are dropped.
    synchronized(this) {
        if (this.finished) {
            return
        } else {
            this.finished = !pluginResult.keepCallback
        }
    }

    // The web view is a private field read by reflection; getDeclaredField throws
    // NoSuchFieldException if the class has no such field.
    val cordovaWebView_Field = this.javaClass.getDeclaredField("webView")
    cordovaWebView_Field.isAccessible = true

    val cordovaWebViewImpl = cordovaWebView_Field.get(this) as CordovaWebViewImpl
    val callbackId = this.callbackId

    cordovaWebViewImpl.sendPluginResultSync(pluginResult, callbackId)
}

/**
 * プラグインを実行して、その結果がアプリに送信される
 */
fun CordovaWebViewImpl.sendPluginResultSync(pluginResult: PluginResult, callbackId: String) {

    // NO_RESULTかつkeepCallbackの場合は送信しない
    val skipResult = pluginResult.status == PluginResult.Status.NO_RESULT.ordinal && pluginResult.keepCallback

    if (skipResult) {
        return
    }

    // JsMessage is a nested class not reachable from here, so its constructor and methods are
    // looked up by name.
    val jsMessageClass = Class.forName("org.apache.cordova.NativeToJsMessageQueue\$JsMessage")

    val constructor = jsMessageClass.getDeclaredConstructor(PluginResult::class.java, String::class.java)
    val jsMessage = constructor.newInstance(pluginResult, callbackId)

    // JsMessageのメソッドをリフレクションで取得
    val calculateEncodedLength = jsMessageClass.getDeclaredMethod("calculateEncodedLength")

    val encodeAsJsMessage = jsMessageClass.getDeclaredMethod("encodeAsJsMessage", StringBuilder::class.java)

    val cordovaProp = this.javaClass.getDeclaredField("cordova")
    cordovaProp.setAccessible(true)

    val cordovaInterface = cordovaProp.get(this) as CordovaInterface
    // Encoding and evaluateJavascript run on the activity's UI thread. The buffer capacity is the
    // computed encoded length plus 50 characters, and an empty encoding is not sent.
    cordovaInterface.activity.runOnUiThread {
        // エンコード後の長さに余裕を持たせたバッファを確保
        var sb = StringBuilder(calculateEncodedLength.invoke(jsMessage) as Int + 50)
        encodeAsJsMessage.invoke(jsMessage, sb)
        if (sb.isNotEmpty()) {
            this.engine.evaluateJavascript(sb.toString(), null)
        }
    }
}

/**
 * プラグインロジックのメインスレッドでJavaScriptを実行して、その結果を強制的にフラッシュする
 */
fun NativeToJsMessageQueue.addPluginResultSync(result: PluginResult, callbackId: String?) {

    if (callbackId == null) {
        return
    }

    try {

        val skipResult = result.status == PluginResult.Status.NO_RESULT.ordinal && result.keepCallback

        if (skipResult) {
            return
        }

        val jsMessageClass = Class.forName("org.apache.cordova.NativeToJsMessageQueue\$JsMessage")
        val jsMessageConstructor = jsMessageClass.getDeclaredConstructor(PluginResult::class.java, String::class.java)
        val jsMessage = jsMessageConstructor.newInstance(result, callbackId)

        synchronized(this) {

            val activeBridgeModeProp = this.javaClass.getDeclaredField("activeBridgeMode")
            activeBridgeModeProp.setAccessible(true)

            // With no active bridge mode the message is not queued and the method returns.
            val activeBridgeMode = activeBridgeModeProp.get(this) as NativeToJsMessageQueue.BridgeMode? ?: return

            val queueProp = this.javaClass.getDeclaredField("queue")
            queueProp.setAccessible(true)

            @Suppress("UNCHECKED_CAST")
            (queueProp.get(this) as LinkedList<Any?>).add(jsMessage)
            activeBridgeMode.onNativeToJsMessageAvailable(this)

        }

    } catch(ex: Exception) {

        // Any reflection or cast failure is only logged, and the result is not delivered.
        Log.e("addPluginResultSync", ex.toString())

    }

}
