package elnerix.cordova.plugin.VideoPlayer

/**
 * @brief  コールバック 用インターフェース
 */
interface ApiCallbackInterface {
    /**
     * APIInfo
     */
    val apiInfo: VideoPlayer_Content.APIInfo;

    /**
     * 異常系コールバック
     *
     * @return なし
     */
    fun onError(errorCode: VideoPlayer_Content.ErrorCode, detail: String = "", repeat: Boolean = false, vararg values: Common_Utils.AddtionalCallback)

    /**
     * 正常系コールバック
     *
     * @return なし
     */
    fun onSuccess(errorCode: VideoPlayer_Content.ErrorCode, detail: String = "", repeat: Boolean = false, vararg values: Common_Utils.AddtionalCallback)
}
