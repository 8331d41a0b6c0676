package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class TargetController {
    companion object {
        val s_ClassName: String = TargetController::class.java.name
    }

    enum class DigestType {
        none,
        digest,
        loopOne,
        loopAll,
    }
    var m_fullscreenUsePlayTime = false // Play時にplayTimeを使用するか否か
    var m_fullscreenPlayTime = 0.0  // playTime再生用のパラメータ
    var m_fullscreenTargetIndex = 0 // 再生対象のターゲットインデックス - 全画面再生用 (ダイジェスト再生用)
    var m_fullscreenDigestType = DigestType.none

    var m_fullscreenParams : Map<String, Any> = mutableMapOf<String, Any>() // 全画面再生用のパラメータ群
    var m_fullscreenStopWatchStartTime: Double = 0.0    // ストップウォッチの開始時間を保持

    var m_fullscreen_fastPlayRate = 1.0 // 全画面再生用のパラメータ - 早送り再生倍率
    var m_fullscreen_slowPlayRate = 1.0 // 全画面再生用のパラメータ - スロー再生倍率

    // __/\______________________________________________________________________
    // __/\_カメラの初期化処理関係_________________________________________________
    enum class PlayerType { // 再生するプレイヤー種類用Enum
        Video,
        Camera,
    }

    // 排他制御用のミューテックス
    val m_startWaitLock = Mutex()
    val m_startViewWaitLock = Mutex()

    // カメラ初期化
    // 戻り値 : true処理成功   false : 処理失敗
    fun initView_Camera(
            callbackInterface: ApiCallbackInterface,
            x: Double,
            y: Double,
            w: Double,
            h: Double,
            options: Map<String, Any>?,
    ): Boolean {

        val isResultOK = Ref.BooleanRef();
        val s = Common_Utils.createLogHeader(s_ClassName, "initView_Camera")
        Log.d(s, "start - ["+Thread.currentThread().getName()+"]")

        try {

            // **************************************************************
            // 初期化処理はバックグランド実行とする
            CoroutineScope(Dispatchers.Default).launch {

                // 初期化処理をメインスレッドで非同期に実行する
                fun initViewAsync(
                        callbackInterface: ApiCallbackInterface,
                        x: Double,
                        y: Double,
                        w: Double,
                        h: Double,
                        displayDescription: Map<String, Any>?,
                        previewX: Double,
                        previewY: Double,
                        previewW: Double,
                        previewH: Double,
                        isResultOK: Ref.BooleanRef, // 実行結果、OKか否か
                ): Deferred<Boolean> {return CoroutineScope(Dispatchers.Main).async {initView(this@TargetController,
                    callbackInterface, x, y, w, h, displayDescription, previewX, previewY, previewW, previewH, isResultOK)} }

                val s = Common_Utils.createLogHeader(s_ClassName, "initView_Camera_in_CoroutineScope.launch")
                Log.d(s, "start - ["+Thread.currentThread().getName()+"]")

                // 本体
                m_playerType = PlayerType.Camera    // プレイヤータイプをカメラにセットしておく

                // Lock order is m_startWaitLock, then m_startViewWaitLock, then the edit-player
                // lock; all stay held until the Main-thread initView finishes, and the finally
                // block releases them.
                this@TargetController.m_startWaitLock.lock()
                this@TargetController.m_startViewWaitLock.lock()
                m_canvasController.lockEditPlayer()  // 初期化終了までロックする

                try {

                    // The preview rectangle is given the same x, y, w, h as the view itself.
                    val inv = initViewAsync(
                        callbackInterface,
                        x,
                        y,
                        w,
                        h,
                        options,
                        x,
                        y,
                        w,
                        h,
                        isResultOK
                    )
                    // Suspends this Default-dispatcher coroutine without blocking it while
                    // initView runs on the Main thread.
                    val result = inv.await()

                    isResultOK.element = result
                    if (!isResultOK.element) {
                        Log.e(s, "initView error")
                        // Reported through the callback because the caller has already received
                        // its return value.
                        callbackInterface.onError(VideoPlayer_Content.ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
                    } else {
                        isResultOK.element = true
                    }

                } catch (e: java.lang.Exception) {
                    Log.e(s, "Exception : ${e}")
                    callbackInterface.onError(
                        VideoPlayer_Content.ErrorCode.Exception,
                        "" + e.toString()
                    )
                }finally {
                    m_canvasController.unlockEditPlayer()    // UIThreadでロックしてた状態を解除
                    this@TargetController.m_startWaitLock.unlock()

                    // Unlocking a Mutex that is not locked throws IllegalStateException, so
                    // m_startViewWaitLock is released only if it is still held.
                    if (false == this@TargetController.m_startViewWaitLock.isLocked) {

                    }else{
                        this@TargetController.m_startViewWaitLock.unlock()
                    }
                    Log.d(s, "end")
                }

            }

            // Set as soon as the coroutine is launched, so the returned true only means the
            // background start was scheduled; the initView outcome arrives later through
            // callbackInterface.onError.
            isResultOK.element = true

            // **************************************************************
            // 本体 - ここまで

        } catch (e: java.lang.Exception) {
            Log.e(s, "Exception : ${e}")
            isResultOK.element = false
        } finally {
            Log.d(s, "end [${isResultOK.element}]")
        }

        return isResultOK.element // ここはフラグが戻り次第先に戻る
    }

    // __/\___m_fullscreenParamsからのgetter ___________________________________

    // 全画面再生用のパラメータ群「list」のgetter
    fun getFullscreenList(index: Int, name: String): String? {

        var returnVal : String? = null

        val obj = this.m_fullscreenParams.get("list")
        if (obj != null) {
            val objList = obj as List<Any>
            // An index at or past the end gives null instead of throwing.
            if (index < objList.count()) {

                val listObj = objList[index] as Map<String, Any?>
                val listObj2 = listObj[name]
                if (listObj2 != null) {
                    // The value stored under name must be a String, or the cast throws
                    // ClassCastException.
                    returnVal = listObj2 as String?
                }
            }
        }

        return returnVal
    }

    // 全画面再生用のパラメータ群「signature」のgetter
    fun getFullscreenSignature(index: Int): MutableList<Map<String, Any?>>? {

        var returnVal : MutableList<Map<String, Any?>>? = null

        val obj = this.m_fullscreenParams.get("signature")
        if (obj != null) {
            val objList = obj as List<Any?>
            if (index < objList.count()) {
                // The entry at index may itself be null, which is returned as null.
                returnVal = objList[index] as MutableList<Map<String, Any?>>?
            }
        }

        return returnVal
    }

    // 全画面再生用のパラメータ群「list」のサイズ取得
    fun getFullscreenListSize(): Int {

        var returnVal = 0

        val obj = this.m_fullscreenParams.get("list")
        if (obj != null) {
            val objList = obj as List<Any>
            // When "list" is missing the size stays 0, so a loop up to this size reads nothing.
            returnVal = objList.count()
        }

        return returnVal
    }

}
