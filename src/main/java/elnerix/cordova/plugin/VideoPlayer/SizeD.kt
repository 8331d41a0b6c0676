package elnerix.cordova.plugin.VideoPlayer

/**
 * Mutable width and height; as a data class, equality and copy() cover both values.
 */
data class SizeD(var width: Double, var height: Double)
