/*
 * Cancels one offline download through FileService using offline_id from params, which must be a
 * String or the cast throws before any reply; the boolean outcome goes to sendSuccess or
 * sendError.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.FileService.FileService
import kotlin.jvm.internal.Ref

/** オフラインコンテンツのダウンロードキャンセル */
suspend fun VideoPlayer_CordovaEntryPoint.cancelDownloadIdOffline(
    service: FileService,
    params: Map<String,Any?>,

    apiInfo : Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
    context : CallbackContext )
{
    //指定したオフライン識別子のダウンロードを中断する
    val success = service.cancelDownloadIdOffline(params["offline_id"] as String);
    if( success ){
        sendSuccess(apiInfo.element,context);
    }else{
        sendError(apiInfo.element,context);
    }
}
