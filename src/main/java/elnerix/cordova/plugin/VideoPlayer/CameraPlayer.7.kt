/*
 * Rebuilds the camera2 capture session for a player that can show a preview on a TextureView, feed
 * an ImageReader surface while streaming over RTMP, and feed a MediaRecorder surface while
 * recording. reSession calls closeSession and gathers output surfaces from the streaming,
 * recording and image-view flags plus the requested ReSessionType. It then builds one
 * TEMPLATE_RECORD request that targets all of those surfaces and asks the CameraDevice to create a
 * session asynchronously. The StateCallback stores the new session, starts the repeating request
 * and calls startVideo. Exceptions are reported through sendError according to the type and move
 * m_cameraState to Error, while a failed configuration goes to retry.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp

/**
 * Implements ConnectCheckerRtmp, and the same object owns the camera device, the capture session
 * surfaces and the recording and streaming flags that reSession reads.
 */
class CameraPlayer(
    _activity: Activity,
    _textureView: TextureView,
): ConnectCheckerRtmp
{

    // Class name used for log output.
    companion object {
        /**
         * The fully qualified class name, passed to Common_Utils.createLogHeader so every log line
         * from reSession carries it.
         */
        private val s_ClassName = CameraPlayer::class.java.getName()
    }

    // Camera control-related member variables

    // Camera state processing
    enum class CameraState {
        Idle,           // 停止中
        StartUp,        // 起動中
        StartUpdate,    // 変更起動中
        Run,            // 起動済み(稼働中)
        Retry,          // リトライ処理中
        /**
         * reSession and its onConfigured callback set this state whenever they catch an exception.
         */
        Error,          // エラー遷移
        Restart,        // 再起動遷移
    }

    // Camera state
    private var m_cameraState: CameraState? = null

    // Delayed processing execution Handler for camera processing
    internal var m_backgroundHandler: android.os.Handler? = null
    // Camera device information for device operation
    internal var m_cameraDevice: CameraDevice? = null
    // Surface for screen output
    private var m_viewSurface: Surface? = null
    // Picture data output processing
    private var m_ImageReader: ImageReader? = null

    // Image height
    private var m_bufferSizeH = 0
    // Image width
    private var m_bufferSizeW = 0

    // Activity for camera operation
    private val m_activity: Activity = _activity
    // Use TextureView for display
    private val m_textureView: TextureView = _textureView

    // Capture request settings
    private var m_previewRequestBuilder: CaptureRequest.Builder? = null

    // ImageView for image display
    private val m_ImageView: ImageView

    // ImageView display flag
    private var m_isImageViewShow: Boolean = false

    // RTMP streaming flag
    private var m_isRTMPStreaming: Boolean = false

    // For MediaRecorder
    internal var m_mediaRecorder: MediaRecorder? = null
    // While true, reSession pauses the recorder before rebuilding the session, adds its surface as
    // an output, and resumes it in onConfigured.
    private var m_isRecording: Boolean = false


    // Executing re-created processing of captureSession
    enum class ReSessionType{
        /**
         * The name is used as it stands; the value also picks which error sender sendError calls
         * and whether onConfigured calls startVideo.
         */
        Recodeing,      // 録画処理中
        RTMP,           // RTMP処理中
        Update,         // カメラ設定更新処理中
        Start,          // カメラ起動処理中
        /**
         * With None, sendError reports nothing and onConfigured stops after starting the repeating
         * request.
         */
        None,           // 処理外
    }

    /**
     * captureSession再作成処理
     */
    fun reSession(type: ReSessionType ):Boolean {

        // A true result only means that session creation was requested without an exception,
        // because the session itself arrives later in the callback.
        var result = false

        // log header
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "reSession")

        Log.d(logHeader, "start - [" + Thread.currentThread().name + "] " +
                "type [" + type.name + "]")

        try {

            // Sessionを閉じる
            closeSession()

            // If there is no camera device, the method returns false after the old session is
            // already closed; no error is sent, but the finally block still logs the result.
            val cameraDevice = m_cameraDevice ?: return false

            // captureRequestへの登録設定
            val surfaceList = mutableListOf<Surface>()


            // 通常用のPreview用Surfaceの設定
            val surfaceTexture = m_textureView.surfaceTexture
            // Set default buffer size
            surfaceTexture?.setDefaultBufferSize( m_bufferSizeW, m_bufferSizeH)

            // SurfaceTextureは再利用すると不安定なので破棄
            if (null != m_viewSurface) {
                // The old preview surface is released and cleared so that each session gets a
                // fresh Surface on the SurfaceTexture.
                m_viewSurface?.release()
                setM_viewSurface(null)
            }

            // RTMP中はImageReaderのSurfaceを追加
            if (m_isRTMPStreaming || type == ReSessionType.RTMP) {
                // Adds the ImageReader surface when streaming is active or when this call starts
                // RTMP; if m_ImageReader is null, no surface is added.
                m_ImageReader?.let { imageReader ->
                    val surface = imageReader.surface
                    surfaceList.add(surface)
                }
            }

            // 映し出す場合処理する
            if (m_isImageViewShow) {

                // RTMP中はTextureViewを非表示にしてImageViewを表示
                if (m_isRTMPStreaming || type == ReSessionType.RTMP) {
                    // TextureViewは非表示
                    m_textureView.visibility = View.INVISIBLE
                    // Imageviewは表示
                    m_ImageView.visibility = View.VISIBLE
                } else {
                    // Preview用のSurfaceを設定
                    val surface = Surface(surfaceTexture)
                    // A preview surface is created only when not streaming. For example, with the
                    // image view shown and type RTMP, the list holds only the ImageReader surface,
                    // and the recorder surface too when recording.
                    surfaceList.add(surface)
                    m_viewSurface = surface
                }
            } else {
                // Preview用のSurfaceを設定
                // 通常のOutputSurface設定を実施
                val surface = Surface(surfaceTexture)
                surfaceList.add(surface)
                // Without the image view, the preview surface is always added, so type RTMP gives
                // the ImageReader surface followed by the preview surface.
                m_viewSurface = surface
            }

            // 録画中の場合は録画を一時停止
            if (m_isRecording && m_mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Pause needs API 24 (N), so on older devices the recorder keeps running while the
                // session is rebuilt.
                m_mediaRecorder!!.pause()
            }

            // 録画の場合処理
            if (m_isRecording || type == ReSessionType.Recodeing) {
                // The recorder surface is included when recording is already active or when this
                // call starts recording.
                m_mediaRecorder?.let { mediaRecorder ->
                    val surface = mediaRecorder.surface
                    surfaceList.add(surface)
                }
            }

            // CaptureRequest
            val builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            // Kept in a field and also captured by the callback, which adds the focus and crop
            // settings only after the session is configured.
            m_previewRequestBuilder = builder

            // captureRequestに出力先Surfaceを設定
            for(surface in surfaceList){
                // The same surfaceList becomes the session outputs below, so every request target
                // is also one of the session's outputs.
                builder.addTarget(surface)
            }

            // 関数内でのみ参照する変数はローカル変数として扱う
            // クロップ範囲の取得
            var sensorRect = getCropRegion()

            // CameraCaptureSessionの生成結果通知
            val callback = object : CameraCaptureSession.StateCallback() {

                // 生成完了通知(OK)
                override fun onConfigured(captureSession: CameraCaptureSession) {

                    // disposeチェック
                    if(isDisposedSession()){
                        // A disposed player ignores the new session, and m_captureSession is not
                        // assigned.
                        return
                    }

                    Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
                    try {
                        m_captureSession = captureSession

                        // 録画中の場合は録画を再開
                        if (m_isRecording && m_mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // This matches the earlier pause and uses the same API-level
                            // condition.
                            m_mediaRecorder!!.resume()
                        }

                        // フォーカス処理
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                        // sensorRect was read before the session was created, so the crop region
                        // is the one in effect when reSession was called.
                        builder.set(CaptureRequest.SCALER_CROP_REGION, sensorRect)
                        // セッション開始
                        captureSession.setRepeatingRequest(builder.build(), null, m_backgroundHandler)

                        prepareVideo(m_rtmpCamera)

                        // Start and RTMP call startVideo, and so do Update and Recodeing; only
                        // None skips it.
                        when(type){
                            CameraPlayer.ReSessionType.Start,CameraPlayer.ReSessionType.RTMP -> {
                                startVideo()
                            }
                            CameraPlayer.ReSessionType.Update,CameraPlayer.ReSessionType.Recodeing -> {
                                startVideo()
                            }
                            CameraPlayer.ReSessionType.None -> {}
                        }

                    } catch (e: Exception) {

                        // 失敗時はエラーを通知
                        val detail = e.toString()
                        Log.e(logHeader, "Exception : ${detail}")
                        // Errors raised inside the callback are reported with the same type as the
                        // reSession call that created it.
                        sendError(type, VideoPlayer_Content.ErrorCode.Exception, detail)

                        // エラー状態に遷移
                        m_cameraState = CameraState.Error
                    }
                    Log.d(logHeader, "end - [" + Thread.currentThread().name + "]" )
                }

                // 生成失敗通知(NG)
                override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                    // No error is sent here; retry receives a reason string such as
                    // "onConfigureFailed:RTMP".
                    Log.e(logHeader, "start - [" + Thread.currentThread().name + "]" )
                    // リトライ処理実行
                    retry("onConfigureFailed:" + type.name)
                    Log.e(logHeader, "end - [" + Thread.currentThread().name + "]" )
                }
            }

            // CameraCaptureSession生成
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API28以降はSessionConfigurationを使う
                // SessionConfiguration
                val sessionConfig = SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    surfaceList.map { s -> OutputConfiguration(s) },
                    m_activity.mainExecutor,
                    callback)

                // SessionConfiguration
                cameraDevice.createCaptureSession(sessionConfig)

            }else{

                // API28未満
                cameraDevice.createCaptureSession(
                    surfaceList.toList(),
                    callback,

                    // 並行処理バックグラウンドHandler
                    m_backgroundHandler,
                )
            }

            // Both API branches only submit the creation request, and the result is then delivered
            // to callback.
            result = true
        }
        catch (e: Exception)
        {
            // Any exception during setup reports the error for this type and moves the camera
            // state to Error.
            result = false
            // 例外メッセージログ出力
            val detail = e.toString()
            Log.e(logHeader, "Exception : ${detail}")
            // 失敗時はエラーを通知
            sendError(type, VideoPlayer_Content.ErrorCode.Exception, detail)
            // エラー状態に遷移
            m_cameraState = CameraState.Error
        }
        finally{
            // log footer
            Log.d(logHeader, "end result[" + result + "]" )
        }

        return result
    }

    // ReSessionTypeに応じたエラー通知
    fun sendError(type: ReSessionType, code: VideoPlayer_Content.ErrorCode, detail: String) {

        // RTMPの場合
        if(ReSessionType.RTMP == type){
            // Each type maps to one sender, and None matches no branch, so no error is reported
            // for it.
            sendRTMPError(code, detail)
        }
        // 録画の場合
        else if(ReSessionType.Recodeing == type){
            sendStartRecodingError(code, detail)
        }
        // カメラ設定更新の場合
        else if (ReSessionType.Update == type){
            sendChangeCameraOptionError(code, detail)
        }
        // カメラ起動の場合
        else if (ReSessionType.Start == type){
            sendInitCameraDeviceError(code, detail)
        }
    }
}
