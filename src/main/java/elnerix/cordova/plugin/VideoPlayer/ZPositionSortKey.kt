/*
 * Selector for sorting canvas items by their zPostion value.
 */
package elnerix.cordova.plugin.VideoPlayer

internal val ZPositionSortKey = { item: CanvasController.CanvasItemInterface -> item.zPostion}
