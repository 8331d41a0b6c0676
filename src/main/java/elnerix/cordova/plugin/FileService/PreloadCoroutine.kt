/*
 * Preloads a list of items concurrently. The signature maps become one CloudFront signature
 * object, and each item runs itemLoad in its own async job. The function waits for all jobs and
 * returns true only if none of them returned false, and an empty item list returns true without
 * starting any job. Any exception, including one rethrown by a failed job, is logged and becomes
 * false.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import elnerix.cordova.plugin.VideoPlayer.Common_Utils

/**
 * 対象ファイルを事前ロード
 * @param signature cloudfront Signature情報(required)
 * @param elm パラメータ (required)
 * @return 全件のロードに成功した場合true
 */
internal suspend fun FileService.preload(signature: List<Map<String, Any>>, elm: List<Map<String, Any>>): Boolean = coroutineScope {
    val methodName = "preload"
    val headerString = Common_Utils.createLogHeader(FileService.s_ClassName, methodName)
    Log.d(headerString, "start - ["+Thread.currentThread().name+"]")
    var res = false
    try {
        val cloudFrontData = CloudFrontSigunature.create_toArray(signature)
        if(elm.size <= 0){
            res = true
            return@coroutineScope true
        }
        // awaitAll keeps the results in item order and throws as soon as any job fails with an
        // exception, which the catch block below turns into false.
        val loadList = elm.map { item ->
            itemLoadAsync(headerString, item, cloudFrontData)
        }.awaitAll()

        res = when(loadList.contains(false)){
            true -> {
                Log.e(headerString, "ダウンロード失敗")
                false
            }
            else -> true
        }
        res
    } catch (e: Exception) {
        Log.e(headerString, "Exception : " + e)
        res = false
        res
    } finally {
        Log.d(headerString, "end $res")
    }
}

/**
 * Each job runs in a new CoroutineScope on Dispatchers.Default rather than as a child of preload's
 * coroutineScope, so it does not inherit the caller's job or its cancellation.
 */
private fun FileService.itemLoadAsync(headerString: String, item: Map<String, Any>, cloudFrontSignature: CloudFrontSigunature?): Deferred<Boolean>
= CoroutineScope(Dispatchers.Default).async { itemLoad( headerString, item, cloudFrontSignature) }
