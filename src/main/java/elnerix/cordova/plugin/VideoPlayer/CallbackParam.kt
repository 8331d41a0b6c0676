/*
 * Bundles a Cordova callback, the APIInfo for one request and an optional media player data key,
 * null by default. All three are fixed at construction and never reassigned.
 */
package elnerix.cordova.plugin.VideoPlayer

import org.apache.cordova.CallbackContext

class CallbackParam(_callback: CallbackContext, _apiInfo: VideoPlayer_Content.APIInfo, _key: String? = null) {
    /**
     * コールバック
     */
    val m_callback: CallbackContext

    /**
     * リクエスト毎に使用されるAPIInfo
     */
    val m_apiInfo: VideoPlayer_Content.APIInfo

    /**
     * Mediaplayerデータキー値
     */
    val m_key: String?

    init {
        m_callback = _callback
        m_apiInfo = _apiInfo
        m_key = _key
    }
}
