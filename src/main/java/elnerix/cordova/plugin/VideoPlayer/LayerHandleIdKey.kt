/*
 * Selector returning a canvas layer's handleID, for sorting or lookup.
 */
package elnerix.cordova.plugin.VideoPlayer

internal val LayerHandleIdKey = { info: CanvasController.CanvasLayer -> info.handleID }
