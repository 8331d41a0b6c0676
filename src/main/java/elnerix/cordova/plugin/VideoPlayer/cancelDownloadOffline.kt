/*
 * Cancels every offline download through FileService.cancelDownloadOffline and answers with
 * sendSuccess when it returns true, otherwise sendError; unlike the per-id variant it reads no
 * params.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.FileService.FileService
import kotlin.jvm.internal.Ref

/** オフラインコンテンツ全てのダウンロードキャンセル */
suspend fun VideoPlayer_CordovaEntryPoint.cancelDownloadOffline(
    service: FileService,
    apiInfo : Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    context : CallbackContext )
{
    //ダウンロード全てを中断する
    val success = service.cancelDownloadOffline();
    if( success ){
        sendSuccess(apiInfo.element,context);
    }else{
        sendError(apiInfo.element,context);
    }
}
