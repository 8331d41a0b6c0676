/*
 * Plain mutable holder for four Double edge values.
 */
package elnerix.cordova.plugin.VideoPlayer

data class PaddingD(var left: Double, var top: Double, var right: Double, var bottom: Double)
