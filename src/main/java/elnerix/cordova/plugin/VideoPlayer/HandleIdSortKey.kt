/*
 * Selector for sorting canvas items by their handleID value.
 */
package elnerix.cordova.plugin.VideoPlayer

internal val HandleIdSortKey = { item: CanvasController.CanvasItemInterface -> item.handleID}
