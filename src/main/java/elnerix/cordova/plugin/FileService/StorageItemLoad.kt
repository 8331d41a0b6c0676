/*
 * Saves one playlist item into the service's storage folder. It checks play_list_id and the URLs,
 * registers the URL with the service, then downloads either an mp4, or for HLS the whole playlist
 * followed by the segments near the start time. On success it writes info.txt and reports the
 * folder size. Cancellation is checked after each awaited step. Every failure returns the response
 * without setting result to true, and changes the shared error code only while it is still
 * Internal.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import elnerix.cordova.plugin.VideoPlayer.Common_Utils
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content

/**
 * Walks up the target's parents, comparing each with base by path, so both need to be canonical:
 * for base /s, /s/p gives true, and /s itself gives false because the walk starts at its parent.
 */
private fun isInsideDir(base: File, target: File): Boolean {
    var parent = target.parentFile
    while (parent != null) {
        if (parent == base) return true
        parent = parent.parentFile
    }
    return false
}

suspend fun storageItemLoad(item:Map<String,Any?>,
                  headerString:String,
                  service:FileService,
                  cloudFrontSignature:CloudFrontSigunature?,
                  targetActionInfo: Ref.ObjectRef<FileService.StorageActionInfo?>,
                  result: Ref.ObjectRef<VideoPlayer_Content.ErrorCode>
):FileService.StorageResponce{
    val responce = FileService.StorageResponce()

    try {
        val playlistid = item["play_list_id"]as String?
        if(playlistid == null){
            //play_list_id指定もれ
            Log.e(headerString,"play_list_id指定もれ")
            return responce
        }
        //保存先が保存フォルダ配下か判定
        val storageBaseDir = File(service.m_storageDir, ".").canonicalFile
        val playlistDir = File(service.m_storageDir, playlistid).canonicalFile
        if(!isInsideDir(storageBaseDir, playlistDir)){
            //play_list_id不正
            Log.e(headerString,"play_list_id不正")
            return responce
        }
        responce.id = playlistid

        //URL判定
        val resultUrl = Common_Utils.UrlCheck(item["play_list"]as String?,item["play_listURL"]as String?,item["segmentURL"]as String?)

        if(!resultUrl.result){
            //Url判定エラー
            Log.e(headerString,"Url判定エラー")
            return responce
        }


        //開始時間取得
        val viewTimeBegin =(item["timestamp"].toString()).toDoubleOrNull()?:0.0
        //終了時間取得
        val viewTimeEnd =(item["end_timestamp"].toString()).toDoubleOrNull()?:0.0

        //UrlInfoを生成しQueueに追加
        val newUrl = service.addUrlInfo(url = resultUrl.targetUrl,signature = cloudFrontSignature)
        if(newUrl == null){
            //UrlInfo取得失敗
            Log.e(headerString,"UrlInfo取得失敗")
            return responce
        }

        // If element is null, !! throws, and the catch below turns that into the Exception error
        // code.
        if(targetActionInfo.element!!.isCancel()){
            //キャンセル
            Log.e(headerString,"操作キャンセル")
            // Only Internal is overwritten, so a more specific code that was already set is kept.
            if (result.element == VideoPlayer_Content.ErrorCode.Internal) {
                result.element = VideoPlayer_Content.ErrorCode.Canceled
            }
            return responce
        }

        //ダウンロード実行
        val downloadResult = if(resultUrl.isMp4){
            //mp4のダウンロード
            val parameter = DownloadWorker.DownloadParameter(
                _play_list_id = playlistid,
                _urlInfo = newUrl,
                _startTime = viewTimeBegin,
                _endTime = viewTimeEnd,
                _isStorageSave = true,
                _cancelToken = targetActionInfo.element!!.m_cancelToken
            )
            service.downloadSegment(parameter).await()
        }else{
            //hlsのダウンロード
            //全セグメント保存時間
            val parameterAll = DownloadWorker.DownloadParameter(
                _play_list_id = playlistid,
                _urlInfo = newUrl,
                _startTime = viewTimeBegin,
                _endTime = viewTimeEnd,
                _isStorageSave = true,
                _cancelToken = targetActionInfo.element!!.m_cancelToken
            )
            //プレイリスト＆セグメント保存
            val isAllSaved = service.downloadAllPlaylist(parameterAll).await()
            if(targetActionInfo.element!!.isCancel()){
                //キャンセル
                Log.e(headerString,"操作キャンセル")
                if (result.element == VideoPlayer_Content.ErrorCode.Internal) {
                    result.element = VideoPlayer_Content.ErrorCode.Canceled
                }
                return responce
            }
            // If the full save fails, downloadResult is false and the download-error branch below
            // reports it.
            if(isAllSaved){
                //開始時間付近のセグメント保存
                val parameterNear = parameterAll.clone()
                parameterNear.m_startTime = viewTimeBegin
                parameterNear.m_endTime = viewTimeEnd

                service.downloadPreloadSegment(parameterNear).await()
            }else{
                false
            }
        }

        if(targetActionInfo.element!!.isCancel()){
            //キャンセル
            Log.e(headerString,"操作キャンセル")
            if (result.element == VideoPlayer_Content.ErrorCode.Internal) {
                result.element = VideoPlayer_Content.ErrorCode.Canceled
            }
            return responce
        }

        if(downloadResult) {
            //保存成功

            //保存情報txt作成
            val strData =
                "play_list_id:${playlistid}\nbaseurl:${newUrl.m_url}\nstarttime:${viewTimeBegin}\nendtime:${viewTimeEnd}\nversion:${FileService_Content.saveStorageVersion}"

            //保存先作成
            val strPath = File(File(service.m_storageDir, playlistid).path, "info.txt").path
            // Writes to storageDir/play_list_id/info.txt as key:value lines; if the folder is
            // absent, this throws and is handled as an Exception.
            val fileOutputStream = FileOutputStream(strPath)
            val dataOutputStream = DataOutputStream(BufferedOutputStream(fileOutputStream))

            //ファイル作成
            dataOutputStream.use { it.write(strData.toByteArray()) }

        }else{
            //保存失敗
            Log.e(headerString,"ダウンロード失敗")
            if(result.element == VideoPlayer_Content.ErrorCode.Internal){
                result.element = VideoPlayer_Content.ErrorCode.DownloadError
            }
            return responce
        }

        //サイズを計算
        val playlistpath = File(service.m_storageDir,playlistid).path
        // Divides by 1024*1024 and truncates, so a value of 5,767,168 gives 5.5, which becomes 5.
        responce.size = Common_Utils.getFolderSize(playlistpath).div(1024.0*1024.0).toInt()
        responce.result = true
        return responce
    }catch(e: Exception){
        //Exceptionエラー
        Log.e(headerString,"Exception : ${e}")
        if(result.element == VideoPlayer_Content.ErrorCode.Internal){
            result.element = VideoPlayer_Content.ErrorCode.Exception
        }
        responce.result = false
    }finally {
        // Runs on every exit, including the early returns, so each call logs its final response.
        Log.d(headerString,"end ${responce}")
    }
    // Reached only after the catch block, which returns the response with result set to false.
    return responce
}
