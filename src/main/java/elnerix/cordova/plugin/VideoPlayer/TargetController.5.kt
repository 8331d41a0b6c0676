package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Builds and drives the fullscreen controls (stopwatch, play and pause, fade-out, previous/next)
 * for the given activity and player.
 */
class TargetController(activity: Activity, context: Context, videoPlayer: VideoPlayer, viewController: ViewController) {

    private val m_activity: Activity = activity
    private val m_context: Context = context
    private val m_viewController: ViewController = viewController
    private val m_videoPlayer: VideoPlayer = videoPlayer

    private var m_fullscreenStopWatchStartTime: Double = 0.0
    private var m_fullscreenTargetIndex: Int = 0
    private var m_fullscreen_slowPlayRate: Double = 0.0

    private fun setFullscreenSendPlayState(isFullscreen: Boolean, param: Ref.ObjectRef<*>, callbackId: ApiCallbackInterface) {
        if (!isFullscreen) {
            return
        }

        // viewStop runs before the fields are read, so the reported values are taken after
        // stopping.
        val playParam = param.element as FullscreenPlayState
        playParam.viewStop()
        callbackId.onSuccess(VideoPlayer_Content.ErrorCode.Success, "callListener", true,
            Common_Utils.AddtionalCallback_String("target", playParam.target),
            Common_Utils.AddtionalCallback_String("play_list_id", playParam.play_list_id),
            Common_Utils.AddtionalCallback_List("stopwatch", playParam.stopwatchParam),
            Common_Utils.AddtionalCallback_String("viewing_time", playParam.viewTime.toString())
        )
    }

    private fun setFullscreenMakeImageView(tag: String, view: RelativeLayout, resource_name: String, x: Double, y: Double, w: Double, h: Double) {
        val image = ImageView(m_context)

        val drawable = Common_Utils.getDrawbleBody(resource_name)
        if (drawable != null) {
            image.setImageDrawable(drawable)

            val layout = RelativeLayout.LayoutParams(w.toInt(), h.toInt())
            layout.setMargins(x.toInt(), y.toInt(), 0, 0)

            image.scaleType = ImageView.ScaleType.FIT_XY
            image.layoutParams = layout
            view.addView(image)
        } else {
            // When the drawable is missing, the error is logged and no view is added.
            Log.e(tag, resource_name + " が取得できませんでした")
        }
    }

    /**
     * Centres a block of height element × rate, where rate is half the canvas height over
     * upperSpacingLimit. With canvas height 200, limit 200 and element 100, rate is 0.5, the block
     * is 50 and the top and bottom margins are 25 each.
     */
    fun setFullscreenMakePadding(height_array: Ref.DoubleRef, upperSpacingLimit: Double, canvasSize: SizeD): PaddingD {
        val bodyWidth : Double = canvasSize.height/2.0
        val rate : Double = bodyWidth / upperSpacingLimit
        val blockHeight : Double = height_array.element * rate

        var margin = (height_array.element - blockHeight) / 2.0
        // When the scaled block is as tall as the element or taller, the margin would be zero or
        // negative, so it is clamped to 0.
        if (margin <= 0) margin = 0.0
        val padding = PaddingD(0.0, margin, 0.0, margin)
        return padding
    }

    fun setFullscreenShowPopup(owner: TargetController, message: String) {
        AlertDialog.Builder(owner.m_activity).setTitle("error").setMessage(message).setPositiveButton("ok") { _, _ -> }.create().show()
    }

    private fun setFullscreenMakeRelativeLayout(owner: TargetController, view: RelativeLayout, x: Double, y: Double, w: Double, h: Double): RelativeLayout {
        val view2 = RelativeLayout(owner.m_context)

        val layout = RelativeLayout.LayoutParams(w.toInt(), h.toInt())
        layout.setMargins(x.toInt(), y.toInt(), 0, 0)

        view2.layoutParams = layout
        view.addView(view2)
        return view2
    }


    private fun setFullscreenMakeTextView(owner: TargetController, frame_j2: Double, view: RelativeLayout, text: String, x: Double, y: Double, w: Double, h: Double, gravity: Int): TextView {
        val view2 = TextView(owner.m_context)

        view2.text = text

        val layout = RelativeLayout.LayoutParams(w.toInt(), h.toInt())
        layout.setMargins(x.toInt(), y.toInt(), 0, 0)

        view2.layoutParams = layout

        val font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        view2.typeface = font
        view2.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF))

        // The design size of 20 is scaled by frame_j2, and the result is converted to dp.
        val fontDesignSize = 16.0 + 4.0
        val fontSize = setFullscreenSizeCompensation(frame_j2, fontDesignSize)

        view2.textSize = Common_Utils.convertToDP(fontSize).toFloat()
        view2.gravity = gravity
        // The text is kept to one line and cut with an ellipsis at the end.
        view2.maxLines = 1
        view2.ellipsize = TextUtils.TruncateAt.END
        view.addView(view2)

        return view2
    }


    fun setFullscreenUpdateViewStopWatchTime(view_hour: TextView, view_minutes: TextView, view_seconds: TextView, view_10msec: TextView, viewTime: Double) {

        // The sign is removed before splitting, so every field is computed from the absolute time.
        // Only the hour field shows the minus sign, so -5.0 prints as "-0".
        var isMinus = false
        var time = viewTime
        if (time < 0) {
            time  = -time
            isMinus = true
        }

        // Each field is truncated, not rounded. For example, 3725.678 gives hour 1, min 2, sec 5
        // and msec 67.
        val hour = (time / 3600.0).toInt()
        val min  = ((time - hour * 3600) / 60.0).toInt()
        val sec  = (time - hour * 3600 - min * 60).toInt()
        val msec = ((time - hour * 3600 - min * 60 - sec) * 100).toInt()

        if (isMinus) {
            // Hours are not zero-padded, while the other three fields always have two digits.
            view_hour.text = "-" + hour
        } else {
            view_hour.text = hour.toString()
        }
        view_minutes.text = String.format("%02d", min)
        view_seconds.text = String.format("%02d", sec)
        view_10msec.text  = String.format("%02d", msec)
    }

    fun setFullscreenStopwatchOff(button_stopwatch: CustomImageButton, play_param: Ref.ObjectRef<*>,
                                          view_hour: TextView, view_minutes: TextView, view_seconds: TextView, view_10msec: TextView){

        button_stopwatch.changeSelected(false)
        setFullscreenUpdateViewStopWatchTime(view_hour, view_minutes, view_seconds, view_10msec, 0.0)
        (play_param.element as FullscreenPlayState).stopwatchStop()
    }


    fun setFullscreenResetStopWatchTime(target: TargetController, play_param: Ref.ObjectRef<*>, button_stopwatch: CustomImageButton,
                                                view_hour: TextView, view_minutes: TextView, view_seconds: TextView, view_10msec: TextView){

        // On success the second element is the player time as a Number. It becomes the stopwatch
        // origin.
        val (result, timeError) = target.m_videoPlayer.getCurrentTimeSync(true) as Pair<Boolean, Any?>
        if (result) {
            target.m_fullscreenStopWatchStartTime = (timeError as Number).toDouble()
            setFullscreenUpdateViewStopWatchTime(view_hour, view_minutes, view_seconds, view_10msec, 0.0)
            (play_param.element as FullscreenPlayState).stopwatchStart(target.m_fullscreenStopWatchStartTime)
        } else {
            // On failure the stopwatch button is deselected. The display is cleared to zero in
            // both branches.
            button_stopwatch.changeSelected(false)
            setFullscreenUpdateViewStopWatchTime(view_hour, view_minutes, view_seconds, view_10msec, 0.0)
        }
    }

    fun setFullscreenFadeoutOff(target: TargetController){

        target.m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME, mapOf("isFadeout" to false), true)
        target.m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME, mapOf("isFadeout" to false), true)
    }

    fun setFullscreenFadeoutOn(target: CustomImageButton, trnms: CustomImageButton, splay: CustomImageButton,
                                       backward: CustomImageButton, forward: CustomImageButton, owner: TargetController){

        // Fading is skipped while the stopwatch is selected or any of the four buttons is
        // long-pressed, so the controls stay visible.
        if (!target.isSelected() && !trnms.isLongPress() && !splay.isLongPress() && !backward.isLongPress() && !forward.isLongPress()) {
            owner.m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME, mapOf("isFadeout" to true, "fadeoutAtFirst" to false), true)
            owner.m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME, mapOf("isFadeout" to true, "fadeoutAtFirst" to false), true)
        }
    }


    fun setFullscreenPlayAction(play: CustomImageButton, sloPlay: CustomImageButton, target: TargetController){
        play.changeSelected(true)

        // The slow-play button state picks the rate. Otherwise playback resumes at normal speed.
        if (sloPlay.isSelected()) {
            target.m_videoPlayer.changeRatePlayer(target.m_fullscreen_slowPlayRate, false, true)
        } else {
            target.m_videoPlayer.changeRatePlayer(1.0, false, true)
        }
    }
        
    fun setFullscreenPauseAction(pause: CustomImageButton, target: TargetController){
        pause.changeSelected(false)

        // autoPlay is cleared before pausing. The safe calls skip this when there is no player or
        // no parameter.
        target.m_videoPlayer.m_player?.m_parameter?.autoPlay = false
        target.m_videoPlayer.pausePlayer()
    }
    

    private fun setFullscreenChangeNextPrevButtonImage(target: TargetController, previous: CustomImageButton, total: Int,
                                                       next: CustomImageButton){

        // Resource index 1 marks an end of the list. When total is 0, the next check below is also
        // true.
        if (target.m_fullscreenTargetIndex == 0) {
            previous.changeResourceIndex(1)
        } else {
            previous.changeResourceIndex(0)
        }

        if (target.m_fullscreenTargetIndex >= total - 1) {
            next.changeResourceIndex(1)
        } else {
            next.changeResourceIndex(0)
        }
    }

        companion object {

    }
}
