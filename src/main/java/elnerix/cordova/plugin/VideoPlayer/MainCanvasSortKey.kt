/*
 * Sort key placing main-canvas items (0) before all others (1).
 */
package elnerix.cordova.plugin.VideoPlayer

internal val MainCanvasSortKey = { item: CanvasController.CanvasItemInterface -> if (item.isMainCanvas) 0 else 1 }
