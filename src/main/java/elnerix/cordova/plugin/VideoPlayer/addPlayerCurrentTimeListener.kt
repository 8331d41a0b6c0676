/*
 * Registers the playback-position listener: if isPlayerStart fails it sets result to false and
 * returns, otherwise it awaits setCurrentTimeListener with the enable and frequency values from
 * params and reports success or calls sendError.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import kotlin.jvm.internal.Ref

/** プレイヤーの再生位置イベントの登録 */
suspend fun VideoPlayer_CordovaEntryPoint.addPlayerCurrentTimeListener(
    controller : TargetController,
    context : CallbackContext,
    apiInfo : Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    result : Ref.BooleanRef,
    params: Map<String,Any?> )
{
    //プレイヤーが開始されいるかどうかチェック
    if(!controller.isPlayerStart(context,apiInfo.element))
    {
        result.element = false
        return;
    }
    //再生位置の監視イベントを登録する
    val success = controller.m_videoPlayer.setCurrentTimeListener(
        context,
        params["enable"] as Boolean,
        params["frequency"] as Double
    ).await();
    if(success)
    {
        val pluginResult = PluginResult( PluginResult.Status.OK, Common_Utils.createCordovaCallbackResponce(
            VideoPlayer_Content.ErrorCode.Success,
            apiInfo.element,
            null));
        // keepCallback leaves the Cordova callback open, so further results can be sent through
        // the same context after this first OK.
        pluginResult.keepCallback = true;
        context.sendPluginResult(pluginResult);
    }else{
        sendError(apiInfo.element,context);
    }
}
