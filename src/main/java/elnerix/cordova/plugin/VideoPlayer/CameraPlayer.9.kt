/*
 * Starts local video recording for the Cordova video plugin as a resumable sequence of steps: an
 * optional storage-permission check, building the final and temporary file paths and checking them
 * for name clashes, then creating and starting a MediaRecorder. recordingSteps drives the sequence
 * through m_recordingStep, so a call that stops to wait for a permission answer can be followed by
 * a later call that picks up at the next step. checkDuplicatePhoto must run before
 * createMediaRecorder and sendStartRecodingSuccess, because it is what sets the lateinit path
 * fields they read. Outcomes go to m_startRecordingCallbackInterface, or to sendRTMPError when a
 * check is made for an RTMP call.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import androidx.core.app.ActivityCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import org.apache.cordova.CordovaInterface

import elnerix.cordova.plugin.FileService.FileService
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp

/**
 * Implements ConnectCheckerRtmp, so the same object serves both the recording steps here and the
 * RTMP connection callbacks.
 */
class CameraPlayer : ConnectCheckerRtmp {
    private val s_ClassName = CameraPlayer::class.java.name

    // ==================================================
    // インスタンス

    private lateinit var m_pluginParent : VideoPlayer_CordovaEntryPoint
    private lateinit var m_context : Context
    private lateinit var m_activity : Activity
    private lateinit var m_cordovaInterface: CordovaInterface

    /**
     * Only the value 270 changes behaviour: it selects the rotated orientation-hint branch in
     * createMediaRecorder.
     */
    private var m_cameraBaseOrientation: Int = 0// カメラ基本方向
    /**
     * Passed with m_bufferSizeH to setVideoSize, so the recorded frame matches the preview buffer.
     */
    private var m_bufferSizeW: Int = 0// PreVew用バッファーサイズ
    private var m_bufferSizeH: Int = 0// PreVew用バッファーサイズ
    /**
     * Set only in checkDuplicatePhoto; reading it earlier, as sendStartRecodingSuccess does,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var m_recordingFilePath: String// 録画したファイルのパス
    /**
     * The MediaRecorder writes to this path, not to m_recordingFilePath.
     */
    private lateinit var m_recordingTempFilePath: String// 録画中の一時ファイルのパス
    private lateinit var m_recordingFileName: String// 録画したファイルの名前
    var m_mediaRecorder: MediaRecorder? = null// メディアレコーダー

    private lateinit var mediaRecorder_onErrorListener: MediaRecorder.OnErrorListener// メディアレコーダーエラー発生時のリスナー
    /**
     * Becomes true only in sendStartRecodingSuccess and false in sendStartRecodingError.
     */
    var m_isRecording: Boolean = false// 動画録画状態フラグ
    private lateinit var m_orientation : OrientationInfo// 画面の向き
    private var m_fileService: FileService? = null// ファイルサービス
    private var m_startRecordingCallbackInterface : ApiCallbackInterface? = null// Recodingコールバック
    /**
     * Runs 0 to 3 in recordingSteps; each step bumps it before doing its work, so a repeated call
     * never redoes a finished step.
     */
    private var m_recordingStep: Int = 0// レコーディングステップ

    /**
     * Null or empty means a timestamp-based file name is generated instead.
     */
    private var m_fileName : String? = null// 保存ファイル名

    var m_useCamera = false// カメラを使うか
    var m_useMicrophone = false// マイクを使うか
    var m_savePhoto = false// フォトフォルダに保存するか
    var m_saveAppFolder = false// アプリケーションプライベートフォルダに保存するか
    // ==================================================

    enum class eCameraCallType{Recording,RTMP, Any}
    /**
     * Recodeing is the value passed to reSession when recording with the camera.
     */
    enum class ReSessionType{Recodeing,RTMP,Update,Start,None} // リセッション状態
    /**
     * Wait means a permission request is pending and the caller should stop without treating it as
     * a failure.
     */
    enum class eCheckPermission_Result{Error,Success,Wait} // パーミッションチェック結果

    fun sendStartRecodingError(
        code: VideoPlayer_Content.ErrorCode,
        detail: String,
        isSuspension: Boolean = false,
        suspensionStateCode: String = ""
    ) {
        // Always passes false as the third argument, then clears the recording flag so a later
        // success can be reported again.
        m_startRecordingCallbackInterface?.onError(code,detail,false)
        m_isRecording = false
    }
    fun sendStartRecodingSuccess() {
        // Guards against reporting the start twice; the flag is set before the callback so a
        // re-entrant call also returns here.
        if (m_isRecording) return
        m_isRecording = true
        m_startRecordingCallbackInterface?.onSuccess(VideoPlayer_Content.ErrorCode.Success,"録画起動が完了しました",true,
            Common_Utils.AddtionalCallback_String("filePath", m_recordingFilePath))
        // The timer starts only after the client has been told recording began.
        recordingTimerStart()
    }
    // 書き込み権限チェック
    fun checkPermission_WRITE_EXTERNAL_STORAGE(callType : eCameraCallType = eCameraCallType.Recording) : eCheckPermission_Result
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "checkPermission_WRITE_EXTERNAL_STORAGE")

        // Picks the error reporter by callType, so the same check serves both recording and RTMP
        // flows.
        val sendError = if (callType == eCameraCallType.Recording) {
            ::sendStartRecodingError
        }
        else {
            ::sendRTMPError
        }

        // パーミッションが無い場合
        if (ActivityCompat.checkSelfPermission(m_context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {

            // The result handler is registered before the permission is requested, so the answer
            // is routed to onRequestPermissionResult with the same callType; if registration
            // fails, no request is made.
            if(!m_pluginParent.setPermissionCallback(VideoPlayer_Content.REQUESTCODE_WRITE_EXTERNAL_STORAGE_PERMISSION, { requestCode, grantResults ->
                    this.onRequestPermissionResult(requestCode,grantResults,callType)
                } ))
            {
                Log.e(logHeader, "error : コールバック登録に失敗しました")
                sendError(
                    VideoPlayer_Content.ErrorCode.Internal,
                    "コールバック登録に失敗しました", false,""
                )
                return eCheckPermission_Result.Error
            }
            // The user's answer arrives later through the registered handler, not from this call.
            m_cordovaInterface.requestPermission(
                m_pluginParent,
                VideoPlayer_Content.REQUESTCODE_WRITE_EXTERNAL_STORAGE_PERMISSION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

            return eCheckPermission_Result.Wait
        }

        return eCheckPermission_Result.Success
    }
    // 録画ファイルの重複チェック
    fun checkDuplicatePhoto(callType : eCameraCallType = eCameraCallType.Recording) : Boolean
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "checkDuplicatePhoto")

        val sendError = if (callType == eCameraCallType.Recording) {
            ::sendStartRecodingError
        }
        else {
            ::sendRTMPError
        }

        // fileServiceチェック
        val fileService = m_fileService
        if (fileService == null)
        {
            Log.e(logHeader, "error : fileServiceが非登録")
            sendError(
                VideoPlayer_Content.ErrorCode.Internal,
                "fileServiceが非登録", false, ""
            )
            return false
        }

        // camera フォルダ生成
        val cameraFolder = fileService.getCameraFolder()
        if(!Common_Utils.createDir(cameraFolder)) {
            Log.e(logHeader, "error : cameraフォルダ生成失敗")
            sendError(
                VideoPlayer_Content.ErrorCode.Internal,
                "cameraフォルダ生成失敗", false,""
            )
            return false
        }

        // ファイル名の作成
        val date = Date()
        // Final names use second resolution, so two recordings started in the same second get the
        // same name and are caught by the duplicate checks below.
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
        val nowStr = dateFormat.format(date)
        val packageName = m_activity.application.packageName
        // Temporary names add milliseconds, so temporary paths rarely collide even when final
        // names would.
        val dateFormat_tmp = SimpleDateFormat("yyyyMMdd_HHmmssSSS")
        val nowStr_tmp = dateFormat_tmp.format(date)

        // camera tempフォルダ生成
        val cameraTempFolder = fileService.getCameraTempFolder()
        if(!Common_Utils.createDir(cameraTempFolder)) {
            Log.e(logHeader, "error : cameratempフォルダ生成失敗")
            sendError(VideoPlayer_Content.ErrorCode.Internal,
                "cameraTempフォルダ生成失敗",false, ""
            )
            return false
        }

        // ファイル名生成
        m_recordingTempFilePath = cameraTempFolder + "/" + packageName + "_" + nowStr_tmp + "_temp.mp4"
        // With no m_fileName the final name is <packageName>_yyyyMMdd_HHmmss.mp4; with m_fileName
        // "clip" it is clip.mp4 inside the camera folder.
        if (m_fileName.isNullOrEmpty()) {
            m_recordingFileName = "$packageName" + "_" + "$nowStr.mp4"
            m_recordingFilePath = cameraFolder + "/" + m_recordingFileName
        }
        else {
            m_recordingFileName = m_fileName + ".mp4"
            m_recordingFilePath = cameraFolder + "/" + m_recordingFileName
        }

        // 録画ファイル名の重複チェック
        // ローカルファイル重複確認
        if (m_saveAppFolder && File(m_recordingFilePath).exists()) {
            Log.e(logHeader, "error : ローカルファイル名が重複しています")
            sendError(VideoPlayer_Content.ErrorCode.Internal,
                "ローカル保存ファイル名重複",false, ""
            )
            return false
        }
        // フォトライブラリファイル重複確認
        if (m_savePhoto) {
            // From API 29 the gallery is searched through MediaStore by display name; older
            // versions test for the file directly in the public Movies directory.
            if (Build.VERSION.SDK_INT >= 29) {
                //29以降
                val queryFields : Array<String> = arrayOf(
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME
                )
                val selection = MediaStore.Video.Media.DISPLAY_NAME + " = ?"
                val paths = arrayOf(m_recordingFileName)

                val cursor: Cursor? = m_context.contentResolver?.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,// URI
                    queryFields,// 取得するデータ
                    selection,// WHERE句
                    paths,// WHERE句のパラメータ
                    null // ソート順
                )
                if (cursor != null) {
                    // Any matching row counts as a clash; the row id is used only to log the
                    // content URI.
                    if (cursor.moveToFirst()) {
                        val idColNum = cursor.getColumnIndex(queryFields[0])
                        val id = cursor.getLong(idColNum)
                        val contentUri = ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            id
                        )
                        Log.e(logHeader, "contentUri : " + contentUri)
                        Log.e(logHeader, "error : ギャラリーのファイル名が重複しています")
                        // The cursor is closed before the early return, because the close further
                        // down would be skipped.
                        cursor.close()
                        sendError(
                            VideoPlayer_Content.ErrorCode.Internal,
                            "ギャラリーの保存ファイル名重複", false, ""
                        )
                        return false
                    }
                    /* cursorは必ず閉じる */
                    cursor.close()
                }
            }
            else {
                //28以前
                val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                val file = File(path, m_recordingFileName)
                if (file.exists()) {
                    Log.e(logHeader, "error : ギャラリーのファイル名が重複しています")
                    sendError(
                        VideoPlayer_Content.ErrorCode.Internal,
                        "ギャラリーの保存ファイル名重複", false,""
                    )
                    return false
                }
            }
        }
        return true
    }
    fun createMediaRecorder() {

        // The Context constructor is used from API 31; older versions use the no-argument
        // constructor.
        val mediaRecorder =  if (Build.VERSION.SDK_INT >= 31) {
            MediaRecorder(m_context)
        } else{
            MediaRecorder()
        }

        // MediaRecorder needs this order: sources, then output format and file, then size, rate
        // and encoders, then prepare and start; calling them out of order throws
        // IllegalStateException.
        if (m_useMicrophone) mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC) // マイク
        if (m_useCamera) mediaRecorder?.setVideoSource(MediaRecorder.VideoSource.SURFACE) // 入力形式を SURFACE に設定
        mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)// MP4で出力
        mediaRecorder?.setOutputFile(m_recordingTempFilePath)// ファイル出力先
        if (m_useCamera) {
            mediaRecorder?.setVideoEncodingBitRate(10000000)// ビットレート（10Mbps）
            mediaRecorder?.setVideoFrameRate(30)// フレームレート（30fps）
            mediaRecorder?.setVideoSize(m_bufferSizeW, m_bufferSizeH)// 画面サイズ をプレビューサイズと同じにする
            mediaRecorder?.setVideoEncoder(MediaRecorder.VideoEncoder.H264)// ビデオエンコーダ（H.264）
        }
        if (m_useMicrophone) mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)// AAC
        // Example: with base orientation 270, an angle of 90 gives (180+90)%360 = 270 and 270
        // gives 90, while 0 and 180 pass through unchanged.
        if (m_cameraBaseOrientation == 270) {
            // カメラ基本方向が270度の場合
            if (m_orientation.angle != 0 && m_orientation.angle != 180) {
                // 現在向き　右　左で
                mediaRecorder?.setOrientationHint((180 + m_orientation.angle) % 360)
            } else {
                // 現在向き　縦画面　逆縦画面
                mediaRecorder?.setOrientationHint(m_orientation.angle)
            }
        } else {
            // カメラ基本方向が270度以外の場合
            mediaRecorder?.setOrientationHint(m_orientation.angle)
        }
        // If prepare or start throws, the exception reaches the catch in recordingSteps and
        // m_mediaRecorder keeps its old value.
        mediaRecorder?.prepare()// 設定適用
        mediaRecorder?.setOnErrorListener(mediaRecorder_onErrorListener)
        mediaRecorder?.start()
        // Stored only after start succeeds.
        m_mediaRecorder = mediaRecorder
    }
    // 録画ステップ
    @SuppressLint("LongLogTag")
    fun recordingSteps(): Boolean {
        var rc = false
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "recordingSteps")

        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        try {
            // The steps are sequential ifs rather than else-ifs, so one call runs every remaining
            // step unless one returns early.
            if (m_recordingStep == 0) {
                m_recordingStep++
                if (m_savePhoto) {
                    // ファイルパーミッションチェック
                    val perResult = checkPermission_WRITE_EXTERNAL_STORAGE()
                    // On Error the reporter has already sent the failure, so this just returns
                    // false.
                    if(perResult == eCheckPermission_Result.Error)return rc
                    else if(perResult == eCheckPermission_Result.Wait) {
                        // Returns true while the permission answer is pending; step is already 1,
                        // so a later call skips straight to the duplicate check.
                        return true
                    }
                }
            }
            if (m_recordingStep == 1) {
                m_recordingStep++
                // 録画ファイル名の重複チェック
                if(!checkDuplicatePhoto())return rc
            }
            if (m_recordingStep == 2) {
                m_recordingStep++

                // メディアレコーダー生成・録画開始
                createMediaRecorder()

                // With the camera, success is not reported here: reSession is called and rc stays
                // false. Without the camera, start is reported at once.
                if (m_useCamera) {
                    reSession(ReSessionType.Recodeing)
                }
                else {
                    sendStartRecodingSuccess()
                    rc = true
                }
            }
        } catch (e: Exception) {
            // Any exception from the steps, including MediaRecorder failures, is reported through
            // the recording callback as an Exception error with its text.
            Log.e(logHeader,"Exception : " + e)
            sendStartRecodingError(VideoPlayer_Content.ErrorCode.Exception, e.toString())
        } finally {
            Log.d(logHeader, "end [$rc]")
        }
        return rc
    }
}
