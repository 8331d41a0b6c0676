package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

// Entry points that start player actions: change rate, head seek,
// backward and forward. Each one runs its checks, then starts work in a coroutine.
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

    companion object {
        /**
         * The full class name is combined with each entry point name to build that entry point's
         * log tag.
         */
        private val s_ClassName: String = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    //-------------------------
    // Entry Point
    //-------------------------

    private fun entrypoint_changeRatePlayer(args: JSONArray, callbackContext: CallbackContext): Boolean {
        // Starts false so that every early return below is logged by the finally block as "end
        // [false]".
        var ret: Boolean = false
        val TAG: String = Common_Utils.createLogHeader(Companion.s_ClassName, "ep_changeRatePlayer")
//        エントリポイントが呼ばれた、ログ(開始：スレッド名)
        Log.d(TAG, "start - [${Thread.currentThread().name}]")
        // This apiInfo is passed to every check and to the error response, so each failure is
        // reported against the change-rate API.
        val apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.ChangeRatePlayer

        try {

            // 初期化チェック
            ret = errorCheck_Init(apiInfo, callbackContext)
            // The check receives callbackContext; this method sends no error of its own on this
            // path and only returns false.
            if (!ret) {
                return false
            }

            // 引数個数チェック
            ret = errorCheck_DataLength(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            //引数型チェック
            ret = errorCheck_DataType(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            // 引数取得
            // 引数個数チェック(0) は、引数型チェック内で確認済み
            val arg: JSONObject = args.get(0) as JSONObject
            // argumentCheckで、JSONの格納値チェックを実施
            val pJson = VideoPlayer_ArgumentCheck.argumentCheck(arg, apiInfo, callbackContext)
            // first is the check result and second holds the checked values; only a true result
            // makes second usable here.
            ret = pJson.first
            if(!ret){
                return false
            }
            val arrayJson = pJson.second
            // A missing or non-string "target" throws here, and the outer catch answers with the
            // Exception error code.
            val targetGUID: String = arrayJson["target"] as String
            // 対象となるController(・・・簡易版)
            val target_controller: TargetController?
            target_controller = errorCheck_GetTargetController(targetGUID, apiInfo, callbackContext)
            if(target_controller == null){
                // Set before returning so the finally block logs false.
                ret = false
                return false
            }

            // コルーチン定義
            CoroutineScope(Dispatchers.Default).async {

                //コルーチン内処理
                try {


                    // 非同期処理完了返却・・・成功レスポンス
                    callbackContext.success()
                    // success() is sent first, so the caller's callback resolves without waiting
                    // for the rate change; the "changerate" value must already be a Float, or the
                    // cast throws inside the coroutine's try.
                    target_controller.changeRateRequest(callbackContext, apiInfo, arrayJson["changerate"]!! as Float)
                    return@async
                } catch (ex: Exception) {
                    //コルーチン内処理失敗
                }
            }

            //成功
            ret = true

        } catch (ex: Exception) {
            // Exceptionハンドリング・・・ログ(Exception)
            Log.e(TAG, "Exception : $ex")
            // This reports only exceptions thrown on the calling thread; the coroutine body has
            // its own catch.
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    ex.toString()
                )
            )
            ret = false
        } finally {
            // 終了ログ
            Log.d(TAG, "end [$ret]")
        }
        // True means the checks passed and the coroutine was started, not that the player request
        // has finished.
        return ret
    }

    /**
     * Same checks and order as change rate, but the controller request takes no extra value.
     */
    private fun entrypoint_headSeekPlayer(args: JSONArray, callbackContext: CallbackContext): Boolean {
        var ret: Boolean = false
        val TAG: String = Common_Utils.createLogHeader(Companion.s_ClassName, "ep_headSeekPlayer")
//        エントリポイントが呼ばれた、ログ(開始：スレッド名)
        Log.d(TAG, "start - [${Thread.currentThread().name}]")
        val apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.HeadSeekPlayer

        try {

            // 初期化チェック
            ret = errorCheck_Init(apiInfo, callbackContext)
            if (!ret) {
                return false
            }

            // 引数個数チェック
            ret = errorCheck_DataLength(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            //引数型チェック
            ret = errorCheck_DataType(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            // 引数取得
            // 引数個数チェック(0) は、引数型チェック内で確認済み
            val arg: JSONObject = args.get(0) as JSONObject
            // argumentCheckで、JSONの格納値チェックを実施
            val pJson = VideoPlayer_ArgumentCheck.argumentCheck(arg, apiInfo, callbackContext)
            ret = pJson.first
            if(!ret){
                return false
            }
            val arrayJson = pJson.second
            val targetGUID: String = arrayJson["target"] as String
            // 対象となるController(・・・簡易版)
            val target_controller: TargetController?
            target_controller = errorCheck_GetTargetController(targetGUID, apiInfo, callbackContext)
            if(target_controller == null){
                ret = false
                return false
            }

            // コルーチン定義
            CoroutineScope(Dispatchers.Default).async {

                //コルーチン内処理
                try {


                    // 非同期処理完了返却・・・成功レスポンス
                    callbackContext.success()
                    // As in change rate, success() goes out before the head-seek request is
                    // issued.
                    target_controller.headSeekpRequest(callbackContext, apiInfo)
                    return@async
                } catch (ex: Exception) {
                    //コルーチン内処理失敗
                }
            }

            //成功
            ret = true

        } catch (ex: Exception) {
            // Exceptionハンドリング・・・ログ(Exception)
            Log.e(TAG, "Exception : $ex")
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    ex.toString()
                )
            )
            ret = false
        } finally {
            // 終了ログ
            Log.d(TAG, "end [$ret]")
        }
        return ret
    }

    /**
     * Backward has no request of its own: it calls playbackStartRequest with the Rewind correction
     * parameter.
     */
    private fun entrypoint_backwardPlayer(args: JSONArray, callbackContext: CallbackContext): Boolean {
        var ret: Boolean = false
        val TAG: String = Common_Utils.createLogHeader(Companion.s_ClassName, "ep_backwardPlayer")
//        エントリポイントが呼ばれた、ログ(開始：スレッド名)
        Log.d(TAG, "start - [${Thread.currentThread().name}]")
        val apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.BackwardPlayer

        try {

            // 初期化チェック
            ret = errorCheck_Init(apiInfo, callbackContext)
            if (!ret) {
                return false
            }

            // 引数個数チェック
            ret = errorCheck_DataLength(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            //引数型チェック
            ret = errorCheck_DataType(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            // 引数取得
            // 引数個数チェック(0) は、引数型チェック内で確認済み
            val arg: JSONObject = args.get(0) as JSONObject
            // argumentCheckで、JSONの格納値チェックを実施
            val pJson = VideoPlayer_ArgumentCheck.argumentCheck(arg, apiInfo, callbackContext)
            ret = pJson.first
            if(!ret){
                return false
            }
            val arrayJson = pJson.second
            val targetGUID: String = arrayJson["target"] as String
            // 対象となるController(・・・簡易版)
            val target_controller: TargetController?
            target_controller = errorCheck_GetTargetController(targetGUID, apiInfo, callbackContext)
            if(target_controller == null){
                ret = false
                return false
            }

            // コルーチン定義
            CoroutineScope(Dispatchers.Default).async {

                //コルーチン内処理
                try {


                    // 非同期処理完了返却・・・成功レスポンス
                    callbackContext.success()
                    // Rewind is the only thing that sets this apart from forward; success() is
                    // sent before the request runs.
                    target_controller.playbackStartRequest(callbackContext, apiInfo, VideoPlayer_MediaController.PlayerTimeCorrectionParam.Rewind)
                    return@async
                } catch (ex: Exception) {
                    //コルーチン内処理失敗
                }
            }

            //成功
            ret = true

        } catch (ex: Exception) {
            // Exceptionハンドリング・・・ログ(Exception)
            Log.e(TAG, "Exception : $ex")
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    ex.toString()
                )
            )
            ret = false
        } finally {
            // 終了ログ
            Log.d(TAG, "end [$ret]")
        }
        return ret
    }

    /**
     * Forward shares playbackStartRequest with backward and passes FastForward instead of Rewind.
     */
    private fun entrypoint_forwardPlayer(args: JSONArray, callbackContext: CallbackContext): Boolean {
        var ret: Boolean = false
        val TAG: String = Common_Utils.createLogHeader(Companion.s_ClassName, "ep_forwardPlayer")
//        エントリポイントが呼ばれた、ログ(開始：スレッド名)
        Log.d(TAG, "start - [${Thread.currentThread().name}]")
        val apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.ForwardPlayer

        try {

            // 初期化チェック
            ret = errorCheck_Init(apiInfo, callbackContext)
            if (!ret) {
                return false
            }

            // 引数個数チェック
            ret = errorCheck_DataLength(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            //引数型チェック
            ret = errorCheck_DataType(args, apiInfo, callbackContext)
            if(!ret){
                return false
            }

            // 引数取得
            // 引数個数チェック(0) は、引数型チェック内で確認済み
            val arg: JSONObject = args.get(0) as JSONObject
            // argumentCheckで、JSONの格納値チェックを実施
            val pJson = VideoPlayer_ArgumentCheck.argumentCheck(arg, apiInfo, callbackContext)
            ret = pJson.first
            if(!ret){
                return false
            }
            val arrayJson = pJson.second
            val targetGUID: String = arrayJson["target"] as String
            // 対象となるController(・・・簡易版)
            val target_controller: TargetController?
            target_controller = errorCheck_GetTargetController(targetGUID, apiInfo, callbackContext)
            if(target_controller == null){
                ret = false
                return false
            }

            // コルーチン定義
            CoroutineScope(Dispatchers.Default).async {

                //コルーチン内処理
                try {


                    // 非同期処理完了返却・・・成功レスポンス
                    callbackContext.success()
                    // success() is sent before the request runs, as in the other entry points.
                    target_controller.playbackStartRequest(callbackContext, apiInfo, VideoPlayer_MediaController.PlayerTimeCorrectionParam.FastForward)
                    return@async
                } catch (ex: Exception) {
                    //コルーチン内処理失敗
                }
            }

            //成功
            ret = true

        } catch (ex: Exception) {
            // Exceptionハンドリング・・・ログ(Exception)
            Log.e(TAG, "Exception : $ex")
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    ex.toString()
                )
            )
            ret = false
        } finally {
            // 終了ログ
            Log.d(TAG, "end [$ret]")
        }
        return ret
    }

}
