/*
 * Lists the device's front and back cameras through the camera2 CameraManager and reports, for
 * each, its id, facing, cropping type, maximum digital zoom and preview resolutions sorted by
 * area. getCameraInfo lives in the companion object, so it needs only an Activity and no
 * CameraPlayer instance, and it returns an ErrorCode paired with the list of camera maps. The
 * class also implements ConnectCheckerRtmp. It holds result types for stopping RTMP streaming and
 * recording, and a timer task that moves its work onto the main thread.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Log
import android.util.Size
import android.webkit.WebView
import java.util.Dictionary
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp

class CameraPlayer(val _activity: Activity, val _webView: WebView, val _option: Dictionary<String, Any?>?) : ConnectCheckerRtmp
{
    data class SuspendRTMPResult(
        var isStop: Boolean,
        var isError: Boolean,
    )
    data class SuspendRecordingResult(
        var isStop: Boolean,
        var isSuspendSuccess: Boolean,
        var isSaveGalleryResult: RecordingResult
    )

    // run() is called on the timer's own thread. It starts TimerEndRunJob in a fresh
    // main-dispatcher scope and does not keep or await the Deferred, so run returns right away.
    inner class RTMPStreamingEndObservationTimerTask : TimerTask() {
        override fun run() {
            CoroutineScope(Dispatchers.Main).async {
                TimerEndRunJob()
            }
        }
    }



    /**
     * getCameraInfo メイン処理
     */
    companion object
    {
        // Passed to Common_Utils.createLogHeader so every log line from getCameraInfo carries this
        // class name.
        private val s_ClassName: String = CameraPlayer::class.java.name

        @SuppressLint("LongLogTag")
        fun getCameraInfo(_activity: Activity): Pair<ErrorCode, List<Map<String,Any?>>> {
            val c = Common_Utils.createLogHeader(s_ClassName,"getCameraInfo")
            Log.d(c,"start - [${Thread.currentThread().name}]")
            // Stays Internal unless at least one camera survives the filters. A device with no
            // cameras, or whose cameras are all excluded, therefore gets Internal with an empty
            // list.
            var result: ErrorCode = ErrorCode.Internal
            val resultArray: MutableList<Map<String,Any?>> = mutableListOf()
            try {
                // カメラ情報(リスト)の作成
                (_activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager?)?.let { cameraManager ->
                    for (cameraId in cameraManager.cameraIdList) {
                        // Set when the camera has no stream configuration or no SurfaceTexture
                        // sizes. Such a camera is left out of the result without stopping the
                        // loop.
                        var bNotMatchCameradata: Boolean = false
                        val map: MutableMap<String, Any?> = mutableMapOf()
                        // カメラの情報を取得
                        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                        Log.d(c, "camera name : $characteristics")
                        map["cameraID"] = cameraId
                        // An external lens or a missing LENS_FACING value falls to else, and
                        // continue skips that camera before any of its data is added.
                        when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                            CameraCharacteristics.LENS_FACING_FRONT -> {
                                Log.d(c, "Facing : FRONT")
                                map["position"] = "front"
                            }
                            CameraCharacteristics.LENS_FACING_BACK  -> {
                                Log.d(c, "Facing : BACK")
                                map["position"] = "back"
                            }
                            else -> {
                                // 未使用
                                continue
                            }
                        }
                        // Absent keys fall back to center cropping and a zoom of 1.0. Any cropping
                        // type other than FREEFORM is reported as "center".
                        val croppingType = characteristics.get(CameraCharacteristics.SCALER_CROPPING_TYPE) ?: CameraMetadata.SCALER_CROPPING_TYPE_CENTER
                        val zoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1.0f
                        map["croppingType"] = if (croppingType == CameraMetadata.SCALER_CROPPING_TYPE_FREEFORM) "freeform" else "center"
                        // Zoom is stored as text, for example "4.0", not as a number.
                        map["maxZoom"] = "$zoom"
                        val streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        streamMap?.let { sMap ->
                            val tempList: MutableList<Size> = mutableListOf()
                            // JPEG and YUV_420_888 sizes are only logged. Only the SurfaceTexture
                            // sizes below reach the result.
                            val jpegSizes: Array<Size> = sMap.getOutputSizes(ImageFormat.JPEG)
                            for (jpegSize in jpegSizes) {
                                Log.d(c, "Map(JPEG) : ${jpegSize.width} / ${jpegSize.height}")
                            }
                            val yuvSizes: Array<Size> = sMap.getOutputSizes(ImageFormat.YUV_420_888)
                            for (yuvSize in yuvSizes) {
                                Log.d(c, "Map(YUV_420_888) : ${yuvSize.width} / ${yuvSize.height}")
                            }
                            val sizes: Array<Size> = sMap.getOutputSizes(SurfaceTexture::class.java)
                            for (size in sizes) {
                                Log.d(c, "Map : ${size.width} / ${size.height}")
                                tempList.add(size)
                            }
                            if (tempList.size <= 0 ) {
                                bNotMatchCameradata = true
                            } else {
                                if (tempList.size > 1) {
                                    // 解像度(面積)の昇順に並べ替え
                                    tempList.sortWith(object : Comparator<Size> {
                                        override fun compare(lhs: Size, rhs: Size): Int {
                                            // Areas are multiplied as Long so large sizes cannot
                                            // overflow Int. For example, 1280x720 gives 921600 and
                                            // 1920x1080 gives 2073600, so the signum is negative
                                            // and 1280x720 sorts first.
                                            return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
                                        }
                                    })
                                }
                                val resolusionList = mutableListOf<Map<String, Any?>>()
                                for (size in tempList) {
                                    // Each entry carries a preset string such as "1920x1080"
                                    // alongside the numeric width and height.
                                    val resIndex: Map<String, Any?> = mapOf(
                                        Pair("preset", "${size.width}x${size.height}"),
                                        Pair("width", size.width),
                                        Pair("height", size.height)
                                    )
                                    resolusionList.add(resIndex)
                                }
                                if (resolusionList.size <= 0) {
                                    bNotMatchCameradata = true
                                } else {
                                    map["resolutions"] = resolusionList
                                }
                            }
                        }

                        // Checked outside the let because a null map skips that block entirely and
                        // would otherwise leave the camera included.
                        if (streamMap == null) {
                            // プレビューサポート状況が不明なら一旦除外
                            bNotMatchCameradata = true
                        }


                        if (!bNotMatchCameradata) {
                            // カメラ情報をリストに追加
                            resultArray.add(map)
                        }
                    }
                    if (resultArray.size > 0) {
                        // カメラ情報取得成功
                        result = ErrorCode.Success
                    }
                } ?: run {
                    Log.e(c,"error : カメラ情報取得に失敗しました")
                    result = ErrorCode.Internal
                }
            } catch (e: Exception) {
                Log.e(c,"Exception : $e")
                // Any throw, for instance from getCameraCharacteristics, yields Exception. Cameras
                // already added before the throw are still returned in the list.
                result = ErrorCode.Exception
            } finally {
                Log.d(c,"end [$result]")
            }
            // Callers should check the ErrorCode first, because a non-Success code can come with a
            // partial list.
            return Pair(result, resultArray)
        }
    }



}
