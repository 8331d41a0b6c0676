package elnerix.cordova.plugin.VideoPlayer

/**
 * Mutable point; as a data class, equality and copy() cover both coordinates.
 */
data class PointD(var x: Double, var y: Double)
