package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Context
import java.util.Timer
import kotlinx.coroutines.sync.Mutex
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaWebView

/**
 * Both players are always created, whatever m_playerType holds. Properties initialize in
 * declaration order, and ViewController receives this before m_canvasController and the later
 * fields are set, so its constructor must not read them.
 */
class TargetController(
    _id: String,
    _context: Context,
    _activity: Activity,
    _webView: CordovaWebView,
    _cordovaInterface: CordovaInterface,
    _pluginParent: VideoPlayer_CordovaEntryPoint
) {
    companion object {
        private val s_ClassName: String = TargetController::class.java.name
    }

    enum class PlayerType {
        Video, Camera
    }

    val m_id: String = _id
    private val m_context: Context = _context
    private val m_activity: Activity = _activity
    internal val m_webView: CordovaWebView = _webView

    /**
     * 動画プレーヤー
     */
    val m_videoPlayer: VideoPlayer = VideoPlayer(_id, _context, _activity, _webView)

    /**
     * カメラプレーヤー
     */
    val m_cameraPlayer: CameraPlayer = CameraPlayer(_id, _context, _activity, _webView, _cordovaInterface, _pluginParent)


    /**
     * プレーヤービュー
     */
    val m_viewController: ViewController = ViewController(_id, _context, _activity, _webView, this)

    /**
     * Canvas コントローラー
     */
    val m_canvasController: CanvasController = CanvasController(_id, _context, _activity, _webView)


    /**
     * Seekbar update timer
     */
    private var m_seekbarUpdateTimer: Timer? = null


    /**
     * トラッキング コントローラー
     */
    var m_trackingController: Any? = null

    /**
     * 再生種別 : 動画または端末カメラ
     */
    var m_playerType: PlayerType = PlayerType.Video


    /**
     * Player 開始同期
     */
    val m_startWaitLock: Mutex = Mutex()

    /**
     * Player View 開始同期
     */
    val m_startViewWaitLock: Mutex = Mutex()


    /**
     * ダイジェストの速度
     */
    var m_slow_play_rate = 0.5
    /**
     * Playback rate multipliers: at 2.0 a 10 s clip plays in 5 s, and at the slow 0.5 rate it
     * takes 20 s.
     */
    var m_fast_play_rate = 2.0

    /**
     * フルスクリーン表示
     */
    private var m_fullscreenTargetIndex = 0
    private var m_fullscreenPlayTime = 0.0
    private var m_fullscreenParams: Map<String, Any> = mutableMapOf()

    enum class DigestType {
        none, digest, loopOne, loopAll
    }
    private var m_fullscreenDigestType = DigestType.none

    /**
     * Fullscreen keeps its own pair of rates. They start at the same values as m_fast_play_rate
     * and m_slow_play_rate, so changing one pair leaves the other untouched.
     */
    private var m_fullscreen_fastPlayRate = 2.0
    private var m_fullscreen_slowPlayRate = 0.5

    private var m_fullscreenUsePlayTime = false
    private var m_fullscreenStopWatchStartTime = 0.0

    /**
     * errorCode defaults to Internal. The message is the API's Japanese name followed by "failed".
     */
    fun sendError(callbackContext: CallbackContext, apiInfo: VideoPlayer_Content.APIInfo, errorCode: VideoPlayer_Content.ErrorCode = VideoPlayer_Content.ErrorCode.Internal) {
        callbackContext.error (
            Common_Utils.createCordovaCallbackResponce( errorCode, apiInfo, "${apiInfo.japanese} に失敗しました" )
        )
    }

}
