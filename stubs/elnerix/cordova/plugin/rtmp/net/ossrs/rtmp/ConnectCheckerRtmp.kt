/*
 * Stand-in for the RTMP library's connection listener (elnerix.cordova.plugin.rtmp.net.ossrs.rtmp),
 * which is served by no reachable registry. RtmpCamera2 reports the state of its server
 * connection through these calls.
 */
package elnerix.cordova.plugin.rtmp.net.ossrs.rtmp

interface ConnectCheckerRtmp {
    fun onConnectionSuccessRtmp()

    fun onConnectionFailedRtmp(reason: String)

    fun onNewBitrateRtmp(bitrate: Long)

    fun onDisconnectRtmp()

    fun onAuthErrorRtmp()

    fun onAuthSuccessRtmp()
}
