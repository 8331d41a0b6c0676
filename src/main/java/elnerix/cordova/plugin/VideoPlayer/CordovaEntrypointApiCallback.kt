/*
 * Reports the result of a movie change for the full-screen player. Success is ignored, and an
 * error is logged under headerString and then shown as a retry popup on the given controller.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log

import elnerix.cordova.plugin.VideoPlayer.Common_Utils.AddtionalCallback

/**
 *  コールバック
 */

class CordovaEntrypointApiCallback(val headerString: String?,val targetController: TargetController) : ApiCallbackInterface {

    /**
     *  APIに対応する種類の取得
     */
    override val apiInfo: VideoPlayer_Content.APIInfo
        get() = VideoPlayer_Content.APIInfo.FullscreenPlayer


    /**
     *  成功
     */
    override fun onSuccess(errorCode: VideoPlayer_Content.ErrorCode, detail:String, repeat: Boolean, vararg values: AddtionalCallback) {

    }

    /**
     *  失敗
     */
    override fun onError(errorCode: VideoPlayer_Content.ErrorCode, detail:String, repeat: Boolean, vararg values: AddtionalCallback) {

        //初期化に失敗した場合は、ポップアップを表示する
        Log.e(headerString,"動画初期化失敗 onError")
        // The popup is the same for every errorCode and detail; repeat and the extra values are
        // ignored.
        TargetController.setFullscreenShowPopup(targetController,"Failed to initialize the player. Please try again later.")

    }

}
