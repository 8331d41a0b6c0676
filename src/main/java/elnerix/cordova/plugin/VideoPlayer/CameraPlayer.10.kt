/*
 * Stops an active MediaRecorder session and disposes of the recording it wrote to a temp file. The
 * temp file may be copied into the shared Movies gallery, may be moved into the app's own
 * recording path, and is then removed. suspendRecording runs these steps on a background coroutine
 * and calls savePhoto before saveAndDeleteAppFolder, because the second step moves or deletes the
 * file the first one reads. The outcome is returned as a Deferred result and also sent as a
 * "statusListener" event on the stored start-recording callback.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Deprecation warnings are suppressed because the pre-Q path uses
 * getExternalStoragePublicDirectory.
 */
@Suppress("DEPRECATION")
class CameraPlayer (context: Context, apiCallback: ApiCallbackInterface, connectCheckerRtmp: ConnectCheckerRtmp
): ConnectCheckerRtmp {

    private val m_context: Context
    private var m_mediaRecorder: MediaRecorder? = null
    private var m_saveAppFolder: Boolean = false
    private var m_savePhoto: Boolean = false
    private var m_startRecordingCallbackInterface: ApiCallbackInterface? = null
    /**
     * Destination that saveAndDeleteAppFolder renames the temp recording to when m_saveAppFolder
     * is set.
     */
    private lateinit var m_recordingFilePath: String
    /**
     * Display name of the copy in the gallery, and the key used to find and delete that copy after
     * a failed write.
     */
    lateinit var m_recordingFileName: String
    /**
     * File the recorder writes to; savePhoto and saveAndDeleteAppFolder both read it.
     */
    private lateinit var m_recordingTempFilePath: String

    fun savePhoto(): RecordingResult
    {
        // The result starts as a non-error, and stays that way when m_savePhoto is false or the
        // temp file is missing or empty.
        val result = RecordingResult(false, "")

        val logHeader = Common_Utils.createLogHeader(s_ClassName, "savePhoto")

        if (m_savePhoto) {
            val sync = Mutex()
            var wg1 = false
            var wg2 = false
            CoroutineScope(Dispatchers.Default).async {
                sync.withLock {
                    wg1 = true
                }
            }
            try {
                val currentFile = File(m_recordingTempFilePath)
                if ((currentFile.exists()) && (currentFile.length() > 0)) {
                    // On Android 10 and above the copy goes through MediaStore: insert a row, open
                    // it for writing, then stream the bytes into it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val contentValues = ContentValues()
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, m_recordingFileName)
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                        val contentUri =
                            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        val resolver = m_context.contentResolver
                        // If insert returns null, the !! throws and the catch below reports the
                        // failure as an error result.
                        val imageUri = resolver.insert(contentUri, contentValues)!!
                        val parcelFileDescriptor =
                            resolver.openFileDescriptor(imageUri, "w", null)
                        // Both use blocks close the descriptor and the stream, because
                        // savePhotoFileWrite leaves the output open.
                        parcelFileDescriptor.use { parcelFileDescriptor ->
                            val fileOutputStream =
                                FileOutputStream(parcelFileDescriptor!!.fileDescriptor)
                            fileOutputStream.use { fileOutputStream ->
                                savePhotoFileWrite(currentFile, fileOutputStream)
                            }
                        }
                    } else {
                        // Below Q the file is written straight into the public Movies directory,
                        // and scanFile registers it so the gallery can list it.
                        val moviesDirectory =
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        val copyFile = File(moviesDirectory, m_recordingFileName)
                        val fileOutputStream = copyFile.outputStream()
                        fileOutputStream.use { fileOutputStream ->
                            savePhotoFileWrite(currentFile, fileOutputStream)
                        }
                        MediaScannerConnection.scanFile(
                            m_context,
                            arrayOf(copyFile.path), null, null
                        )
                    }
                }
            }
            catch (e: Exception) {
                // On failure the error text is recorded and the gallery copy is removed, so no
                // partly written video stays visible under m_recordingFileName.
                result.isError = true
                result.errorMessage = e.toString()
                Log.e(logHeader, "Exception : $e")
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val projection = arrayOf(
                            MediaStore.MediaColumns._ID,
                            MediaStore.MediaColumns.DISPLAY_NAME
                        )
                        val selection =
                            MediaStore.MediaColumns.DISPLAY_NAME + " = ?"
                        val selectionArgs = arrayOf(m_recordingFileName)
                        // Matches by display name alone; if several rows share the name, only the
                        // first row returned is deleted.
                        val cursor = m_context.contentResolver.query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            selection,
                            selectionArgs,
                            null
                        )

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                val column = cursor.getColumnIndex(projection[0])

                                val photoUri: Uri = ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    cursor.getLong(column)
                                )

                                m_context.contentResolver.delete(photoUri, null, null)
                                Log.d(logHeader, "deleted media file : $photoUri")
                            }
                            cursor.close()
                        }
                    }
                    else {
                        val moviesDirectory =
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        val removeFile = File(moviesDirectory, m_recordingFileName)
                        if (removeFile.exists()) {
                            removeFile.delete()
                            Log.d(logHeader, "deleted media file : " + removeFile.path)
                        }
                    }
                }
                catch (e: Exception) {
                    // A failed cleanup is only logged; the result keeps the original copy error.
                    Log.e(logHeader, "file delete exception : $e")
                }
            }
            finally {
                CoroutineScope(Dispatchers.Default).async {
                    sync.withLock {
                        wg2 = true
                    }
                }
            }
        }
        return result
    }

    /**
     * Copies the whole source into the given stream in chunks, closing only the input stream.
     */
    private fun savePhotoFileWrite(fileSource: File, fileOutputStream: FileOutputStream) {

        BufferedInputStream(FileInputStream(fileSource)).use { bufferedInputStream ->
            val bufferSize = 64*1024*1024
            val buffer = ByteArray(bufferSize)
            while (true) {
                val size = bufferedInputStream.read(buffer,0,bufferSize)
                // read returns -1 at end of stream, and any other count writes just that many
                // bytes, so a short final chunk is copied exactly.
                if (size == -1) {
                    break
                }
                fileOutputStream.write(buffer,0,size)
            }
        }
    }

    /**
     * Returns true unless an exception is thrown; it does not report whether the rename itself
     * worked.
     */
    fun saveAndDeleteAppFolder(): Boolean
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "deleteAppFolder")
        try {
            if (m_saveAppFolder) {
                val tempFile = File(m_recordingTempFilePath)
                if ((tempFile.exists()) && (tempFile.length() > 0)) {
                    val copySourceFile = File(m_recordingFilePath)
                    // After a successful rename the temp path no longer exists, so the delete
                    // below does nothing; with m_saveAppFolder false the temp file is simply
                    // deleted.
                    tempFile.renameTo(copySourceFile)
                }
            }
            val tempFile2 = File(m_recordingTempFilePath)
            if (tempFile2.exists()) {
                tempFile2.delete()
            }
            return true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            return false
        }
    }

    @Synchronized
    fun suspendRecording(isSuspension: Boolean, isTimeOver: Boolean): Deferred<SuspendRecordingResult> {

        return CoroutineScope(Dispatchers.Default).async {
            val result = SuspendRecordingResult(
                false,
                false,
                RecordingResult(false, "")
            )

            val logHeader = Common_Utils.createLogHeader(s_ClassName, "suspendRecording")

            Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
            // This function is called from finally, so exactly one status event fires per call,
            // including the early returns below.
            fun finishSuspension() {
                Log.d(logHeader, "end $result")

                // Example: a gallery copy error with a successful suspend gives status "error" and
                // the gallery error text as the message; a failed suspend gives status "error" and
                // a fixed message.
                var status: String = "success"
                var message: String = ""
                if (!result.isSuspendSuccess) {
                    status = "error"
                    message = "アプリフォルダ保存に失敗"
                } else if (result.isSaveGalleryResult.isError) {
                    status = "error"
                    message = result.isSaveGalleryResult.errorMessage
                }
                // The callback code is always Success; failures are reported only through the
                // "status" entry.
                val callbackCode = VideoPlayer_Content.ErrorCode.Success
                val timeover = if (isTimeOver) "true" else "false"
                val suspension = if (isSuspension) "true" else "false"
                val data = arrayListOf<Common_Utils.AddtionalCallback>(
                    Common_Utils.AddtionalCallback_String("status", status)
                )
                // The event data is status, then message (only on error), then timeOver and
                // suspension as "true"/"false" strings.
                if (status == "error") {
                    data.add(Common_Utils.AddtionalCallback_String("message", message))
                }
                data.add(Common_Utils.AddtionalCallback_String("timeOver", timeover))
                data.add(Common_Utils.AddtionalCallback_String("suspension", suspension))

                m_startRecordingCallbackInterface?.onSuccess(
                    callbackCode,
                    "statusListener",
                    false,
                    *data.toTypedArray()
                )
            }

            try {
                // When not recording, isSuspendSuccess stays false, so the event still fires, with
                // status "error".
                if (!m_isRecording) {
                    return@async result
                }
                // The flag is cleared first, so a later call takes the early return above.
                m_isRecording = false
                val mediaRecorder = m_mediaRecorder ?: return@async result

                recordingTimerStop()

                // stop finalizes the output file before it is copied, and reset returns the
                // recorder to its idle state.
                mediaRecorder.stop()
                mediaRecorder.reset()

                //-----------------------------------------------------------------------------------------
                // 写真保存
                //-----------------------------------------------------------------------------------------
                result.isSaveGalleryResult = savePhoto()

                //-----------------------------------------------------------------------------------------
                // アプリフォルダに保存または削除
                //-----------------------------------------------------------------------------------------
                saveAndDeleteAppFolder()

                // savePhoto reports its errors in its result instead of throwing, so a suspend can
                // succeed while the gallery save fails.
                result.isSuspendSuccess = true
            }
            catch (e: Exception) {
                Log.e(logHeader, "Exception : $e")
                result.isSuspendSuccess = false
            }
            finally {
                finishSuspension()
            }
            return@async result
        }
    }

    companion object {
        /**
         * Used as the source name in every log header built by this class.
         */
        private val s_ClassName = CameraPlayer::class.java.name
    }
}
