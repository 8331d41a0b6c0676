/*
 * Selector returning a canvas layer's zPosition, for ordering by depth.
 */
package elnerix.cordova.plugin.VideoPlayer

internal val LayerZPositionKey = { info: CanvasController.CanvasLayer -> info.zPosition }
