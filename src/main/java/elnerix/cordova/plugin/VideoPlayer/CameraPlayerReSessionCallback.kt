/*
 * Restarts the camera preview on a newly configured capture session and reports the result to the
 * player. onConfigured takes the player's open/close lock with a 2500 ms limit and checks that the
 * camera device has not changed since this callback was built. It then installs the session,
 * reapplies auto control mode and any crop region, starts a repeating request, resumes recording
 * and sends the success event that matches the ReSessionType. A failure reports an error and sets
 * the player state to Error. The lock is released after success or after a CameraAccessException.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import elnerix.cordova.plugin.VideoPlayer.CameraPlayer.ReSessionType

/**
 * cameraDevice is the device this session was created for; onConfigured compares it with the
 * player's current device to drop sessions from a camera that was reopened in the meantime.
 */
class CameraPlayerReSessionCallback(
    private val player: CameraPlayer,
    private val headerString: String,
    private val type: ReSessionType,
    private val cameraDevice: CameraDevice,
    private val previewRequestBuilder: CaptureRequest.Builder,
    private val cropRegion: Ref.ObjectRef<Rect>
) : CameraCaptureSession.StateCallback() {

    override fun onConfigured(session: CameraCaptureSession) {
        Log.d("onConfigured", "start - ["+Thread.currentThread().name+"]")
        // If the wait runs past 2500 ms the lock was never acquired, so this path returns without
        // releasing it.
        if (!this.player.m_cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
            Log.e(headerString, "error : " + "プレビューセッション起動でタイムアウト")
            this.player.sendError(this.type, VideoPlayer_Content.ErrorCode.Internal, "プレビューセッション起動でタイムアウト")
            this.player.m_cameraState = CameraPlayer.CameraState.Error
            return
        }
        // The player has closed or replaced the device, so the session is not used; the lock is
        // released before returning and the camera state is left unchanged.
        if (this.player.m_cameraDevice != this.cameraDevice || this.player.m_cameraDevice == null) {
            Log.d(headerString, "Error : " + "カメラ再起動を検出")
            this.player.sendError(this.type, VideoPlayer_Content.ErrorCode.Internal, "カメラ再起動を検出")
            this.player.m_cameraOpenCloseLock.release()
            return
        }

        try {

            // 新セッションをプレイヤーにセット
            this.player.m_cameraCaptureSession = session

            // Frames go to the ImageReader listener on the background handler while streaming, or
            // when this session is being built for RTMP.
            if(this.player.m_isRTMPStreaming || this.type == ReSessionType.RTMP) {
                this.player.m_ImageReader?.setOnImageAvailableListener(this.player.mOnImageAvailableListener, this.player.m_backgroundHandler)
            }

            // ズーム／フォーカスの状態をリクエストへセット
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
            // When the crop region is null, SCALER_CROP_REGION keeps whatever value the builder
            // already holds.
            this.cropRegion.element?.let {
                this.previewRequestBuilder[CaptureRequest.SCALER_CROP_REGION] = it
            }

            // Passed as a mutable reference to the capture callback, starting as true.
            val isFirstFrame = Ref.BooleanRef()
            isFirstFrame.element = true

            // 新セッションを用いたリクエストを開始
            this.player.m_cameraCaptureSession?.let {

                val request = this.previewRequestBuilder.build()
                it.setRepeatingRequest(
                    request,
                    ReSessionOnConfiguredCaptureCallback(
                        isFirstFrame,
                        this.player,
                        this.type
                    ),
                    this.player.m_backgroundHandler
                )
            }

            // レコーディング再開
            if(this.player.m_isRecording) {
                this.player.m_mediaRecorder?.let {
                    // MediaRecorder.resume exists only from API 24 (N); on older versions the
                    // recorder is left as it is.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        it.resume()
                    }
                }
            }

            this.player.m_isCameraStartUp = true

            // ReSessionType.None sends no success event, for example after
            // recordingEndObservationTimerTaskRun suspends recording.
            if(this.type==ReSessionType.RTMP) {
                this.player.sendStartRTMPSuccess()
            } else if(this.type==ReSessionType.Recodeing) {
                this.player.sendStartRecodingSuccess()
            } else if(this.type==ReSessionType.Update) {
                this.player.sendChangeCameraOptionSuccess()
            } else if(this.type==ReSessionType.Start) {
                this.player.sendInitCameraDeviceSuccess()
            }
            if (this.player.m_retryCount > 0) {
                Log.d(headerString, "retry success")
            }
            // A successful configure clears the retry count.
            this.player.m_retryCount = 0
            this.player.m_cameraState = CameraPlayer.CameraState.Run

        } catch (e: CameraAccessException) {
            val exceptionString: String = e.toString()
            Log.e(headerString, "Exception : $exceptionString")
            this.player.sendError(this.type, VideoPlayer_Content.ErrorCode.Exception, exceptionString)
            this.player.m_cameraState = CameraPlayer.CameraState.Error
        }

        // Reached after success or after a CameraAccessException, and releases the lock taken
        // above.
        this.player.m_cameraOpenCloseLock.release()
    }

    /**
     * No lock is held here, because it is acquired only in onConfigured.
     */
    override fun onConfigureFailed(session: CameraCaptureSession) {
        Log.e(headerString, "error : " + "プレビューの生成に失敗しました")
        this.player.sendError(
            type,
            VideoPlayer_Content.ErrorCode.Internal,
            "プレビューの生成に失敗しました"
        )
        this.player.m_cameraState = CameraPlayer.CameraState.Error
    }
}
