/*
 * Positions a camera stream's TextureView inside a parent layout and manages a loading overlay on
 * top of it. setViewInfo turns the buffer size and m_orientation into a view angle. It then sizes
 * and centres the texture (and the optional image view) on the parent's stage by fill or fit
 * scaling, and stores the offsets it used in m_offsetX and m_offsetY. When update is false it also
 * attaches the views and the surface listener; calls with update true only resize. The indicator
 * mask and the SVG WebView are created once, on first request, and later shown again by setting
 * their visibility.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import java.io.InputStreamReader
import elnerix.cordova.plugin.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp

class CameraPlayer : ConnectCheckerRtmp {

    companion object {
        private val s_ClassName = CameraPlayer::class.java.name
    }

    /**
     * Buffer dimensions in landscape terms; setViewInfo swaps them for the two portrait
     * orientations. When they are zero, the float divisions give infinity or NaN instead of
     * throwing, so the computed sizes collapse rather than fail.
     */
    private var m_bufferSizeW = 0
    private var m_bufferSizeH = 0
    /**
     * Set only by setViewInfo's when block, not taken from OrientationInfo.angle; other classes
     * can read it but not write it.
     */
    var m_viewAngle = 0.0
        private set
    /**
     * Each orientation pairs a lowercase key with an angle; setViewInfo branches on the constant
     * itself and reads neither property.
     */
    enum class OrientationInfo(val caseString: String, val angle: Int) {
        Portrait("portrait", 90),
        PortraitUpsideDown("portraitupsidedown", 270),
        LandscapeRight("landscaperight", 0),
        LandscapeLeft("landscapeleft", 180),
    }
    /**
     * Must be assigned before setViewInfo runs; reading it uninitialized throws, and setViewInfo's
     * catch turns that into a false result.
     */
    lateinit var m_orientation: OrientationInfo

    private var m_parentView: ViewController.CustomRelativeLayout? = null

    private val m_activity: Activity
    val m_textureView: TextureView

    /**
     * Both overlay views stay null until setViewInfo is first called with isShowIndicator true;
     * after that they are reused.
     */
    var m_indicatorMask: RelativeLayout? = null
    var m_indicator: WebView? = null

    /**
     * Attached to m_textureView only on the initial, non-update call of setViewInfo.
     */
    private val surfaceTextureListener: TextureView.SurfaceTextureListener

    // Sizes and places the video texture for the current orientation and aspect mode, optionally
    // shows the loading indicator; returns false when there is no parent view or on error.
    fun setViewInfo(update:Boolean, isShowIndicator:Boolean) : Boolean
    {
        val methodName = Common_Utils.createLogHeader(s_ClassName, "setViewInfo")
        var result = false
        Log.d(methodName, "start - [${Thread.currentThread().name}]")
        try {
            var bufferW = m_bufferSizeW
            var bufferH = m_bufferSizeH
            // Portrait example: a 640x480 buffer becomes bufferW 480 and bufferH 640, so the stage
            // math works with the upright shape.
            when(m_orientation) {
                CameraPlayer.OrientationInfo.Portrait -> {
                    bufferW = m_bufferSizeH
                    bufferH = m_bufferSizeW
                    m_viewAngle = 0.0
                }
                CameraPlayer.OrientationInfo.PortraitUpsideDown -> {
                    bufferW = m_bufferSizeH
                    bufferH = m_bufferSizeW
                    m_viewAngle = 180.0
                }
                CameraPlayer.OrientationInfo.LandscapeRight -> {
                    m_viewAngle = 270.0
                }
                CameraPlayer.OrientationInfo.LandscapeLeft -> {
                    m_viewAngle = 90.0
                }
            }
            // let yields true after layout; when m_parentView is null the run branch logs and
            // yields false, and nothing is touched.
            result = (m_parentView?.let { view ->
                val stageSize = view.getStageSize()
                var w = stageSize.first
                var h = stageSize.second
                if (m_aspect == 3) {
                    // Fill
                    val fw = w.toFloat() / bufferW.toFloat()
                    val fh = h.toFloat() / bufferH.toFloat()
                    // Scales by the larger ratio so the texture covers the stage. Example: stage
                    // 1000x500, buffer 640x480 gives fw 1.5625 and fh about 1.04, so h becomes 750
                    // and w stays 1000.
                    if(fw >= fh) {
                        h = (bufferH.toFloat() * fw).toInt()
                    }
                    else {
                        w = (bufferW.toFloat() * fh).toInt()
                    }
                    // Landscape orientations swap the computed width and height before the offsets
                    // are taken.
                    if(m_orientation == OrientationInfo.LandscapeRight || m_orientation == OrientationInfo.LandscapeLeft) {
                        val temp = w
                        w = h
                        h = temp
                    }
                    // Offsets go negative when the texture is larger than the stage. In the
                    // example, offsetY is (500-750)/2 = -125, which centres the overflow equally
                    // above and below.
                    m_offsetX = (stageSize.first.toFloat() - w.toFloat()) / 2f
                    m_offsetY = (stageSize.second.toFloat() - h.toFloat()) / 2f
                    val params = RelativeLayout.LayoutParams(w, h)
                    val margin = view.getStageMargin()
                    // The same centring offset is added on opposite sides, so the stage margin
                    // shifts the texture while the layout size stays w by h.
                    params.setMargins((m_offsetX + margin.left).toInt(), (m_offsetY + margin.top).toInt(), (m_offsetX + margin.right).toInt(), (m_offsetY + margin.bottom).toInt())
                    m_textureView.setLayoutParams(params)
                    val scale = view.getViewScale().toFloat()
                    m_textureView.scaleX = scale
                    m_textureView.scaleY = scale
                    // The image view gets the same geometry as the texture but is left invisible
                    // here.
                    if(m_isImageViewShow) {
                        m_ImageView.setLayoutParams(params)
                        m_ImageView.scaleX = scale
                        m_ImageView.scaleY = scale
                        m_ImageView.visibility = View.INVISIBLE
                    }
                }
                else {
                    // Fit
                    val fScale = bufferH.toDouble() / bufferW.toDouble()
                    // Fits inside the stage. With stage 1000x500 and buffer 640x480, fScale is
                    // 0.75 and y is 750, which exceeds 500, so y is clamped to 500 and w shrinks
                    // to 666, giving offsetX 167 and offsetY 0.
                    var y = (w * fScale).toInt()
                    if(h <= y) {
                        y = h
                        w = (h / fScale).toInt()
                    }
                    if(m_orientation == OrientationInfo.LandscapeRight || m_orientation == OrientationInfo.LandscapeLeft) {
                        val temp = w
                        w = y
                        y = temp
                    }
                    val offsetX = (stageSize.first.toFloat() - w.toFloat()) / 2f
                    val offsetY = (stageSize.second.toFloat() - y.toFloat()) / 2f
                    val params = RelativeLayout.LayoutParams(w, y)
                    val margin = view.getStageMargin()
                    params.setMargins((offsetX + margin.left).toInt(), (offsetY + margin.top).toInt(), (offsetX + margin.right).toInt(), (offsetY + margin.bottom).toInt())
                    m_textureView.setLayoutParams(params)
                    val scale = view.getViewScale().toFloat()
                    m_textureView.scaleX = scale
                    m_textureView.scaleY = scale
                    // Only the fit branch applies m_viewAngle as a rotation.
                    m_textureView.rotation = m_viewAngle.toFloat()
                    if(m_isImageViewShow) {
                        m_ImageView.setLayoutParams(params)
                        m_ImageView.scaleX = scale
                        m_ImageView.scaleY = scale
                        m_ImageView.visibility = View.INVISIBLE
                    }
                    m_offsetX = offsetX
                    m_offsetY = offsetY
                }
                // The initial attach must happen once. Adding a view that already has a parent
                // throws in Android, which the catch reports as false.
                if(!update) {
                    m_textureView.visibility = View.VISIBLE
                    m_textureView.surfaceTextureListener = surfaceTextureListener
                    view.addView(m_textureView)
                    if(m_isImageViewShow) {
                        view.addView(m_ImageView)
                    }
                }
                if(isShowIndicator) {
                    // Loading Indicator Mask
                    val indicatorMask = m_indicatorMask
                    if(indicatorMask != null) {
                        indicatorMask.visibility = View.VISIBLE
                    }
                    else {
                        val indicatorMask = RelativeLayout(m_activity).apply {
                            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                            // Half-transparent black (alpha 128) that dims the video beneath the
                            // indicator.
                            setBackgroundColor(Color.argb(128, 0, 0, 0))
                            // The z values from VideoPlayer_Content stack the mask and the
                            // indicator above the texture.
                            z = VideoPlayer_Content.Layers.LoadingIndicatorMask.z
                        }
                        view.addView(indicatorMask)
                        
                        m_indicatorMask = indicatorMask
                    }
                    // Loading Indicator
                    val indicator = m_indicator
                    if(indicator != null) {
                        indicator.visibility = View.VISIBLE
                    }
                    else {
                        val indicator = WebView(m_activity).apply {
                            webViewClient = WebViewClient()
                            val application = m_activity.getApplication()
                            // Loads the raw SVG text. If the resource name is not found,
                            // getIdentifier returns 0, openRawResource throws, and setViewInfo
                            // returns false.
                            val text = application.getResources().let { resources ->
                                InputStreamReader(resources.openRawResource(resources.getIdentifier("videoplayer_puff", "raw", application.getPackageName())), "UTF-8").readText()
                            }
                            // Color.alpha(0) is 0, so the WebView background is fully transparent
                            // and only the SVG shows.
                            setBackgroundColor(Color.alpha(0))
                            loadData(text, "image/svg+xml", "UTF-8")
                        }
                    
                        val scale = view.getStageScale()
                        val params = RelativeLayout.LayoutParams((VideoPlayer_Content.Layers.LoadingIndicator.w * scale).toInt(), (VideoPlayer_Content.Layers.LoadingIndicator.h * scale).toInt())
                        params.addRule(RelativeLayout.CENTER_IN_PARENT)
                        // setInitialScale takes a percentage, so a stage scale of 1.5 becomes 150.
                        indicator.setInitialScale((scale * 100f).toInt())
                        indicator.layoutParams = params
                        indicator.z = VideoPlayer_Content.Layers.LoadingIndicator.z
                        view.addView(indicator)
                    
                        m_indicator = indicator
                    }
                }
                true
            } ?: run {
                Log.e(methodName, "error : ビュー設定に失敗しました")
                false
            })
        }
        catch(e: Exception) {
            Log.e(methodName, "Exception : $e")
            result = false
        }
        finally {
            Log.d(methodName, "end [$result]")
        }
        return result
    }

}
