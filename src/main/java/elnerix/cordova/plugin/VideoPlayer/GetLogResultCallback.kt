/*
 * Turns a log-text result into a Cordova reply: when invoked with a GetLogCat.GetStringResult, it
 * sends the text on success and the entry point's error otherwise.
 */
package elnerix.cordova.plugin.VideoPlayer

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

class GetLogResultCallback(private val callbackContext: CallbackContext, private val apiInfo: Ref.ObjectRef<APIInfo>, private val entryPoint : VideoPlayer_CordovaEntryPoint) : Function1<GetLogCat.GetStringResult, Unit> {
    /**
     * apiInfo is read through its Ref when invoke runs, so a value stored there after construction
     * is the one reported.
     */
    override fun invoke(resultClass: GetLogCat.GetStringResult) {
        if (resultClass.result) {
            callbackContext.success(Common_Utils.createCordovaCallbackResponce(ErrorCode.Success, apiInfo.element, null,
                Common_Utils.AddtionalCallback_String("text", resultClass.text)))
        } else {
            entryPoint.sendError(apiInfo.element, callbackContext)
        }
    }
}
