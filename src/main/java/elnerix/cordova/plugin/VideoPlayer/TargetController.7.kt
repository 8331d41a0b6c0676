package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.cordova.CallbackContext
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

/**
 * Routes each call to the video or camera player chosen by m_playerType. The two mutexes act as
 * gates: this class only waits on them by acquiring and releasing, and never holds them while
 * doing work.
 */
class TargetController()
{
    enum class StartUpStatus
    {
        run,
        booting,
        error,
    }

    enum class PlayerType
    {
        Video,
        Camera,
    }

    companion object
    {
        /** クラス名 */
        private val s_ClassName: String = TargetController::class.java.name

    }

    /**
     * ビデオプレーヤ
     */
    val m_videoPlayer: VideoPlayer

    /**
     * カメラプレーヤ
     */
    val m_cameraPlayer: CameraPlayer

    /**
     * プレーヤタイプ
     */
    var m_playerType: PlayerType

    /**
     * 再生可能同期用ロック
     */
    val m_startWaitLock: Mutex = Mutex()

    /**
     * viewが生成されるのを待つロック
     */
    val m_startViewWaitLock: Mutex = Mutex()

    /**
     *　停止処理(メインスレッド)
     */
    fun close(playerOnly: Boolean = false): Deferred<Boolean>
    {
        // Runs on the main dispatcher in a fresh scope, so the caller must await the Deferred to
        // know that closing has finished. The result is true on every path.
        return CoroutineScope(Dispatchers.Main).async {
            if (m_playerType == PlayerType.Video)
            {
                //ビデオ再生

                if (true == playerOnly)
                {
                    //再生の停止だけの場合はプレーヤだけを消す
                    m_videoPlayer.close(true).await()
                }
                else
                {
                    //全て停止する
                    m_videoPlayer.close().await()
                }

                return@async true
            }

            if (m_playerType == PlayerType.Camera)
            {
                //カメラ再生

                if (true == playerOnly)
                {
                    //再生の停止だけの場合はプレーヤだけを消す
                    m_cameraPlayer.close(true, this@TargetController).await()
                }
                else
                {
                    //全て停止する
                    m_cameraPlayer.close(false, this@TargetController).await()
                }

                return@async true
            }

            true
        }
    }

    /**
     *　プレーヤ開始状態確認
     *
     * @param callbackContext ネイティブ⇒cordovaチャネル
     * @param apiInfo カメラAPI情報
     *
     * @return プレーヤ状態
     */
    public suspend fun isPlayerStart(callbackContext: CallbackContext?, apiInfo: APIInfo?, isSendCallback:Boolean = true): Boolean
    {
        //関数名
        val method = Common_Utils.createLogHeader(s_ClassName, "isPlayerStart")

        //プレーヤが起動中か?
        if (m_startWaitLock.isLocked)
        {
            //待機する
            Log.d(method, "start - [${Thread.currentThread().name}] waiting...")
            // Taking and at once releasing the lock only waits for the current holder to finish
            // starting, and nothing stays held afterwards. If the lock was freed after the
            // isLocked check, this passes straight through.
            m_startWaitLock.withLock{}
            Log.d(method, "start waiting...end")
        }

        if (m_playerType == PlayerType.Video)
        {
            //ビデオ再生

            //プレーヤが開始済みか確認する
            if (!m_videoPlayer.isStart())
            {
                // False is still returned when no error is sent, either because isSendCallback is
                // false or because callbackContext or apiInfo is null.
                if (true == isSendCallback)
                {
                    if ((null != callbackContext) && (null != apiInfo))
                    {
                        //プレーヤが開始されていない
                        callbackContext.error(Common_Utils.createCordovaCallbackResponce(
                            ErrorCode.Internal,
                            apiInfo,
                            "プレーヤがまだ起動していません"
                        ))
                    }
                }
                return false
            }
        }
        else if (m_playerType == PlayerType.Camera)
        {
            //開始待ち

            //プレーヤが開始済みか確認する
            if (!m_cameraPlayer.cameraStartUpWait().await())
            {
                if (true == isSendCallback)
                {
                    if ((null != callbackContext) && (null != apiInfo))
                    {
                        //プレーヤが開始されていない
                        callbackContext.error(
                            Common_Utils.createCordovaCallbackResponce(
                            ErrorCode.Internal,
                            apiInfo,
                            "プレーヤがまだ起動していません"
                        ))
                    }
                }
                return false
            }
        }

        return true
    }


    /**
     *　プレーヤ状態
     *
     * @return プレーヤ状態
     */
    public fun playerStartCheck(): StartUpStatus
    {
        // While the start lock is held the status is booting, whatever either player reports.
        if (m_startWaitLock.isLocked)
        {
            //再生準備中
            return TargetController.StartUpStatus.booting
        }

        //プレーヤチェック
        if (m_playerType == TargetController.PlayerType.Video)
        {
            //ビデオプレーヤ
            val videoPlayer: ExoPlayerController? = m_videoPlayer.m_player
            // A video player that has not been created yet counts as booting, not as an error.
            if (null != videoPlayer)
            {
                //起動状態
                return videoPlayer.m_startUpStatus
            }
            else
            {
                //再生準備中
                return TargetController.StartUpStatus.booting
            }
        }
        else if (m_playerType == TargetController.PlayerType.Camera)
        {
            //カメラの状態

            val cameraState: CameraPlayer.CameraState = m_cameraPlayer.m_cameraState
            // Restart and Retry report run, so a recovering camera shows as running. StartUp,
            // StartUpdate and Idle report booting.
            when(cameraState)
            {
                CameraPlayer.CameraState.Run ->
                    return TargetController.StartUpStatus.run
                CameraPlayer.CameraState.StartUp ->
                    return TargetController.StartUpStatus.booting
                CameraPlayer.CameraState.Restart ->
                    return TargetController.StartUpStatus.run
                CameraPlayer.CameraState.StartUpdate ->
                    return TargetController.StartUpStatus.booting
                CameraPlayer.CameraState.Retry ->
                    return TargetController.StartUpStatus.run
                CameraPlayer.CameraState.Idle ->
                    return TargetController.StartUpStatus.booting
                CameraPlayer.CameraState.Error ->
                    return TargetController.StartUpStatus.error
            }
        }

        return StartUpStatus.error
    }

    /**
     *　プレーヤ終了可能状態確認
     *
     * @param callbackContext ネイティブ⇒cordovaチャネル
     * @param apiInfo カメラAPI情報
     *
     * @return 終了可能状態
     */
    public suspend fun canPlayerExit(callbackContext: CallbackContext, apiInfo: APIInfo): Boolean
    {
        //関数名
        val method = Common_Utils.createLogHeader(s_ClassName, "canPlayerExit")

        //プレーヤが起動中か?
        if (m_startWaitLock.isLocked)
        {
            //待機する
            Log.d(method, "start - [${Thread.currentThread().name}] waiting...")
            m_startWaitLock.withLock{}
            Log.d(method, "start waiting...end")
        }

        if (m_playerType == PlayerType.Video)
        {
            //ビデオ再生

            //プレーヤが開始済みか確認する
            if (!m_videoPlayer.isStart())
            {
                //プレーヤが開始されていない
                callbackContext.error(Common_Utils.createCordovaCallbackResponce(
                    ErrorCode.Internal,
                    apiInfo,
                    "プレーヤがまだ起動していません")
                )
                return false
            }
        }
        else if (m_playerType == PlayerType.Camera)
        {
            //カメラ再生

            //プレーヤが終了可能か確認する
            if (!m_cameraPlayer.canCameraExit().await())
            {
                //プレーヤが開始されていない
                callbackContext.error(Common_Utils.createCordovaCallbackResponce(
                    ErrorCode.Internal,
                    apiInfo,
                    "プレーヤがまだ起動していません")
                )
                return false
            }
        }
        return true
    }

    /**
     *　ビューの表示を行うための準備完了通知を待つ
     */
    public suspend fun viewStartWait()
    {
        //関数名
        val method = Common_Utils.createLogHeader(s_ClassName, "viewStartWait")

        //プレーヤが起動中か?
        if (m_startWaitLock.isLocked)
        {
            //待機する
            Log.d(method, "start - [${Thread.currentThread().name}] waiting...")
            m_startWaitLock.withLock{}
            Log.d(method, "start waiting...end")
        }
    }

    /**
     *　初回setting等でのビューの生成処理を行うための準備完了通知を待つ
     */
    public suspend fun initViewStartWait()
    {
        //関数名
        val method = Common_Utils.createLogHeader(s_ClassName, "initViewStartWait")

        // This waits on the view lock, which is separate from the start lock that viewStartWait
        // waits on.
        if (m_startViewWaitLock.isLocked)
        {
            //待機する
            Log.d(method, "start - [${Thread.currentThread().name}] init view waiting...")
            m_startViewWaitLock.withLock{}
            Log.d(method, "start init view waiting...end")
        }
    }

    public fun isViewStartWait(): Boolean
    {
        return m_startWaitLock.isLocked
    }

    /**
     * ビューの生成を待つ(ブロッキング)
     */
    @Throws(InterruptedException::class)
    public fun viewCreateWait()
    {
        // Blocks the calling thread, not only a coroutine, until the view lock is free. When the
        // lock is not held it returns at once.
        runBlocking {
            if (m_startViewWaitLock.isLocked)
            {
                m_startViewWaitLock.withLock {}
            }
        }
    }
}
