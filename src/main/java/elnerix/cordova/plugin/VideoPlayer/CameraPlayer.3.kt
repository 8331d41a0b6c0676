/*
 * Reads Camera2 characteristics to choose the first camera facing the requested direction, and
 * picks a preview buffer size for it, either from a "WxH" preset or by a closest-to-1280x720,
 * 16:9-preferred search. The same pass stores the chosen camera's sensor orientation, cropping
 * type, maximum digital zoom and active pixel array. Those last two drive zooming: pinch and
 * absolute-scale requests clamp a zoom factor, turn it into a centred crop rectangle on the active
 * array, and push it into the repeating preview request. setCameraInfo must therefore run before
 * any zoom call does anything useful, and zoom calls act only while the camera state is Run.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Log
import android.util.Size
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp

// This file shows part 3 of the CameraPlayer class. This part handles camera discovery and
// selection, the crop and zoom calculations, and pinch and scale handling.
// Members used here but declared in other parts:
//   var m_bufferSizeW: Int
//   var m_bufferSizeH: Int
//   val m_position: PositionInfo
//   var m_cameraBaseOrientation: Int
//   var m_startCameraID: String
//   var m_croppingType: Int
class CameraPlayer: ConnectCheckerRtmp{
    companion object{
        /**
         * Class name used as the first part of every log header built through
         * Common_Utils.createLogHeader.
         */
        private val s_ClassName: String = CameraPlayer::class.java.name
    }
    //-----------------------------------
    // pinch機能
    //-----------------------------------
    // 最大
    var m_maxZoom: Float = 1.0f;
    // 現在の倍率
    private var m_nowZoom: Float = 1.0f;
    // ユーザー指定の最大倍率
    private var m_maxZoomUser: Float = 1.0f;
    // 有効画素領域
    var m_activeArraySize: Rect = Rect(0, 0, 0, 0)
    //-----------------------------------
    //-----------------------------------
    // カメラ設定情報
    //-----------------------------------
    enum class PositionInfo(val caseString: String) {
        // caseString holds the lowercase text form of each facing direction.
        Front("front"),
        Back("back")
    }
    // カメラの状態
    enum class CameraState {
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,
        Error,
        Restart
    }
    /**
     * Handler passed to setRepeatingRequest, so capture callbacks for zoom updates are delivered
     * on its thread.
     */
    var m_backgroundHandler: Handler? = null
    // カメラキャプチャセッション
    var m_cameraCaptureSession: CameraCaptureSession? = null
    /**
     * Source of camera IDs and characteristics; while it is null, setCameraInfo fails at once and
     * returns false.
     */
    private var m_cameraManager: CameraManager? = null
    /**
     * Preview request that updateZoom edits; while it is null, zoom changes only update m_nowZoom
     * and are not applied.
     */
    private var m_previewRequestBuilder: CaptureRequest.Builder? = null
    /**
     * Requested buffer size as "WIDTHxHEIGHT"; setCameraInfo fills it when null or empty and
     * otherwise must find an exact match among the camera's sizes.
     */
    var m_preset: String? = null
    /**
     * pinchToCamera and scaleSetCamera do nothing unless this is Run.
     */
    private var m_cameraState: CameraState = CameraState.Idle

    //-----------------------------------
    //-----------------------------------
    // カメラの情報を取得
    //   引数：なし
    //   戻値：正常終了(true)/異常終了(false)
    //-----------------------------------
    fun setCameraInfo():Boolean{
        // ログヘッダ項目設定
        val l_logHeader: String = Common_Utils.createLogHeader(
            s_ClassName,
            "setCameraInfo"
        )
        // The thread name is logged because camera calls may arrive from the UI thread or the
        // background handler.
        Log.d(
            l_logHeader,
            "start - [" + Thread.currentThread().name.toString() + "]"
        )
        // 終了ステータス
        var lb_endStatus: Boolean = false
        // Every failure path, including exceptions from the camera service or from parsing the
        // preset, ends in a false result.
        try {
            // カメラ情報が格納されていない場合
            if (m_cameraManager == null) {
                Log.e(
                    l_logHeader,
                    "error : カメラ情報取得に失敗しました"
                )
                lb_endStatus = false
                return false
            }
            // サイズ情報が格納されているリスト
            val ll_getSize: MutableList<Size> = mutableListOf()
            // ------------------------------------
            // 初期化
            // ------------------------------------
            // デジタルズームの初期値
            m_maxZoom = 1.0f;
            // 拡大縮小タイプ
            m_croppingType = 0;
            // 有効画素領域
            m_activeArraySize = Rect(0, 0, 0, 0)
            // 対象のカメラが見つかったかどうか
            var lb_foundTarget: Boolean = false
            // Cameras are visited in the order the manager lists them; the first one facing the
            // requested direction wins.
            val ls_cameraIds = m_cameraManager!!.cameraIdList
            // Every camera's details are logged, but fields are written only for the one marked as
            // the target, so later cameras cannot overwrite the choice; cameras that face neither
            // front nor back are never chosen.
            for(s in ls_cameraIds){
                // カメラデータ取得
                val l_characteristics = m_cameraManager!!.getCameraCharacteristics(s)
                // デバッグ出力
                Log.d(l_logHeader, "camera name : "+l_characteristics)
                // 取得対象かどうか
                var lb_target: Boolean = false
                // 背面カメラの場合
                if(
                    l_characteristics[CameraCharacteristics.LENS_FACING] == CameraCharacteristics.LENS_FACING_BACK
                ){
                    // デバッグ出力
                    Log.d(l_logHeader, "Facing : BACK")
                    //
                    // 背面カメラの指定がある且つ、まだIDが設定されていない場合
                    //    → 対象とする
                    //
                    if(m_position == PositionInfo.Back && !lb_foundTarget){
                        // カメラIDを設定
                        m_startCameraID = s
                        // 取得対象とする
                        lb_target = true
                        // 取得完了
                        lb_foundTarget = true
                    }
                }
                // 前面カメラの場合
                else if(
                    l_characteristics[CameraCharacteristics.LENS_FACING] == CameraMetadata.LENS_FACING_FRONT
                ){
                    // デバッグ出力
                    Log.d(l_logHeader, "Facing : FRONT")
                    //
                    // 前面カメラの指定がある且つ、まだIDが設定されていない場合
                    //    → 対象とする
                    //
                    if(m_position == PositionInfo.Front && !lb_foundTarget){
                        // カメラIDを設定
                        m_startCameraID = s
                        // 取得対象とする
                        lb_target = true
                        // 取得完了
                        lb_foundTarget = true
                    }
                }
                // センサー情報を取得
                val i_sensorOrientation = l_characteristics[CameraCharacteristics.SENSOR_ORIENTATION]
                // デバッグ出力
                Log.d(l_logHeader, "SENSOR_ORIENTATION : "+i_sensorOrientation)
                // IDが設定された場合
                if(lb_target){
                    // 取得したセンサー情報を格納
                    m_cameraBaseOrientation = i_sensorOrientation?: 0
                    // The list is emptied so that it holds only the target camera's sizes.
                    ll_getSize.clear()
                }
                //
                // 拡大縮小タイプ
                val l_cropingType = l_characteristics.get(
                    CameraCharacteristics.SCALER_CROPPING_TYPE
                )
                // A missing cropping type or zoom value leaves the default of 0 or 1.0 set before
                // the loop.
                if(l_cropingType != null) {
                    if (lb_target){
                        m_croppingType = l_cropingType
                    }
                    Log.d(l_logHeader, "SCALER_CROPPING_TYPE : "+m_croppingType)
                }
                //
                // デジタルズーム取得
                //
                val x = l_characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
                // A maximum of 1.0 or less later makes getCropRegion return null, which turns
                // zooming off.
                if(x != null) {
                    if(lb_target){
                        m_maxZoom = x
                    }
                    Log.d(l_logHeader, "SCALER_AVAILABLE_MAX_DIGITAL_ZOOM : "+m_maxZoom)
                }
                //
                // 有効画素取得
                //
                val rect = l_characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                // The active array is the sensor area that crop rectangles are measured against; a
                // missing value leaves an empty rectangle.
                if(rect != null) {
                    if(lb_target){
                        m_activeArraySize = rect
                    }
                    Log.d(l_logHeader, "SENSOR_INFO_ACTIVE_ARRAY_SIZE : "+m_activeArraySize)
                }
                //
                // ハードウェアサポートレベル
                //
                val x2 = l_characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                // The hardware level is logged only and has no effect on the choice.
                if(x2 != null) {
                    when(x2){
                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> {
                            Log.d(l_logHeader, "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED")
                        }
                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> {
                            Log.d(l_logHeader, "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_FULL")
                        }
                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> {
                            Log.d(l_logHeader, "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY")
                        }
                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> {
                            Log.d(l_logHeader, "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_3")
                        }
                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> {
                            Log.d(l_logHeader, "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL")
                        }
                        else -> {
                        }
                    }
                }
                //
                //// サイズ出力
                // MAP情報を取得
                val map = l_characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                if(map != null){
                    // JPEG and YUV_420_888 sizes are logged only; just the SurfaceTexture sizes
                    // below are kept.
                    for(size in map.getOutputSizes(ImageFormat.JPEG)){
                        Log.d(l_logHeader, "Map(JPEG) : "+size.width+" / "+size.height)
                    }
                    for(size in map.getOutputSizes(ImageFormat.YUV_420_888)){
                        Log.d(l_logHeader, "Map(YUV_420_888) : "+size.width+" / "+size.height)
                    }
                    // サイズ情報
                    val l_sizeList: Array<Size> = map.getOutputSizes(SurfaceTexture::class.java)
                    // サイズ情報の数だけ繰り返し
                    for(l_size in l_sizeList) {
                        // デバッグ出力
                        Log.d(l_logHeader, "Map : "+l_size.width+" / "+l_size.height)
                        //
                        // 対象のデータの場合
                        //    → 情報を保持
                        //
                        if(lb_target){
                            // The kept sizes are the ones a preview SurfaceTexture can receive,
                            // and the preset must be one of them.
                            ll_getSize.add(l_size)
                        }
                    }
                }
            }
            //
            // 対象データが存在しない場合
            // 　→　以降の処理を行わない
            //
            if(!lb_foundTarget){
                // No camera faced the requested direction, so no ID or size was stored.
                Log.e(
                    l_logHeader,
                    "error : 対象のカメラIDが見つかりませんでした"
                )
                lb_endStatus = false
                return false
            }
            //（サイズリストをソート
            if(ll_getSize.size > 1) {
                // Sorting by pixel area, smallest first, means that when two sizes tie in the
                // search below, the smaller one is kept.
                ll_getSize.sortWith(
                    compareBy<Size> { it.width * it.height }
                )
            }
            // プリセットが無い場合
            if(m_preset.isNullOrEmpty()) {
                // 1280x720に最も近いサイズのインデックス
                var li_index: Int = 0
                // Smallest distance in pixel area from 1280*720 = 921600 found so far; starting at
                // Int.MAX_VALUE lets the first candidate always be accepted.
                var li_minIndex: Int = Int.MAX_VALUE
                // Becomes true once any 16:9 size is taken; from then on non-16:9 sizes are
                // ignored, even if they are closer in area.
                var lb_chkAspect: Boolean = false
                // Example: 640x480 (distance 614400), 1280x720 (distance 0), 1920x1080 (distance
                // 1152000). 640x480 is taken first, 1280x720 replaces it because it is the first
                // 16:9 size, and 1920x1080 loses on distance, giving "1280x720".
                for(l_size in ll_getSize.withIndex()){
                    // Distance is the absolute difference in pixel area, not in width or height.
                    val li_match: Int = Math.abs(l_size.value.width*l_size.value.height-1280*720)
                    // The window below is a narrow band around 16/9 ≈ 1.7778, so 1280x720 and
                    // 1920x1080 both pass.
                    val li_aspect: Float = l_size.value.width.toFloat()/l_size.value.height
                    // 16:9に近いアスペクト比の場合
                    if(
                        1.7767777f<=li_aspect && li_aspect<=1.7787778f
                    ){
                        // The first 16:9 size always replaces an earlier non-16:9 choice; later
                        // 16:9 sizes must be strictly closer in area.
                        if(
                            !lb_chkAspect || li_minIndex>li_match
                        ){
                            // インデックスを保持
                            li_index = l_size.index
                            // 最小数を更新
                            li_minIndex = li_match
                            // アス比判定済み
                            lb_chkAspect = true
                        }
                    }else if(
                        !lb_chkAspect
                        && li_minIndex>li_match
                    ){
                        // インデックスを保持
                        li_index = l_size.index
                        // 最小数を更新
                        li_minIndex = li_match
                    }
                }
                // 選択したサイズをプリセットに設定
                m_preset = "${ll_getSize[li_index].width}x${ll_getSize[li_index].height}"
            }
            // プリセットが設定された場合
            var l_indexWidth: Int = 0;
            var l_indexHeight: Int = 0;
            // This is set early so that the finally log reports true if parsing and matching
            // succeed; each failure below resets it.
            lb_endStatus = true
            // A preset without exactly one 'x' gives a list size other than 2, so no match is
            // found; non-numeric parts throw and reach the catch.
            val ls_splitPreset: List<String> =  m_preset!!.split('x')
            // 　取得した情報より一致するインデックスを抽出
            var lb_find : Boolean = false
            if(ls_splitPreset.size == 2){
                // For "1920x1080" this gives width 1920 and height 1080, which must both equal a
                // kept size exactly.
                val li_chkWidth = ls_splitPreset[0].toInt();
                val li_chkHeight = ls_splitPreset[1].toInt()
                for(l_size: Size
                    in ll_getSize){
                    // Only the first exact match counts; later duplicates are skipped.
                    if(!lb_find
                        && li_chkWidth == l_size.width
                        && li_chkHeight == l_size.height
                    ){
                        lb_find = true;
                        l_indexWidth = li_chkWidth;
                        l_indexHeight = li_chkHeight;
                    }
                }
            }
            // 一致する情報が見つからない場合
            if(!lb_find){
                // The preset, whether supplied or chosen above, has no matching size for this
                // camera.
                Log.e(
                    l_logHeader,
                    "error : 適合するサイズがありません"
                )
                lb_endStatus = false
                return false
            }
            // バッファサイズを設定
            m_bufferSizeW = l_indexWidth
            // The buffer size is written only after a match is confirmed, so a failure leaves the
            // previous buffer size unchanged.
            m_bufferSizeH = l_indexHeight
        }
        // エラーの場合
        catch(ex: Exception) {
            // An empty size list also ends here, because indexing element 0 during the preset
            // search throws.
            Log.e(l_logHeader, "Exception : ${ex}")
            lb_endStatus = false
            return false
        }
        finally {
            // Logs the final status on every path, including early returns.
            Log.d(l_logHeader, "end [" + lb_endStatus + "]")
        }
        return true
    }

    //-----------------------------------
    //-----------------------------------
    // ズーム処理
    //-----------------------------------
    fun getCropRegion(): Rect?{
        // Returns a crop rectangle centred on the active array whose size is the array divided by
        // the zoom factor, or null when the camera has no digital zoom.
        val l_logHeader: String = "getCropRegion"
        // m_nowZoom is clamped into [1, m_maxZoom] in place, so the stored zoom is corrected as a
        // side effect.
        if(m_maxZoom > 1.0){
            if(m_nowZoom < 1.0f) {
                m_nowZoom = 1.0f
            }
            if(m_nowZoom>m_maxZoom) {
                m_nowZoom = m_maxZoom
            }
            // Example: a 4000x3000 array at (0,0) with zoom 2 gives a 2000x1500 crop around centre
            // (2000,1500), which is Rect(1000,750,3000,2250).
            val cropW = m_activeArraySize.width() / m_nowZoom
            val cropH = m_activeArraySize.height()/ m_nowZoom
            val left = m_activeArraySize.centerX() - (cropW / 2)
            val top = m_activeArraySize.centerY() - (cropH / 2)
            val right = m_activeArraySize.centerX() + (cropW / 2)
            val bottom = m_activeArraySize.centerY() + (cropH / 2)
            // The float edges are truncated toward zero by toInt, so the crop may be up to one
            // pixel smaller than the exact value.
            val ret = Rect(
                left.toInt(),
                top.toInt(),
                right.toInt(),
                bottom.toInt()
            )
            // Bare label used as the log tag here instead of a Common_Utils header.
            Log.d(l_logHeader, "left["+ret.left+"] right["+ret.right+"] top["+ret.top+"] bottom["+ret.bottom+"]")
            return ret
        }
        return null
    }

    /**
     * CameraAccessException from setRepeatingRequest is passed on to the caller; pinchToCamera and
     * scaleSetCamera catch it.
     */
    @Throws(CameraAccessException::class)
    fun updateZoom(){
        // Fields are copied to locals so that Kotlin smart casts can treat them as non-null after
        // the checks.
        val l_previewRequestBuilder = m_previewRequestBuilder
        if(l_previewRequestBuilder === null) return
        val rect = getCropRegion()
        if(rect === null) return
        // The crop region stays stored in the builder, so every request built from it later also
        // carries it.
        l_previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
        val l_captureSession = m_cameraCaptureSession
        if(l_captureSession !== null){
            // Replacing the repeating request makes the new crop apply to all following preview
            // frames; the empty callback ignores per-frame results.
            l_captureSession.setRepeatingRequest(
                l_previewRequestBuilder.build(),
                object : CameraCaptureSession.CaptureCallback() {},
                m_backgroundHandler
            );
        }
    }

    //-----------------------------------
    // ピンチ操作用
    //-----------------------------------
    //
    // 画面からのピンチ操作
    //   引数：scale 現在の倍率に掛ける倍率
    //   戻値：なし
    //-----------------------------------
    public fun pinchToCamera(scale: Float) {
        // ログヘッダ項目設定
        val l_logHeader: String = Common_Utils.createLogHeader(
            CameraPlayer.s_ClassName,
            "pinchToCamera"
        )
        // Applies a relative pinch factor to the current zoom.
        Log.d(l_logHeader, "start - [" + Thread.currentThread().name.toString() + "]")
        // 終了ステータス
        var lb_endStatus: Boolean = false
        try {
            //
            // カメラの状態が大丈夫な時だけ処理
            //
            if (m_cameraState != CameraState.Run) return;
            // Example: current zoom 2.0 and scale 1.5 give 3.0, which is then capped by the
            // hardware maximum and the user maximum; scale 0.4 would give 0.8, raised to 1.0.
            var z_ = m_nowZoom * scale
            //1未満だったら1
            if(z_ < 1.0f){
                z_ = 1.0f;
            }
            if(z_ > m_maxZoom) {
                z_ = m_maxZoom
            }
            // The user limit is checked last, so the result is the smaller of the two maximums,
            // but never below 1.0.
            if(z_ > m_maxZoomUser) {
                z_ = m_maxZoomUser
            }
            // The request is rebuilt only when the clamped zoom really changes, so pinching at a
            // limit sends nothing to the camera.
            if(z_ != m_nowZoom) {
                m_nowZoom = z_
                updateZoom()
            }
            lb_endStatus = true
        }
        // エラーの場合
        catch(ex: Exception) {
            // Errors are logged and swallowed, so a failed zoom update leaves m_nowZoom already
            // changed but the preview unchanged.
            Log.e(l_logHeader, "Exception : ${ex}")
        }
        finally {
            Log.d(l_logHeader, "end ["+lb_endStatus+"]")
        }
    }

    /**
     * Sets the zoom to an absolute factor rather than multiplying it, using the same clamping and
     * state check as pinchToCamera.
     */
    public fun scaleSetCamera(scale: Float) {
        // ログヘッダ項目設定
        val l_logHeader: String = Common_Utils.createLogHeader(
            CameraPlayer.s_ClassName,
            "scaleSetCamera"
        )
        Log.d(l_logHeader, "start - [" + Thread.currentThread().name.toString() + "]")
        // 終了ステータス
        var lb_endStatus: Boolean = false
        try {
            //
            // カメラの状態が大丈夫な時だけ処理
            //
            if (m_cameraState != CameraState.Run) return
            // Example: scale 5.0 with a hardware maximum of 4.0 and a user maximum of 3.0 sets the
            // zoom to 3.0.
            var z_ = scale
            //1未満だったら1
            if(z_ < 1.0f){
                z_ = 1.0f;
            }
            if(z_ > m_maxZoom) {
                z_ = m_maxZoom
            }
            if(z_ > m_maxZoomUser) {
                z_ = m_maxZoomUser
            }
            // As in pinchToCamera, an unchanged value skips rebuilding the repeating request.
            if(z_ != m_nowZoom) {
                m_nowZoom = z_
                updateZoom()
            }
            lb_endStatus = true
        }
        // エラーの場合
        catch(ex: Exception) {
            // Logged and not passed on; callers get no success signal apart from the log.
            Log.e(l_logHeader, "Exception : ${ex}")
        }
        finally {
            Log.d(l_logHeader, "end ["+lb_endStatus+"]")
        }
    }

    //-----------------------------------
}
