/*
 * Holds the mutable settings for one player: type, x/y/w/h values, start, end and parsed times, a
 * source URI with an optional signature, timeouts, and playback defaults such as volume, frame
 * rate and aspect. copyParam overwrites all 24 fields of this instance with the values of another
 * instance. The signature gets the result of its own duplicate() call rather than the same
 * reference. The time range is copied value by value into this instance's own TimeRenge object.
 */
package elnerix.cordova.plugin.VideoPlayer

import elnerix.cordova.plugin.FileService.CloudFrontSigunature

class PlayerController_Parameter {
    class TimeRenge {
        var start: Double = 0.0
        var end: Double = 0.0
    }
    enum class PlayerType{
        Normal,
        Tracker

    }
    var playerType = PlayerType.Normal
    var x : Double = 0.0
    var y : Double = 0.0
    var w : Double = 0.0
    var h : Double = 0.0

    var startTime : Double = 0.0
    var endTime : Double = 0.0

    var parseStartTime : Double = 0.0
    var parseEndTime : Double = 0.0

    var signature: CloudFrontSigunature? = null
    var uri : String = ""

    var hideTimeout: Int = 0
    /**
     * Both timeouts default to 10 * 1000, which is 10000.
     */
    var connectTimeout: Int = 10 * 1000
    var readTimeout: Int = 10 * 1000

    var autoPlay: Boolean = false
    var movieState: VideoPlayer.MovieStateSimple = VideoPlayer.MovieStateSimple.Normal
    var isLive: Boolean = false
    var isAutoCheck: Boolean = false

    var aspect: Int = 3
    var defaultVolume : Double = 1.0
    /**
     * Nullable, unlike the other time values, so it can hold no value at all; copyParam copies a
     * null through unchanged.
     */
    var defaultCurrentTime : Double? = null
    var framerate : Double = 30.0
    var timeRange = TimeRenge()
    var timeout: Double = 0.0

    fun copyParam(param:PlayerController_Parameter) {
        this.playerType = param.playerType
        this.x = param.x
        this.y = param.y
        this.w = param.w
        this.h = param.h
        this.startTime = param.startTime
        this.endTime = param.endTime
        this.parseStartTime = param.parseStartTime
        this.parseEndTime = param.parseEndTime
        // A null signature stays null. Otherwise the result of duplicate() is cast, so a result
        // that is not a CloudFrontSigunature throws ClassCastException here.
        this.signature = if (param.signature != null) param.signature?.duplicate() as CloudFrontSigunature else null
        this.uri = param.uri
        this.hideTimeout = param.hideTimeout
        this.connectTimeout = param.connectTimeout
        this.readTimeout = param.readTimeout
        this.autoPlay = param.autoPlay
        this.movieState = param.movieState
        this.isLive = param.isLive
        this.isAutoCheck = param.isAutoCheck
        this.aspect = param.aspect
        this.defaultVolume = param.defaultVolume
        this.defaultCurrentTime = param.defaultCurrentTime
        this.framerate = param.framerate
        // Writes into the existing timeRange instead of assigning param.timeRange, so later
        // changes to either instance's range do not reach the other.
        this.timeRange.start = param.timeRange.start
        this.timeRange.end = param.timeRange.end
        this.timeout = param.timeout
    }
}
