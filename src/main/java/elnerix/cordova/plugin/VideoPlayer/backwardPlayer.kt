/*
 * Seeks the player backward after checking that it has started, awaiting currentSeekPlayer(true)
 * and answering the callback with sendSuccess or sendError.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.apache.cordova.CallbackContext
import kotlin.jvm.internal.Ref

/** プレイヤーをバックワードする */
suspend fun VideoPlayer_CordovaEntryPoint.backwardPlayer(
    controller : TargetController,
    context : CallbackContext,
    apiInfo : Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    result : Ref.BooleanRef )
{
    //プレイヤーが開始されいるかどうかチェック
    if(!controller.isPlayerStart(context,apiInfo.element))
    {
        // false tells the caller the player was not started, and this function sends no result
        // itself in that case.
        result.element = false
        return;
    }
    //バックワードを実行する
    val success = controller.m_videoPlayer.currentSeekPlayer(true).await();
    if(success)
    {
        sendSuccess(apiInfo.element,context);
    }else{
        sendError(apiInfo.element,context);
    }
}
